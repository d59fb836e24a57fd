/*
 * Indexes a file of length-prefixed camera frame records and decodes their JPEG payloads into
 * Bitmaps for forward or backward playback. openVideoFile scans the whole file once, recording
 * each record's timestamp, payload size and offset, and keeps a RandomAccessFile open for later
 * reads. A caller moves currentTime and playingForwardDirection, asks DifferentVideoFrameAvailable
 * whether the selected frame changed, and calls getNextFrame. getNextFrame picks an index from
 * currentIndex and currentTime and hands it to getFrame to seek, read and decode. While no file is
 * indexed, or a scan is running, the frame methods return the logo bitmap given to the constructor
 * or initOpt.
 */
package utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import kic.android.rl.RLProtocol;

//Utility class for retrieving jpeg frames from video files


public class VideoManager 
{	
	/**
	 * One entry per frame record, built by openVideoFile; the payload starts
	 * KIC_CAMERA_VIDEO_HEADER_SIZE bytes after offset.
	 */
	public class VideoIndex
	{
		long  timestamp;	 //Frame timestamp read from the file
		public int    size;	 //Data size in bytes
		public long   offset;	 //Offset of the frame record from the start of the file
	}	
	/**
	 * Dimensions of the last decoded JPEG at full size, not of the subsampled bitmap; both are set
	 * to 0 whenever the logo is returned for lack of a frame.
	 */
	public int heightJpegImage;
	public int widthJpegImage;
	
	public ArrayList<VideoIndex> arrayOfFileIndexes;
	/**
	 * Kept equal to arrayOfFileIndexes.size(); every lookup uses it as the bound.
	 */
	public int numOfFileIndexes;

	/**
	 * Index of the frame last chosen by getNextFrame, or -1 when none; searches resume from it
	 * instead of from the list's ends.
	 */
	public int currentIndex;
	public  long startTime;
	public  long endTime;
	public  long currentTime;
	private int     quality;
	
	private final boolean SHOW_OFFAIR_LOGO_MID_PLAYBACK = false;
	
	/**
	 * Used as BitmapFactory inSampleSize: 3 asks for a reduced width and height, 1 for full size.
	 */
	private final int LOW_QUATITY = 3; 
	private final int HIGH_QUALITY = 1; 
	/**
	 * preBmp and preIndex cache the last decoded frame, so getFrame can skip decoding when the
	 * same index is asked for again without force.
	 */
	private Bitmap preBmp;
	private int preIndex;
	private Bitmap logoBmp;
	/**
	 * Timestamp of the frame last reported by DifferentVideoFrameAvailable; -2 marks that the logo
	 * state was last reported.
	 */
	private long TimeStampOfLastTimeFrame;
	private RandomAccessFile rAccess;
	public boolean loadFinished;
	/**
	 * Holds the 4 raw timestamp bytes of each record during a scan.
	 */
	private byte[] tmpBytes = new byte[4];	
	public int tzSecondsFromGMT;
		
	private boolean isOpeningVideoFile = false;
	public boolean playingForwardDirection;
	public int currentSize;
	public int lengthTime;
	private boolean isConvert;
	public VideoManager()
	{
		this(null);
	}
	
	public VideoManager(Bitmap _bmp)
	{
		arrayOfFileIndexes = new ArrayList<VideoIndex>();
		quality =LOW_QUATITY;
		initOpt(_bmp);
		// Payloads are read into these fixed 95700-byte buffers; a larger payload makes the read
		// throw IndexOutOfBoundsException, which getFrame turns into a null bitmap. Forced and
		// normal reads use separate buffers.
		tmpData = new byte[95700];
		tmpDataForce = new byte[95700];
		sizeOpt = new BitmapFactory.Options();
		// sizeOpt reads only the JPEG header, giving dimensions without allocating pixels.
		sizeOpt.inJustDecodeBounds = true;
	}
	
