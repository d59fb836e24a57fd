/*
 * Sorts incoming video packets into frame assemblies on the head list, searching from lastModified
 * and creating RLVideoData_v2 nodes where a packet opens a new frame. removeHead moves complete
 * frames that continue the readyTail frame onto the ready chain, and popCopy hands them out oldest
 * first. freeVideoData returns buffers only for nodes that neither list still links.
 */
package kic.android.rl;

import utility.MyUtility;

/**
 * head holds frames still being assembled, in order; ready holds frames handed out through
 * popCopy; readyTail is the last frame moved off head and sets the order and contiguity for the
 * next ones, until reset.
 */
public class RLVideoQueue_v2 {
	public RLVideoData_v2 head;
	
	public RLVideoData_v2 lastModified;
	public RLVideoData_v2 ready;
	private RLVideoData_v2 readyTail;

	private int headCount;

	private RLProtocol.KICPlayerVideoPacket videoPkt;

	public static int MAX_BUFFER = 30;

	public RLVideoQueue_v2(){
		headCount = 0;

		head = null;
		ready = null;
		readyTail = null;
		
		lastModified = null;

		videoPkt = new RLProtocol.KICPlayerVideoPacket();
	}
	private void freeVideoData(RLVideoData_v2 vd){
		if(vd!=null){
			if(checkCanFree(vd)){
				vd.delete();
			}
		}
	}
	
	/**
	 * Reserves ceil(frame_total / MAX_PACKAGE_NUMBER) buffers: with M per buffer, 2M fragments
	 * need 2 and 2M+1 need 3. Returns null when the pool cannot supply them.
	 */
	private RLVideoData_v2 needVideoData(byte[] buf,int len){
		RLVideoData_v2 retval = null;
		videoPkt.fill_infoonly(buf, len);
		int frame_total = videoPkt.v_frame_total;
		// one memory buffer holds 22 payloads
		int needCount = frame_total/RLMemoryManager.MAX_PACKAGE_NUMBER + 1;
		int frame_over = frame_total % RLMemoryManager.MAX_PACKAGE_NUMBER;
		if(frame_over==0)needCount--;
		retval = new RLVideoData_v2();
		if(retval.setUsing(needCount)==false){
			retval = null;
		}else{
		retval.initWithPacket(buf,len);
		}
		
		return retval;
	}
	/**
	 * Requires a non-empty head. Moves the first head frame to the end of the ready chain as the
	 * new readyTail. The previous tail is freed only once popCopy has taken it off ready.
	 * lastModified moves to the new head if it pointed at the moved frame.
	 */
	public void removeHead(){
		RLVideoData_v2 tmp = null;

		if(readyTail!=null){
			tmp = readyTail;
			readyTail.next = head;
			readyTail = readyTail.next;
			freeVideoData(tmp);
			
			if(ready==null){
				ready = readyTail;
			}
		}else{
			ready = head;
			readyTail = head;
		}
		
		head = head.next;
		
		freeVideoData(readyTail.next);
		readyTail.next = null;
		
		if(MyUtility.equal(lastModified, readyTail)){
			lastModified = head;
		}
		
		headCount--;
	}
	public void addPacket(byte[] buf,int len)throws NullPointerException{
		int ret;
		RLVideoData_v2 prev=null,cur=null;

		// More than MAX_BUFFER frames in progress releases the eight oldest, complete or not.
		if(headCount>MAX_BUFFER){
			for(int i=0;i<8;i++){
				removeHead();
			}
		}

		cur = lastModified;
		while (true) {
			if(cur==null){
				if(prev!=null){
					cur = needVideoData(buf, len);
					videoPkt.fill_infoonly(buf, len);
					prev.next = cur;
					if(cur!=null)headCount++;
				}else{
					if(readyTail!=null){
						if(readyTail.addPacket(buf, len)>0){
							cur = needVideoData(buf, len);
							videoPkt.fill_infoonly(buf, len);
							head = cur;
							if(cur!=null)headCount=1;
						}else{
							break;
						}
					}else{
						cur = needVideoData(buf, len);
						videoPkt.fill_infoonly(buf, len);
						head = cur;
						if(cur!=null)headCount=1;
					}
				}
			}
			
			ret = cur.addPacket(buf, len);
			// A malformed packet is dropped. An earlier frame gets a new node before cur, or the
			// search restarts at head if it began mid-list. At head, readyTail decides whether the
			// packet is still new enough; otherwise it is dropped.
			if(ret<-2){
				return;
			}else if(ret<0){
				if(prev!=null){
					cur = needVideoData(buf, len);
					videoPkt.fill_infoonly(buf, len);
					cur = cur.insertAfter(prev);
					headCount++;
				}else{
					if(!MyUtility.equal(cur, head)){
						if(cur!=null){
							freeVideoData(cur);
						}
						cur = head;
						freeVideoData(prev);
						prev = null;
						continue;
					}else{
						if(readyTail!=null){
							if(readyTail.addPacket(buf, len)>0){
								cur = needVideoData(buf, len);
								videoPkt.fill_infoonly(buf, len);
								cur.next = head;
								head = cur;
								headCount++;
							}else{
								break;
							}
						}else{
							cur = needVideoData(buf, len);
							videoPkt.fill_infoonly(buf, len);
							cur.next = head;
							head = cur;
							headCount++;
						}
					}
				}
			}else if(ret==0){
				lastModified = cur;
				break;
			}else if(ret==1){
				prev = cur;
				cur = cur.next;
			}else{
				// A level-2 packet releases every frame up to and including cur, complete or not,
				// and the search goes on from the new head.
				while(true){
					if(MyUtility.equal(cur, head)){
						cur = cur.next;
						freeVideoData(prev);
						prev = null;
						break;
					}else{
						removeHead();
					}
				}
				removeHead();
			}
		}
		
		// Complete frames leave head in order. The first one leaves only at file position 0. Later
		// ones leave only with readyTail's stream and set and a start less than one payload after
		// its estimated end, for example end 5000 and filepos 5000.
		while(head!=null){
			if(head.isComplete()){
				if(readyTail==null && head.filepos==0){
					removeHead();
				}else if(readyTail!=null && readyTail.streamId==head.streamId && readyTail.setId==head.setId
						&& (head.filepos - readyTail.estimatedFrameEnd())<RLProtocol.UDP_VIDEO_PAYLOAD_BYTES){
					removeHead();
				}else{
					break;
				}
			}else{
				break;
			}
		}
	}

