/*
 * Holds one video frame as a 12-byte header plus chunk arrays taken from RLMemoryManager, and
 * sends short notices to local TCP listeners. messageAsVideoPacketWithData_v2 fills the header
 * fields and takes over the source frame's chunks. writeToFile or getDataOut then emits the frame,
 * and delete returns the chunks to the pool, so delete must come last. The next field and
 * insertAfter chain instances into a singly linked list. Each static send method retries for
 * roughly one second with 100 ms pauses. send_mbpsinfo and send_toML keep their sockets in static
 * fields across calls, while send_videoinfo and send_fbinfo open a fresh socket for each attempt.
 */
package kic.android.rl;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class RLMessage  {

	public static final int MSG_LOGIN_WRONG_VERSION = 2030;
	public static final int MSG_GOTO_MYLOCKER = 2029;
	public static final int MSG_CLOUD_COMPLETE = 2099;
	public static final int MSG_CLOUD_ASKTORELOAD = 2030;
	public static final int MSG_CLOUD_RELOADOK = 2031;
	public static final int MSG_WEB_DOWNLOAD_FIN_F = 2028;
	public static final int MSG_WEB_DOWNLOAD_FIN_T = 2027;
	public static final int MSG_SEARCH_RELOGIN = 2026;
	public static final int MSG_SAMPLE_RELOGIN = 2025;
	public static final int MSG_SEARCH_LOGINFAIL = 2024;
	public static final int MSG_SAMPLE_LOGINFAIL = 2023;
	public static final int MSG_HIDE_RECORD = 2022;
	public static final int MSG_SHOW_RECORD = 2021;
	public static final int MSG_SEEK_UNKNOWN_STOP = 2020;
	public static final int MSG_RECORD_CLICKED = 2019;
	public static final int MSG_RECORD_RECORDALL = 2018;
	public static final int MSG_RECORD_RECORDING = 2017;
	public static final int MSG_RECORD_STANDBY = 2016;
	public static final int MSG_RECORD_TIME = 2015;
	public static final int MSG_NEW_VIDEO = 2013;
	public static final int MSG_SHOW_DOWNLOADED = 2014;
	public static final int MSG_AQUIRE_WAKELOCK = 2032;
	public static final int MSG_RELEASE_WAKELOCK = 2031;
	public static final int MSG_LIMITED_TIME = 1000;
	
	/* local ports for video info and the movie list */
	public static int VIDEOINFO_PORT = 41508;
	public static int MOVIELIST_PORT = 41513;
	/**
	 * Shared scratch for send_videoinfo: the UTF-8 path plus three flag bytes must fit in 1024
	 * bytes. A longer path makes the arraycopy throw, which is caught, so the loop retries until
	 * the one-second deadline.
	 */
	private static byte[] videoinfo_buffer = new byte[1024];
	public static int MBPS_PORT = 51317;
	/**
	 * Reused by every send_mbpsinfo call; an IOException nulls the socket so the next attempt
	 * reconnects.
	 */
	private static Socket send_mbpsinfo_sock = null;
	private static OutputStream os = null;
	private static Socket send_toML_sock = null;
	private static OutputStream send_toML_os = null;
	public static int VIDEOFB_PORT = 57313;
	
	
    /**
     * Scratch for the serialized header; writeToFile fills only the first 12 of its 16 bytes.
     */
    public byte[] KICCameraVideoFrameBytes = null;
    public int dataLength;
    /**
     * Big-endian copy of the frame timestamp, filled by messageAsVideoPacketWithData_v2 and copied
     * into the header by writeToFile.
     */
    private byte[]  tmpBytes = new byte[4];
    /**
     * Write cursor into KICCameraVideoFrameBytes; writeToFile resets it to 0 before each
     * serialization.
     */
    private int index = 0;
    
    
    protected int _v2_headerPTL = 0;
    protected long _v2_timeStamp = 0;
    protected int _v2_offsetFromGMT = 0;
    /**
     * Count of frameData slots holding chunks taken from the source frame; delete frees exactly
     * this many.
     */
    protected int nUsing = 0;
    
    public int frameLength = 0;
    /**
     * Preallocated slot holders, so only their bs references change per frame.
     */
    protected RLMemoryManager.RLBytes[] frameData =  new RLMemoryManager.RLBytes[RLMemoryManager.MAX_SIZE];
    public RLMessage next;
    
	public RLMessage()
	{
		KICCameraVideoFrameBytes=new byte[16];
		for (int i=0;i<RLMemoryManager.MAX_SIZE;i++)
			frameData[i]=new RLMemoryManager.RLBytes();
	}
	/**
	 * Writes big-endian and advances index by 4, e.g. 0x010003F0 becomes 01 00 03 F0.
	 */
	private void writeInt(int value)
	{
		KICCameraVideoFrameBytes[index++]=(byte)((value >> 24) & 0xFF);
		KICCameraVideoFrameBytes[index++]=(byte)((value >> 16) & 0xFF);
		KICCameraVideoFrameBytes[index++]=(byte)((value>>8) & 0xFF);
		KICCameraVideoFrameBytes[index++]=(byte)(value & 0xFF); 
	}
	
	
	private void writeBytes(byte[] value,int length )
	{
		// A negative length is treated as zero, so nothing is copied and index stays put.
		if (length<0)
			length=0;
		System.arraycopy(value, 0, KICCameraVideoFrameBytes, index, length);
			index+=length;
	}

	public void messageAsVideoPacketWithData_v2(
			RLVideoData_v2 videoFrame,
			int offsetFromGMT
			) {
		// packet type 1 in the top byte, payload length in the lower 24 bits
		this._v2_headerPTL = (0x01000000|((videoFrame.videoFrameLength+RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE-4) & 0x00FFFFFF));
		
		this._v2_timeStamp = (videoFrame.timestamp);
		tmpBytes[0]=(byte)((videoFrame.timestamp>>24) &0xFF);
		tmpBytes[1]=(byte)((videoFrame.timestamp>>16) &0xFF);
		tmpBytes[2]=(byte)((videoFrame.timestamp>>8) &0xFF);
		tmpBytes[3]=(byte)(videoFrame.timestamp &0xFF);
		this._v2_offsetFromGMT = (offsetFromGMT);
		this.nUsing = videoFrame.getUsingCount();
		this.frameLength = videoFrame.videoFrameLength;
		// Moves chunk ownership: the references are copied here and nulled in the source, so the
		// chunks are handed back only through this message's delete.
		for (int i = 0; i < this.nUsing; i++) {
			frameData[i].bs = videoFrame.videoFrame[i].bs;
			videoFrame.videoFrame[i].bs=null;
		}
	}
	
	
	/**
	 * Writes the header, then the chunk bytes. Returns header plus frame bytes on success, or 0 if
	 * any write throws IOException.
	 */
	public int writeToFile(
			FileOutputStream fos
			)
	{
		index=0;
		writeInt(this._v2_headerPTL);
		writeBytes(tmpBytes,4);
		writeInt(this._v2_offsetFromGMT);
		 
		// frame data is stored in chunks of 31900 bytes
		int size=(this.frameLength/RLMemoryManager.ELEMENT_SIZE+1);
		// With chunk size E and frameLength 2E+5, size is 3, so two full chunks are written and
		// then 5 bytes of chunk 2. An exact multiple leaves rest at 0, and the trailing partial
		// write is skipped.
		int rest=(this.frameLength%RLMemoryManager.ELEMENT_SIZE);
        try {
            
        	fos.write(KICCameraVideoFrameBytes, 0, index);
        	for (int i=0;i<size-1;i++)
    			fos.write(frameData[i].bs, 0, RLMemoryManager.ELEMENT_SIZE);
    		if (rest!=0)
    			fos.write(frameData[size-1].bs, 0, rest);
    		
            return this.frameLength+RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE;
        } catch (IOException exception) {
        }
        return 0;
		
	}
	
	

	/**
	 * Call only after the frame has been written or copied out, because afterwards every used slot
	 * holds null.
	 */
	public void delete() {
		for (int i = 0; i < this.nUsing; i++)
		{
			RLMemoryManager.givebackMemory(this.frameData[i].bs);
			this.frameData[i].bs=null;
		}
	}

	public int getTotalSize() {
		return (this.frameLength + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE);
	}
	
	
	/**
	 * Copies the frame body into toByte, which must hold at least frameLength bytes. The chunk
	 * size is taken from the first chunk's array length, and the split into whole chunks and a
	 * remainder matches writeToFile.
	 */
	public int getDataOut(byte[] toByte) {
		if (this.frameData[0]!=null)
		{
			int size=this.frameData[0].bs.length;
			int frame=(this.frameLength/size+1);
			int index=0;
			int rest=(this.frameLength%size);
			for (int i=0;i<frame-1;i++)
			{
				System.arraycopy(this.frameData[i].bs,0, toByte, index, size);
				index+=size;
			}
			if (rest!=0)
			{
				System.arraycopy(this.frameData[frame-1].bs,0, toByte, index, rest);
			}
			return this.frameLength;
		}
		return 0;
	}


	public long getVideoFrameDataTimestamp() {
		return _v2_timeStamp;
	}
	public long gettzSecondsFromGMT() 
	{
		return _v2_offsetFromGMT;
	}
	
	/**
	 * Splices this node directly after ele, inheriting ele's old successor. Returns this so the
	 * caller can advance a tail reference.
	 */
	public RLMessage insertAfter(RLMessage ele) {
		this.next=ele.next;
		ele.next=this;
		return this;
	}

    
    

	/**
	 * Message layout is the UTF-8 path followed by one 0x01/0x00 byte each for offline,
	 * playfrompopup and chainplay. For example, a 5-byte path sends 8 bytes. The socket is closed
	 * in finally after every attempt, and success ends the loop.
	 */
	static public void send_videoinfo(String path, boolean offline, boolean playfrompopup, boolean chainplay) {
		long starttime = System.currentTimeMillis();
		boolean stopnow = false;
		OutputStream os1 = null;
		Socket mysock = null;
		
		while (!stopnow) {
			// The deadline is checked before the attempt, so at least one attempt always happens,
			// and the attempt that crosses one second is still made.
			if (System.currentTimeMillis() - starttime > 1000) stopnow = true;
			try {
				if (mysock==null) mysock = new Socket("localhost", VIDEOINFO_PORT);
				os1 = mysock.getOutputStream();
				byte[] arrPath = path.getBytes("utf-8");
				int pathlength = arrPath.length;
				System.arraycopy(arrPath, 0, videoinfo_buffer, 0, pathlength);
				if (offline)videoinfo_buffer[pathlength] = 0x01;
				else videoinfo_buffer[pathlength] = 0x00;
				if (playfrompopup)videoinfo_buffer[1+pathlength] = 0x01;
				else videoinfo_buffer[1+pathlength] = 0x00;
				if (chainplay)videoinfo_buffer[2+pathlength] = 0x01;
				else videoinfo_buffer[2+pathlength] = 0x00;

				os1.write(videoinfo_buffer,0,(3 + pathlength));
				
				os1.close();
				stopnow = true;
			}
			catch (Exception aE) {
			} finally{
				try {
					os1.close();
				} catch (Exception e) {}
				try {
					mysock.close();
				} catch (Exception e) {}
				mysock = null;
			}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException aE) {
				
			}
		}
		return;
    }
	
	static public void send_mbpsinfo(int mbps) {
		send_mbpsinfo((""+mbps)); 
    }
	static public void send_mbpsinfo(int mbps, boolean duplicate) {
		send_mbpsinfo((""+mbps), duplicate); 
    }
	static public void send_mbpsinfo(String mbpsinfo)
	{
		send_mbpsinfo(mbpsinfo, true);
		return;
	}
	/**
	 * The text is newline-terminated. When duplicate is false, exactly one attempt is made
	 * whatever its outcome; otherwise attempts repeat until a write succeeds or one second passes.
	 */
	static public void send_mbpsinfo(String mbpsinfo, boolean duplicate) {

		boolean stopnow = false;
		mbpsinfo += "\n";
		long starttime = System.currentTimeMillis();
		while (!stopnow) {
			if (System.currentTimeMillis() - starttime > 1000) stopnow = true;
			try {
				if (send_mbpsinfo_sock==null){
					send_mbpsinfo_sock = new Socket("localhost", MBPS_PORT);
					os = send_mbpsinfo_sock.getOutputStream();
				}				
				os.write(mbpsinfo.getBytes());
        		stopnow = true;
			}
			catch (UnknownHostException aE) {
				
			}
			catch (IOException aE) {
				send_mbpsinfo_sock = null;		
			}
			if (!duplicate) {
				stopnow = true;
			}
			if (!stopnow){
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException aE) {
					
				}
			}
			
		}
		
    }
	
	static public void send_toML(int message) {
		send_toML((""+message)); 
    }
	/**
	 * Newline-terminated like send_mbpsinfo and reuses its static connection, but it always sleeps
	 * 100 ms, even after a successful write.
	 */
	static public void send_toML(String message) {

		boolean stopnow = false;
		message += "\n";
		long starting = System.currentTimeMillis();
		while (!stopnow) {
			if (System.currentTimeMillis() - starting > 1000) stopnow = true;
			
			try {
				if (send_toML_sock==null){
					send_toML_sock = new Socket("localhost", MOVIELIST_PORT);
					send_toML_os = send_toML_sock.getOutputStream();
				}				
				send_toML_os.write(message.getBytes());
        		stopnow = true;
			}
			catch (UnknownHostException aE) {
				
			}
			catch (IOException aE) {
				send_toML_sock = null;		
			}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException aE) {
				
			}
		}
	}
	/**
	 * Sends the raw text with no newline over a new connection. Closing the stream after the write
	 * ends that connection.
	 */
	static public void send_fbinfo(String fbinfo) {
		boolean stopnow = false;
		long starting = System.currentTimeMillis();
		Socket send_fbinfo_sock = null;
		while (!stopnow) {
			if (System.currentTimeMillis() - starting > 1000) stopnow = true;
			
			try {
				if (send_fbinfo_sock==null){
					send_fbinfo_sock = new Socket("localhost", VIDEOFB_PORT);
				}				
				
				OutputStream os1 = send_fbinfo_sock.getOutputStream();
				os1.write(fbinfo.getBytes());
				Log.d("RLMessage", "send fb: "+fbinfo+" port:"+VIDEOFB_PORT);
				os1.close();
        		stopnow = true;
			}
			catch (UnknownHostException aE) {
				
			}
			catch (IOException aE) {
				
			}
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException aE) {
			}
		}
	}
	
}
