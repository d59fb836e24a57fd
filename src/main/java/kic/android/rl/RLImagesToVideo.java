/*
 * Turns a series of Android Bitmaps into an mp4 file through a javacv FFmpegFrameRecorder. Callers
 * set the output path and size, call startRecord, feed frames with recode, then call stopRecord.
 * The recorder is created lazily at start and dropped at stop, so each start after a stop opens a
 * new recorder with the current path and size.
 */
package kic.android.rl;

import android.graphics.Bitmap;

import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;

public class RLImagesToVideo
{
	private String 					outputPath		= "";
	private int 					outputWidth 	= 0;
	private int 					outputHeight 	= 0;
	private FFmpegFrameRecorder 	recorder 		= null;
	private int 					preWidth 		= 0;
	private int 					preHeight 		= 0;
	opencv_core.IplImage 			image 			= null;

	public RLImagesToVideo()
	{
	}
	
	public RLImagesToVideo(String outputName)
	{
		setupOutput(outputName);
	}
	
	public RLImagesToVideo(String outputName, int w, int h)
	{
		setupOutput(outputName);
		setSize(w, h);
	}

	public void setupOutput(String outputName)
	{
		this.outputPath = outputName;
	}

	public void setSize(int w, int h)
	{
		outputWidth 	= w;
		outputHeight 	= h;
	}

	private void prepareRecord()
	{
	    // Path and size are read here, so setupOutput and setSize must be called before
	    // startRecord to take effect.
	    recorder = new FFmpegFrameRecorder(outputPath, outputWidth , outputHeight );
		recorder.setFrameRate(25);
		recorder.setFormat("mp4");
		// 3072 × 8192 = 25,165,824 bits per second, at a fixed 25 frames per second.
		recorder.setVideoBitrate(3072 * 8192);
	}

	public boolean startRecord()
	{
		boolean ret = 	false;
		if(recorder == null)
		{
			prepareRecord();
		}
		try
		{
			// If start throws, the recorder is kept, so the next startRecord retries it without
			// rebuilding it.
			recorder.start();
			ret = true;
		} catch (com.googlecode.javacv.FrameRecorder.Exception e) {	}

		return ret;
	}

	public boolean stopRecord()
	{
		// Stopping when there is no recorder counts as success.
		boolean ret = 	true;
		if(recorder != null)
		{
			try
			{
				recorder.stop();
			} catch (com.googlecode.javacv.FrameRecorder.Exception e) {
				ret = false;
			} finally {
				// Cleared even when stop fails, so the next start always builds a new recorder.
				recorder = null;
			}
		}
		return ret;
	}

	public boolean recode(Bitmap bmp)
	{
		boolean ret = false;
		try
		{
			int cur_width = bmp.getWidth(); 
			int cur_height = bmp.getHeight();

			//Recreate the image buffer only when the frame size changes
			if(preWidth != cur_width || preHeight != cur_height)
			{
				// Four 8-bit channels, so the bitmap must carry 4 bytes per pixel for
				// copyPixelsToBuffer to fill the image.
				image = opencv_core.IplImage.create(cur_width, cur_height, opencv_core.IPL_DEPTH_8U, 4);
				preWidth = cur_width;
				preHeight = cur_height;
			}
			bmp.copyPixelsToBuffer(image.getByteBuffer());
			recorder.record(image);
			ret = true;
		} catch (com.googlecode.javacv.FrameRecorder.Exception e) {
			e.printStackTrace();
		} catch (NullPointerException e) {	
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean recode()
	{
		boolean ret = false;
		try
		{
			// Records the last image again, repeating the previous frame; before any bitmap has
			// been recorded, image is null.
			recorder.record(image);
			ret = true;
		} catch (com.googlecode.javacv.FrameRecorder.Exception e) {
			e.printStackTrace();
		} catch (NullPointerException e) {	
			e.printStackTrace();
		}
		return ret;
	}
}
