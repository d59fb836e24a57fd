/*
 * Keeps a stack of reusable ELEMENT_SIZE byte chunks for video frames: freeList2 holds the chunks
 * and freeIndex points at the top free one, with -1 meaning empty. init2 claims the pool through
 * the inUse flag and allocates it if needed, and fin releases the claim. takeMemory pops and
 * givebackMemory pushes under the class lock, and needMore grows an empty pool. destroy waits for
 * chunks to come back before dropping the pool.
 */
package kic.android.rl;

import android.util.Log;

public class RLMemoryManager
{
	public static final int ELEMENT_SIZE = 31900;
	public static final int MAX_PACKAGE_NUMBER = 22;
	/**
	 * Chunks per frame, capping a frame at 3 × 31900 = 95700 bytes; LLvideoFrameElement_v2 sizes
	 * its chunk array with it.
	 */
	public static final int MAX_SIZE = 3;
	
	/**
	 * The lowest freeIndex seen since init2, that is, how far the pool has been drained.
	 */
	public static int minFreeIndex = 0;
	public static int MEMORY_PACK_TYPE1 = 150;
	public static int MEMORY_PACK_TYPE2 = 300;
	public static int MAX_MEMORY_PACK_LIMIT = 1301;
	
	public static int MAX_MEMORY_PACK = 0;
	private static byte[][] freeList2;
	/**
	 * getFreeSize2 and checkAvailable read this without taking the lock.
	 */
	public static int freeIndex = 0;

	private static boolean inUse = false;
	
	public static void init2()
	{
		long beginBreak = System.currentTimeMillis();
		// Waits for another holder to call fin. After 3 seconds the old pool is dropped and
		// rebuilt below, and any chunks that holder still has are no longer tracked.
		while(inUse)
		{
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e) {}
			if (System.currentTimeMillis() - beginBreak > 3000)
			{
				freeList2 = null;
				System.gc();
				break;
			}
		}
		inUse = true;
		// An existing pool is reused as is, keeping its current freeIndex.
		if(freeList2 == null)
		{
			//Check memory
			if(Runtime.getRuntime().maxMemory() < 20000000)
			{
				MAX_MEMORY_PACK = MEMORY_PACK_TYPE1;
			}else{
				MAX_MEMORY_PACK = MEMORY_PACK_TYPE2;
			}
			freeList2 = new byte[MAX_MEMORY_PACK][ELEMENT_SIZE];
			freeIndex = MAX_MEMORY_PACK - 1;
		}
		minFreeIndex = MAX_MEMORY_PACK;
	}
	
	public static void fin()
	{
		inUse = false;
	}
	
	public static boolean isInUse()
	{
		return inUse;
	}
	
	public static void destroy()
	{
		if (freeList2 != null)
		{
			long beginBreak = System.currentTimeMillis();
			while(true)
			{
				// True when freeIndex is MAX_MEMORY_PACK - 1, that is, when every chunk is back on
				// the stack.
				if(MAX_MEMORY_PACK - freeIndex - 1 == 0)
				{
					break;
				}
				//wait until finish
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				if(System.currentTimeMillis() - beginBreak > 3000)
				{
					break;
				}
			}
		}
		freeList2 = null;
		// -1 makes takeMemory return null until init2 or needMore builds a new pool.
		freeIndex = -1;
	}
	
	public static boolean needMore()
	{
		boolean ret = false;
		Log.d("MemMrg", "Need more memory. Cur:" + MAX_MEMORY_PACK);
		// The headroom is the heap the runtime may still claim: the maximum minus the used part of
		// the current heap, and it must exceed 15,000,000 bytes.
		if(Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > 15000000)
		{
			//Enough memory, can allocate more
			if(MAX_MEMORY_PACK < MAX_MEMORY_PACK_LIMIT)
			{
				synchronized (RLMemoryManager.class) {
					// Only an empty pool is grown. For example, 300 slots become 400, slots 0 to
					// 99 get new chunks and freeIndex becomes 99, leaving room for 300 chunks to
					// be given back later.
					if (freeIndex == -1)
					{
						MAX_MEMORY_PACK += 100;
						freeList2 = new byte[MAX_MEMORY_PACK][];
						for(int i = 0; i < 100; i++)
						{
							freeList2[i] = new byte[ELEMENT_SIZE];
						}
						freeIndex = 99;
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	
	public static void givebackMemory(byte[] RLBytes)
	{
		synchronized (RLMemoryManager.class) {
			// Null or surplus buffers beyond capacity, and buffers given back after destroy, are
			// not stored.
			if ((freeList2 != null) && (freeIndex >= -1) && (freeIndex < MAX_MEMORY_PACK - 1))
			{
				if (RLBytes == null)
				{
					return;
				}
				freeIndex++;
				freeList2[freeIndex] = RLBytes;
			}
		}
		return ;
	}
	
	public static byte[] takeMemory()
	{
		byte[] ret = null;
		
		synchronized (RLMemoryManager.class) {
			// An empty pool returns null, so callers must check the result.
			if(freeIndex >= 0 && freeIndex < MAX_MEMORY_PACK)
			{
				ret = freeList2[freeIndex];
				freeList2[freeIndex] = null;
				freeIndex--;
				minFreeIndex = Math.min(minFreeIndex, freeIndex);
			}
		}
		return ret;
	}
	
	public static int getFreeSize2()
	{
		return freeIndex + 1;
	}
	
	public static boolean checkAvailable(int nElement)
	{
		// With nElement 0 this is always true, since freeIndex never goes below -1.
		return (freeIndex + 1) >= nElement;
	}
	
	public static class RLBytes
	{
		public byte[] bs;
		
		public RLBytes()
		{}
	}
	
	/**
	 * A non-static inner class, so it needs an RLMemoryManager instance. Inside it, RLBytes means
	 * its own nested class declared at the end, not the outer one.
	 */
	public class FakeRLVideoData
	{
		public static final int MAX_SIZE = 2;
		public int dataLength;
		public int nUsing;
		public RLBytes[] videoFrame;

		public FakeRLVideoData()
		{
			dataLength = 0;
			nUsing = 0;
			videoFrame = new RLBytes[MAX_SIZE];
		}
		
		public void putDataIn(byte[] data, int length)
		{
			// Slot 0 must be filled first: if it is empty, nothing is copied and dataLength is
			// left unchanged. The data is split into chunks the size of slot 0's array, across at
			// most MAX_SIZE (2) slots.
			if(this.videoFrame[0] != null)
			{
				dataLength = length;
				int step = this.videoFrame[0].bs.length;
				int totalParts = length / step + 1;
				int toWrite = length % step;
				int i;
				int index = 0;
				for(i = 0; i < totalParts - 1; i++)
				{
					System.arraycopy(data, index, this.videoFrame[i].bs, 0, step);
					index += step;
				}
				if(toWrite != 0)
				{
					System.arraycopy(data, index, this.videoFrame[i].bs, 0, toWrite);
				}
			}
		}
		
		public int getDataOut(byte[] data)
		{
			int ret = 0;
			if(videoFrame[0] != null)
			{
				int step = videoFrame[0].bs.length;
				int totalParts = dataLength / step + 1;
				int toWrite = dataLength % step;
				int i;
				int index = 0;
				for(i = 0; i < totalParts - 1; i++)
				{
					System.arraycopy(videoFrame[i].bs, 0, data, index, step);
					index += step;
				}
				if(toWrite != 0)
				{
					System.arraycopy(videoFrame[i].bs, 0, data, index, toWrite);
				}
				ret = dataLength;
			}
			return ret;
		}
		
		public class RLBytes
		{
			public byte[] bs;
		}
	}
}