	/**
	 * Moves the oldest ready frame's buffers into des; the node itself may stay linked as
	 * readyTail.
	 */
	public boolean popCopy(RLVideoData_v2 des){
		boolean retval = false;
		if(ready!=null && des!=null){
			ready.copyTo(des);
			ready = ready.next;
			retval = true;
		}
		
		return retval;
	}
	
	public void clearBuf(){
		while(head!=null){
			removeHead();
		}
	}
	/**
	 * With readyTail cleared, the next frame released must again start at file position 0.
	 */
	public void reset(){
		RLVideoData_v2 tmp;
		while(ready!=null){
			tmp = ready;
			ready = ready.next;
			freeVideoData(tmp);
		}
		readyTail = null;
	}
	
	public int checkSize(RLVideoData_v2 list){
		RLVideoData_v2 tmp = list;
		int retval = 0;
		while(tmp!=null){
			tmp = tmp.next;
			retval++;
		}
		return retval;
	}
	
	public void clearBufBefore(long timestamp){
		while(head!=null){
			if(head.timestamp<timestamp){
				removeHead();
			}else{
				break;
			}
		}
	}

	/**
	 * equals is not overridden in RLVideoData_v2, so this is identity; a frame still linked from
	 * head or ready is kept.
	 */
	private boolean checkCanFree(RLVideoData_v2 vd){
		boolean retval = false;
		RLVideoData_v2 tmp = head;
		while(tmp!=null){
			if(tmp.equals(vd)){
				return retval;
			}
			tmp = tmp.next;
		}
		
		tmp = ready;
		while(tmp!=null){
			if(tmp.equals(vd)){
				return retval;
			}
			tmp = tmp.next;
		}
		
		retval = true;
		return retval;
	}
	
	public void discardBuf(){
		RLVideoData_v2 tmp=head;
		while(tmp!=null){
			head = head.next;
			freeVideoData(tmp);
			tmp = head;
		}
		
		tmp = ready;
		while(tmp!=null){
			ready = ready.next;
			freeVideoData(tmp);
			tmp = ready;
		}
		
		readyTail = null;
		
		lastModified = null;
	}
}