	/**
	 * Counts getNextFrame calls made while no frames were available.
	 */
	int emptyRequestCount = 0;
	private byte[] tmpData = null;
	private byte[] tmpDataForce = null;
	private BitmapFactory.Options opt = new BitmapFactory.Options();
	private BitmapFactory.Options sizeOpt;
	/**
	 * Resets playback state and the index list but leaves the open file as it is. opt is a field
	 * initializer, so it is ready when the constructor calls this.
	 */
	public void initOpt(Bitmap _bmp)
	{
		opt.inDither = true;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		arrayOfFileIndexes.clear();
		numOfFileIndexes = 0;
		quality =LOW_QUATITY;
		currentIndex = -1;
		preBmp = null;
		preIndex = -1;
		TimeStampOfLastTimeFrame = -2;
		logoBmp = _bmp;
		loadFinished = false;
		
		isConvert = false;
	}
	
	/**
	 * true selects quality 3, false selects 1; it takes effect on the next decode.
	 */
	public void initQuality(boolean quad)
	{
		if(quad)
			quality = LOW_QUATITY;
		else
			quality = HIGH_QUALITY;
	}
	
	/**
	 * Switches decoding to full size and ARGB_8888 without reading its argument; once isConvert is
	 * set, dataToBitmap stops replacing inSampleSize with quality.
	 */
	public void setToConvert(boolean quad)
	{
		opt.inSampleSize = 1;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;		
		isConvert = true;
	}
	
	//INPUT: fielname - the path to the video file to open
	//OUTPUT: fill the list of frame indexes. 
	public boolean openVideoFile(String filename) throws IndexOutOfBoundsException
	{
		if(filename == null)
			return false;
		// Sequential stream used only for the index scan; payload bytes are skipped, not read.
		DataInputStream dstZipedSize = null;
		
		isOpeningVideoFile = true;
		try 
		{
			long currentoffset = 0;
			int  currentLength = 0;
			long currentTimestamp = 0;

			dstZipedSize = new DataInputStream(new FileInputStream(filename));	
			// An empty file returns false before the previous file handle or index is touched.
			if(dstZipedSize.available() == 0)
				return false;
			
			// Kept open after this method so getFrame can seek to frame payloads. The previous
			// file's handle is closed first.
			if(rAccess != null)
				rAccess.close();
			rAccess = new RandomAccessFile(filename,"rw");
		
			arrayOfFileIndexes.clear();
			numOfFileIndexes = 0;

			RLProtocol.KICCameraHeader tpkt = new RLProtocol.KICCameraHeader();

			// Each record is an int whose low 24 bits give a length, 4 timestamp bytes, a 4-byte
			// time-zone int, then length-8 payload bytes. Example: a length of 5008 gives a
			// 5000-byte payload and moves the offset on by KIC_CAMERA_VIDEO_HEADER_SIZE + 5000.
			while ( dstZipedSize.available() != 0)
			{
		        tpkt.p_type_length = dstZipedSize.readInt();
		        currentLength = (tpkt.p_type_length & 0xffffff);
		       
		        
		        dstZipedSize.read(tmpBytes, 0, 4);
		        currentTimestamp = MyUtility.byteArrayToLong(tmpBytes, 4, 0);
		        
		        // Each record overwrites this, so after the scan it holds the last record's value.
		        tzSecondsFromGMT = dstZipedSize.readInt();
		        dstZipedSize.skipBytes(currentLength - 8);
		        
		        VideoIndex vi = new VideoIndex();
		        vi.timestamp = currentTimestamp;
		        vi.size = currentLength - 8;
		        vi.offset = currentoffset;
		        arrayOfFileIndexes.add(vi);
		        
		        numOfFileIndexes++;
				// Offsets are summed rather than read from the stream, so they hold only if each
				// header is exactly KIC_CAMERA_VIDEO_HEADER_SIZE bytes.
				currentoffset = currentoffset + RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE + currentLength - 8;
			}
		} 
		catch (FileNotFoundException e)
		{
			return false;
		} 
		catch (IOException e)
		{			
			// A failed or truncated read returns false; entries already added stay in the list,
			// but loadFinished and the time range are not updated.
			return false;
		}
		finally
		{
			isOpeningVideoFile = false;
			if(dstZipedSize != null)
			{
				try
				{
					dstZipedSize.close();
				}
				catch (IOException e)
				{
					//Nothing to do if closing fails
				}
			}
		}
		
		// The range comes from the first and last records, so, like the searches below, it depends
		// on records being stored in timestamp order.
		if(numOfFileIndexes > 0)
		{			
			currentTime = arrayOfFileIndexes.get(0).timestamp;
			startTime = arrayOfFileIndexes.get(0).timestamp;
			endTime = 	arrayOfFileIndexes.get(numOfFileIndexes-1).timestamp;
			lengthTime = (int)(endTime - startTime);
			playingForwardDirection = true;
			loadFinished = true;
		}
		
		isOpeningVideoFile = false;
		return true;
	}
	
