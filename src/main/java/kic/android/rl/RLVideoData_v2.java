/*
 * Reassembles one video frame from numbered UDP fragments into buffers taken from the
 * RLMemoryManager pool, and acts as a node of singly linked frame lists. setUsing must reserve
 * buffers before fragments arrive. initWithPacket then fixes the frame's timestamp, file position,
 * stream and set. addPacket compares each later packet with these, copies matching fragments into
 * place and records each one in a 64-bit mask. When the mask is full, videoFrameLength takes the
 * exact byte count and isComplete turns true.
 */
package kic.android.rl;

public class RLVideoData_v2 {
	private int nUsing;
	public RLMemoryManager.RLBytes[] videoFrame;
	public long timestamp;
	private long receivedbits;
	private int datasize;
	public int streamId;
	public int videoFrameLength;
	public int setId;

	public RLVideoData_v2 next;
	public long filepos;
	RLProtocol.KICPlayerVideoPacket videoPkt;
	
	public RLVideoData_v2(){
		nUsing = 0;
		videoFrame = new RLMemoryManager.RLBytes[RLMemoryManager.MAX_SIZE];
		for(int i=0;i<RLMemoryManager.MAX_SIZE;i++){
			videoFrame[i] = new RLMemoryManager.RLBytes();
		}
		videoPkt = new RLProtocol.KICPlayerVideoPacket();
		next = null;
		refresh();
	}
	public int getUsingCount(){
		int retval = 0;
		retval = nUsing;
		return retval;
	}
	/**
	 * Reserves ncount pool buffers, one per videoFrame slot. If the pool reports too few, nothing
	 * is taken. If a take returns null midway, say at slot 2 of 3, slots 0 and 1 are given back
	 * and cleared before false is returned.
	 */
	public boolean setUsing(int ncount){
		if(ncount<0 || ncount>videoFrame.length){
			return false;
		}
		nUsing = ncount;
		boolean retval = false;
		int i=0;
		if(RLMemoryManager.checkAvailable(nUsing)){
			retval = true;
			for(i=0;i<nUsing;i++){
				videoFrame[i].bs = RLMemoryManager.takeMemory();
				if(videoFrame[i].bs==null){
					retval = false;
					break;
				}
			}
			if(retval==false){
				for(int j=0;j<i;j++){
					RLMemoryManager.givebackMemory(videoFrame[j].bs);
					videoFrame[j].bs = null;
				}
			}
		}
		return retval;
	}
	
	public void delete(){
		for(int i=0;i<nUsing;i++){
			RLMemoryManager.givebackMemory(videoFrame[i].bs);
			videoFrame[i].bs = null;
		}
	}

	public boolean isComplete(){
		return videoFrameLength!=-1;
	}

	public boolean initWithPacket(byte[] buf,int len){
		boolean retval = false;
		videoPkt.fill(buf, len);
		if(videoPkt.header.p_type==RLProtocol.KIC_PLAYER_PTYPE_VIDEO){
			timestamp = videoPkt.v_timestamp;
			filepos = videoPkt.v_filepos;
			// Only the low six bits name the stream; addPacket reads the top two bits to return 2
			// rather than 1.
			streamId = videoPkt.v_streamId & 0x3f;
			setId = videoPkt.v_setId;
			receivedbits = 0;
			retval = true;
		}
		return retval;
	}

