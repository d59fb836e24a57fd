/*
 * Packs one video frame for storage. messageAsVideoPacketWithData_v2 takes over the frame's pooled
 * byte chunks and fills in the header fields. writeToFile then writes a 12-byte big-endian header
 * followed by the chunk bytes, and delete returns the chunks to RLMemoryManager. This element owns
 * the chunks between those calls, so delete must come after the last writeToFile or getDataOut.
 * Elements can also be chained into a singly linked list through next.
 */
package kic.android.rl;

import java.io.FileOutputStream;
import java.io.IOException;

public class LLvideoFrameElement_v2
{
	protected int			_v2_headerPTL								= 0x0;
	protected long			_v2_timeStamp								= 0x0;
	protected int			_v2_offsetFromGMT							= 0x0;
	protected int			nUsing										= 0;
	public int				frameLength									= 0;
	/**
	 * Holds up to MAX_SIZE (3) chunks of ELEMENT_SIZE bytes each; only the first nUsing of them
	 * hold data.
	 */
	protected	RLMemoryManager.RLBytes[]	frameData = new RLMemoryManager.RLBytes[RLMemoryManager.MAX_SIZE];

	public byte[]			KICCameraVideoFrameBytes					= null;
	public LLvideoFrameElement_v2		next;

	private byte[]			tmpBytes									= new byte[4];
	private int				index										= 0;
	
	//Constructor
	public				LLvideoFrameElement_v2()
	{
		KICCameraVideoFrameBytes = new byte[RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE];
		for(int i = 0; i < RLMemoryManager.MAX_SIZE; i++)
		{
			frameData[i] = new RLMemoryManager.RLBytes();
		}
	}

	public void messageAsVideoPacketWithData_v2(RLVideoData_v2 videoFrame, int offsetFromGMT)
	{
		//Message type in the top byte, length after the 4-byte prefix in the lower 24 bits
		_v2_headerPTL = (1<<24) |
		((videoFrame.videoFrameLength + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE - 4) & 0x00FFFFFF);
		_v2_timeStamp = videoFrame.timestamp;
		// Only the low 32 bits of the timestamp go into the header, most significant byte first;
		// the full long stays in _v2_timeStamp.
		tmpBytes[0] = (byte)((videoFrame.timestamp>>24)&0xFF);
		tmpBytes[1] = (byte)((videoFrame.timestamp>>16)&0xFF);
		tmpBytes[2] = (byte)((videoFrame.timestamp>>8)&0xFF);
		tmpBytes[3] = (byte)(videoFrame.timestamp&0xFF);
		_v2_offsetFromGMT = offsetFromGMT;
		
		nUsing = videoFrame.getUsingCount();
		frameLength = videoFrame.videoFrameLength;
		for(int i = 0; i < nUsing; i++)
		{
			// The chunk references are moved, not copied, and the source slots are nulled, so each
			// chunk has a single owner to give it back.
			frameData[i].bs = videoFrame.videoFrame[i].bs;
			videoFrame.videoFrame[i].bs = null;
		}
	}

	public int writeToFile(FileOutputStream fos)
	{
		int ret = 0;
		// index restarts at 0, so each call rebuilds the header from the start of
		// KICCameraVideoFrameBytes.
		index = 0;
		//Fill the header
		writeInt(_v2_headerPTL);
		writeBytes(tmpBytes, 4);
		writeInt(_v2_offsetFromGMT);
		
		try {
			// Writes only the index bytes built above, 4 + 4 + 4 = 12.
			fos.write(KICCameraVideoFrameBytes, 0, index);
			// Example: frameLength 70000 gives totalParts 3 and toWrite 6200, so chunks 0 and 1
			// are written whole and then 6200 bytes of chunk 2. For 63800, toWrite is 0 and only
			// the two full chunks are written.
			int totalParts = frameLength / RLMemoryManager.ELEMENT_SIZE + 1;
			int toWrite = frameLength % RLMemoryManager.ELEMENT_SIZE;
			int i;
			for(i = 0; i < totalParts - 1; i++)
			{
				fos.write(this.frameData[i].bs, 0, RLMemoryManager.ELEMENT_SIZE);
			}
			if(toWrite != 0)
			{
				fos.write(this.frameData[i].bs, 0, toWrite);
			}
			ret = frameLength + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE;
		} catch (IOException e) {
		}
		// An IOException leaves ret at 0, even if part of the frame was already written.
		return ret;
	}

	public void delete()
	{
		// Returned chunks are nulled here, so a repeated call passes only nulls, and
		// givebackMemory does not store those.
		for(int i = 0; i < nUsing; i++)
		{
			RLMemoryManager.givebackMemory(frameData[i].bs);
			frameData[i].bs = null;
		}
	}
	
	public int getTotalSize()
	{
		return frameLength + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE;
	}
	
	public int getDataOut(byte[] data)
	{
		int ret = 0;
		if(frameData[0] != null)
		{
			// The chunk size is taken from the first chunk's array, and data must have room for at
			// least frameLength bytes.
			int step = frameData[0].bs.length;
			int totalParts = frameLength / step + 1;
			int toWrite = frameLength % step;
			int i;
			int index = 0;
			for(i = 0; i < totalParts - 1; i++)
			{
				System.arraycopy(frameData[i].bs, 0, data, index, step);
				index += step;
			}
			if(toWrite != 0)
			{
				System.arraycopy(frameData[i].bs, 0, data, index, toWrite);
			}
			ret = frameLength;
		}
		return ret;
	}
	
	//Get method
	public long getVideoFrameDataTimestamp()
	{
		return _v2_timeStamp;
	}
	
	public long gettzSecondsFromGMT()
	{
		return _v2_offsetFromGMT;
	}
	
	//insert
	public LLvideoFrameElement_v2 insertAfter(LLvideoFrameElement_v2 ele)
	{
		// Splices this element in directly after ele, with ele's old successor now following this
		// one.
		next = ele.next;
		ele.next = this;
		return this;
	}
	
	private void writeInt(int num)
	{
		KICCameraVideoFrameBytes[index++] = (byte)((num>>24)&0x000000FF);
		KICCameraVideoFrameBytes[index++] = (byte)((num>>16)&0x000000FF);
		KICCameraVideoFrameBytes[index++] = (byte)((num>>8)&0x000000FF);
		KICCameraVideoFrameBytes[index++] = (byte)((num)&0x000000FF);
	}
	
	private void writeBytes(byte[] ba, int length)
	{
		// A negative length copies nothing instead of failing.
		if(length < 0)
		{
			length = 0;
		}
		System.arraycopy(ba, 0, KICCameraVideoFrameBytes, index, length);
		index += length; 
	}
}