	/**
	 * Forward returns the first timestamp strictly greater than currentTime, backward the last
	 * strictly smaller. Example: timestamps 10, 20, 30 and currentTime 20 give 30 forward and 10
	 * backward; -999999 means no such frame or nothing loaded.
	 */
	public long timeOfNextFrame()
	{
		
		if(isOpeningVideoFile || numOfFileIndexes == 0)
			return -999999;
		
		//Real time viewing, skip until valid time range
		if(playingForwardDirection)
		{	
			for(int i=0;i<numOfFileIndexes;i++)
			{
				if(arrayOfFileIndexes.get(i).timestamp > currentTime)
				{
					return arrayOfFileIndexes.get(i).timestamp;
				}
			}
		}			
		else
		{	
			//Play backward in the time scale
			for(int i=numOfFileIndexes-1; i >= 0;i--) 
			{
				if(arrayOfFileIndexes.get(i).timestamp < currentTime)
				{
					return arrayOfFileIndexes.get(i).timestamp;
				}
			}
		}
		return -999999;
	}
	/**
	 * force is passed to getFrame to bypass the same-index cache; an IndexOutOfBoundsException
	 * yields null, not the logo.
	 */
	public Bitmap getFirstFrame(boolean force)
	{
		if(isOpeningVideoFile || numOfFileIndexes == 0)
			return logoBmp;
		
		Bitmap tmpBitmap =  null;
		
		try
		{
			tmpBitmap = getFrame(arrayOfFileIndexes.get(0),0, force);
		}
		catch (IndexOutOfBoundsException e)
		{
			tmpBitmap = null;
		}
		
		return tmpBitmap;	
	}
	
	public Bitmap getLastFrame(boolean force)
	{
		if(isOpeningVideoFile || numOfFileIndexes == 0)
			return logoBmp;
		
		Bitmap tmpBitmap =  null;
		
		try
		{
			tmpBitmap = getFrame(arrayOfFileIndexes.get(numOfFileIndexes-1),numOfFileIndexes-1, force);
		}
		catch (IndexOutOfBoundsException e)
		{
			tmpBitmap = null;
		}
		
		return tmpBitmap;	
	}
	