	/**
	 * Returns 0 when the fragment belongs to this frame, whether stored now or already held.
	 * Returns 1 or 2 for a later frame, with 2 only when both top stream bits are set. Returns -1
	 * for an earlier frame, -2 when the set lies back by 8 to 15 modulo 16, and -3 for non-video
	 * or malformed packets.
	 */
	public int addPacket(byte[] buf,int len){
		int retval = -3;
		int v_len;
		int arrIdx,offsetIdx;
		int streamLevel;
		videoPkt.fill(buf, len);
		if(videoPkt.header.p_type==RLProtocol.KIC_PLAYER_PTYPE_VIDEO){
			if(videoPkt.v_setId!=setId){
				// Sets are compared by wrapped difference: with setId 3, set 5 gives 2 and counts
				// as later, while set 1 gives 14 and returns -2. A multiple of 16, such as set 19
				// against 3, falls to the modulo-256 test, where 16 counts as later.
				if(((videoPkt.v_setId - setId) & 0xf)!=0){
					if(((videoPkt.v_setId - setId) & 0xf) >=8){
					retval = -2;
					}else{
						streamLevel = (videoPkt.v_streamId & 0xc0)==0xc0 ? 2:1;
						retval = streamLevel;
					}
				}else{
					if(((videoPkt.v_setId - setId) & 0xff) >=128){
						retval = -1;
					}else{
						streamLevel = (videoPkt.v_streamId & 0xc0)==0xc0 ? 2:1;
						retval = streamLevel;
					}
				}
			}else{
				if((videoPkt.v_streamId & 0x3f)!=streamId){
					if((videoPkt.v_streamId & 0x3f)>streamId){
						streamLevel = (videoPkt.v_streamId & 0xc0)==0xc0 ? 2:1;
						retval = streamLevel;
					}else{
						retval = -1;
					}
				}else{
					if(videoPkt.v_timestamp!=timestamp){
						if(videoPkt.v_timestamp>timestamp){
							streamLevel = (videoPkt.v_streamId & 0xc0)==0xc0 ? 2:1;
							retval = streamLevel;
						}else{
							retval = -1;
						}
					}else{
						//same frame
						if(videoPkt.v_frame_total<=0 || videoPkt.v_frame_total>64
								|| videoPkt.v_frame_index<0 || videoPkt.v_frame_index>=videoPkt.v_frame_total){
							return -3;
						}
						if(datasize==-1){
							// Until the last fragment arrives, every fragment is assumed to carry
							// a full payload.
							datasize = videoPkt.v_frame_total*RLProtocol.UDP_VIDEO_PAYLOAD_BYTES;
						}
						// payload follows a 16-byte header
						v_len = len - RLProtocol.KIC_PLAYER_VIDEO_HEADER_SIZE;
						if(v_len<0 || v_len>RLProtocol.UDP_VIDEO_PAYLOAD_BYTES){
							return -3;
						}
						// Fragment i starts at byte i*UDP_VIDEO_PAYLOAD_BYTES of the concatenated
						// buffers; a fragment that starts past the reserved buffers is rejected.
						if((videoPkt.v_frame_index*RLProtocol.UDP_VIDEO_PAYLOAD_BYTES) / RLMemoryManager.ELEMENT_SIZE >= nUsing){
							return -3;
						}
						if(videoPkt.v_frame_index+1==videoPkt.v_frame_total){
							datasize = (videoPkt.v_frame_total-1)*RLProtocol.UDP_VIDEO_PAYLOAD_BYTES + v_len;
						}
						// A repeated fragment leaves the mask and the buffers untouched but still
						// returns 0.
						if((receivedbits & (1L<<videoPkt.v_frame_index))==0){
							receivedbits |= (1L<<videoPkt.v_frame_index);

								arrIdx = (videoPkt.v_frame_index*RLProtocol.UDP_VIDEO_PAYLOAD_BYTES) / RLMemoryManager.ELEMENT_SIZE ;
								offsetIdx = (videoPkt.v_frame_index*RLProtocol.UDP_VIDEO_PAYLOAD_BYTES) % RLMemoryManager.ELEMENT_SIZE ;
								if(videoFrame[arrIdx].bs!=null && offsetIdx + v_len <= videoFrame[arrIdx].bs.length
										&& v_len <= videoPkt.v_payload.length){
									System.arraycopy(videoPkt.v_payload, 0, videoFrame[arrIdx].bs,offsetIdx, v_len);
								}
						}
						if(videoFrameLength==-1){
							// All bits 0..total-1 set: for total 3, 0b111; for total 64, every
							// bit.
							if(receivedbits==(-1L>>>(64-videoPkt.v_frame_total))){
								videoFrameLength = datasize;
							}
						}
						retval = 0;
					}
				}
			}
		}
		return retval;
	}

	/**
	 * While the frame is incomplete and the full-payload estimate is in place, the end falls one
	 * byte into the last fragment: (total-1) payloads plus one, past the header.
	 */
	public long estimatedFrameEnd(){
		long retval = 0;
		if(videoFrameLength!=-1){
			retval = filepos + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE + videoFrameLength;
		}else{
			retval = filepos + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE + datasize - RLProtocol.UDP_VIDEO_PAYLOAD_BYTES + 1;
		}
		return retval;
	}
	public RLVideoData_v2 insertAfter(RLVideoData_v2 vd){
		next = vd.next;
		vd.next = this;
		return this;
	}

	/**
	 * Resets only identity and counters; buffers referenced from videoFrame are not returned here.
	 */
	public void refresh(){
		nUsing = 0;
		receivedbits = 0;
		filepos = 0;
		timestamp = 0;
		setId=0;
		next = null;
		datasize = -1;
		videoFrameLength = -1;
	}
	
	/**
	 * Moves buffer ownership: each slot in use is handed to des and cleared here, so only one
	 * instance holds each buffer.
	 */
	public boolean copyTo(RLVideoData_v2 des){
		boolean retval = false;
		if(des!=null){
			des.receivedbits = this.receivedbits;
			des.filepos = this.filepos;
			des.timestamp = this.timestamp;
			des.streamId = this.streamId;
			des.setId = this.setId;
			des.next = null;
			des.datasize = this.datasize;
			des.videoFrameLength = this.videoFrameLength;
			des.nUsing = this.nUsing;

			for(int i=0;i<nUsing;i++){
				des.videoFrame[i].bs = this.videoFrame[i].bs;
				this.videoFrame[i].bs = null;
			}
			
			retval = true;
		}
		
		return retval;
	}
}