	/**
	 * Reports whether the frame getNextFrame would choose differs from the one last reported, and
	 * records it; two calls without moving currentTime return true, then false.
	 */
	public boolean DifferentVideoFrameAvailable()
	{
		boolean UseFrameStamp = true;
		
		if((isOpeningVideoFile) || (numOfFileIndexes == 0))
		{
			if(UseFrameStamp == false)
			{
				if (TimeStampOfLastTimeFrame != -2)
				{
					TimeStampOfLastTimeFrame = -2;
					return true;
				}
				else
				{	
					return false;
				}
			}
			else
			{	
				if(TimeStampOfLastTimeFrame != -2)
				{
					TimeStampOfLastTimeFrame = -2;
					return true;
				}
				else				
					return false;
			}
		}
			
		
		
		// Past either end, the boundary frame's timestamp is reported, matching getNextFrame,
		// which then shows the last or first frame.
		if(currentTime >= endTime)
		{
			if(UseFrameStamp == false)
			{
				if(TimeStampOfLastTimeFrame != -2)
				{
					TimeStampOfLastTimeFrame = -2;												
					return true;
				}
				else
					return false;
			}
			else
			{
				if(TimeStampOfLastTimeFrame != arrayOfFileIndexes.get(numOfFileIndexes-1).timestamp)
				{								
					TimeStampOfLastTimeFrame = arrayOfFileIndexes.get(numOfFileIndexes-1).timestamp;						
					return true;
				}
				else
					return false;
			}
		}
		else if(currentTime <= startTime)
		{
			if(UseFrameStamp == false)
			{
				if(TimeStampOfLastTimeFrame != -2)
				{
					TimeStampOfLastTimeFrame = -2;
					return true;
				}
				else
					return false;
			}
			else
			{
				if(TimeStampOfLastTimeFrame != arrayOfFileIndexes.get(0).timestamp)
				{
					TimeStampOfLastTimeFrame = arrayOfFileIndexes.get(0).timestamp;
					return true;
				}
				else
					return false;
			}
		}
		else
		{
			//Real time viewing, skip until valid time range
			if(playingForwardDirection)
			{
				// Unlike getNextFrame, this starts at currentIndex itself, and takes the frame
				// just before the first one later than currentTime: timestamps 10, 20, 30 with
				// currentTime 25 report 20.
				int startIndex = 0;
				if((currentIndex >= 0) && (currentIndex < numOfFileIndexes))
				{
					startIndex = currentIndex;
				}

				for(int i=startIndex;i<numOfFileIndexes;i++)
				{
					VideoIndex vi = arrayOfFileIndexes.get(i);
					if(vi.timestamp > currentTime)
					{
						if(i > 0) 
							vi = arrayOfFileIndexes.get(i-1);
						
						if(TimeStampOfLastTimeFrame != vi.timestamp)
						{
							TimeStampOfLastTimeFrame = vi.timestamp;										
							return true;
						}
						else
							return false;
					}
				}									
			}
			else
			{				
				//Play backward in the time scale
				int startIndex = numOfFileIndexes-1;
				if((currentIndex >= 0) && (currentIndex < numOfFileIndexes))
				{
					startIndex = currentIndex;
				}


				for(int i=startIndex; i >= 0;i--) 
				{
					// Backward mirrors this: the frame just after the last one earlier than
					// currentTime, so currentTime 25 reports 30.
					VideoIndex vi = arrayOfFileIndexes.get(i);
					if(vi.timestamp < currentTime)
					{
						if(i < (numOfFileIndexes-1)) 
							vi = arrayOfFileIndexes.get(i+1);
						
						if(TimeStampOfLastTimeFrame != vi.timestamp)
						{
							TimeStampOfLastTimeFrame = vi.timestamp;										
							return true;
						}
						else
							return false;
					}
				}
							
			}
			
			// No frame matched in the searched range, so the logo state -2 is reported once.
			if(TimeStampOfLastTimeFrame!= -2)
			{
				TimeStampOfLastTimeFrame = -2;		
				return true;
			}
			else
				return false;
		}
	}
	
	
	//INPUT: arrayOfFileIndexes - the list of frame indexes that have been retrieved 
	//       from opening a Video file
	//       currentTime - the current time of the player
	//       playingForwardDirection - true if playing video frames from current to end time, otherwise false
	//RETURN: the frame adjacent to the first one past 'currentTime' in the playing direction
	//        return logoBmp if frame not found
	public Bitmap getNextFrame(boolean force)
	{
		// The marker is set to -2 so that DifferentVideoFrameAvailable reports a change once
		// frames become available.
		if(isOpeningVideoFile || numOfFileIndexes == 0)
		{
			emptyRequestCount++;
			TimeStampOfLastTimeFrame = -2;
			heightJpegImage = 0;
			widthJpegImage = 0;			
			return logoBmp;
		}
		
		// Clamping outside the start-to-end range also moves currentIndex to that end, so later
		// searches resume there.
		if(currentTime >= endTime)
		{
			currentIndex = numOfFileIndexes-1;
			return getLastFrame(force);
		}
		else if(currentTime <= startTime)
		{
			currentIndex = 0;
			return getFirstFrame(force);
		}
		else
		{
			//Real time viewing, skip until valid time range
			if(playingForwardDirection)
			{
				int startIndex = 0;
				if((currentIndex >= 0) && (currentIndex < numOfFileIndexes))
				{
					// Forward search starts one past currentIndex. Example: timestamps 10, 20, 30,
					// currentIndex 0, currentTime 25: 20 is not later but 30 is, so i steps back
					// to 1 and frame 20 is shown. If currentTime moves before frame currentIndex,
					// nothing is found and the logo is returned; resetIndex restarts the search
					// from the list's start.
					startIndex = currentIndex + 1;
				}
				for(int i=startIndex;i<numOfFileIndexes;i++)
				{
					VideoIndex vi = arrayOfFileIndexes.get(i);
					if(vi.timestamp > currentTime)
					{
						if(i > 0) 
						{
							i--;
							vi = arrayOfFileIndexes.get(i);
						}
						
						currentIndex = i;
						return getFrame(vi,i, force);					
					}
				}									
			}
			else
			{				
				//Play backward in the time scale
				int startIndex = numOfFileIndexes-1;
				if((currentIndex >= 0) && (currentIndex < numOfFileIndexes))
				{
					// Backward search starts one before currentIndex; with currentIndex -1 it
					// starts at the last frame.
					startIndex = currentIndex-1;
				}

				for(int i=startIndex; i >= 0;i--) 
				{
					VideoIndex vi = arrayOfFileIndexes.get(i);
					if(vi.timestamp < currentTime)
					{
						if(i < (numOfFileIndexes-1)) 
						{
							i++;
							vi = arrayOfFileIndexes.get(i);
						}
						
						currentIndex = i;
						return getFrame(vi,i, force);				
					}
				}			
				
				//Valid bitmap not there...
			}
			TimeStampOfLastTimeFrame = -2;
			heightJpegImage = 0;
			widthJpegImage = 0;			
			return logoBmp; 
		}
	}
	
	/**
	 * Same mapping as initQuality.
	 */
	public void swapMode(boolean _quad)
	{
		if(_quad)
			quality = LOW_QUATITY;
			
		else 
			quality = HIGH_QUALITY;
				
	}
	/**
	 * Synchronized, so calls on one instance seek, read and update the cache one at a time. The
	 * payload is read on every call, even when the cached bitmap is then returned; currentSize is
	 * 0 in that case and the payload size after a fresh decode, so callers can tell new frames
	 * apart.
	 */
	private synchronized Bitmap getFrame(VideoIndex vi,int index, boolean _force)
	{
		
		if(vi == null)
			return null;
		byte[] tmpBuff = null;
		if(_force)
			tmpBuff = tmpDataForce;
		else 
			tmpBuff = tmpData;
		try
		{
			rAccess.seek(vi.offset+RLProtocol.KIC_CAMERA_VIDEO_HEADER_SIZE);
			rAccess.read(tmpBuff, 0, vi.size);
			// A forced request always decodes again, even for the cached index.
			if(preIndex == index && _force == false)
				currentSize = 0;
			else
			{
				preIndex = index;
				preBmp = dataToBitmap(tmpBuff, vi.size);
				currentSize = vi.size;
			}
			return preBmp;
		} 
		catch (IOException e)
		{
			// An IOException is printed and yields null; an IndexOutOfBoundsException, raised when
			// vi.size exceeds the buffer, also yields null.
			e.printStackTrace();
		}
		catch (IndexOutOfBoundsException e)
		{
			
		}					
				
		return null;
	}
	
	public void resetIndex()
	{
		// With -1, the next getNextFrame search covers the whole list, starting from the end it
		// plays away from.
		currentIndex = -1;
	}
	
	/**
	 * Decodes with opt through MyUtility, then decodes the header again with sizeOpt for the
	 * dimensions. With SHOW_OFFAIR_LOGO_MID_PLAYBACK false, a failed decode returns null rather
	 * than the logo.
	 */
	private  Bitmap dataToBitmap(byte[] data,int size)
	{
		
		if(isConvert==false)
			opt.inSampleSize = quality;
		Bitmap bmp = MyUtility.loadBitmapFromByteArray(data, 0, size,opt);
		if(bmp == null && SHOW_OFFAIR_LOGO_MID_PLAYBACK)
			bmp = logoBmp;
		
		//Save the image dimensions
		BitmapFactory.decodeByteArray(data, 0, size, sizeOpt);			
		
		// outWidth and outHeight are -1 when the header cannot be decoded, so clamping stores 0;
		// the values are full image sizes, independent of inSampleSize.
		widthJpegImage = Math.max(sizeOpt.outWidth, 0);
		heightJpegImage = Math.max(sizeOpt.outHeight, 0);							
		
		return bmp;
	}
}
