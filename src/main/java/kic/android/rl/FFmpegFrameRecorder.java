/*
 * Encodes frames into an mp4 file through jcodec, behind javacv's FrameRecorder interface. start
 * opens the file and the encoder, each record converts one image into a reused RGB picture and
 * encodes it, and stop finishes and closes the file. record throws until start has run, and again
 * after stop until start runs anew. The byte positions of red, green and blue in a source pixel
 * are found once per process by rgbOffsets and shared by every recorder.
 */
package kic.android.rl;

import java.io.IOException;
import java.nio.ByteBuffer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Rect;

import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core.IplImage;

// Writes the recorded 4-channel frames, in the byte order of Bitmap.copyPixelsToBuffer, to an mp4 file (H.264)
// at the frame rate set.
public class FFmpegFrameRecorder extends FrameRecorder
{
	// Where red, green and blue stand in a pixel that the platform's ARGB_8888 Bitmap writes, learnt once.
	private static int[] rgbOffsets = null;

	/**
	 * Paints one pixel as red 1, green 2, blue 3, copies it out, and stores in offsets[c] the byte
	 * where value c+1 appears; alpha reads as 255, a negative byte, so it matches nothing. E.g.
	 * bytes 3,2,1,255 give {2,1,0} and bytes 1,2,3,255 give {0,1,2}. Being synchronized, only the
	 * first caller fills the cache.
	 */
	private static synchronized int[] rgbOffsets()
	{
		if(rgbOffsets == null)
		{
			Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bmp.setPixel(0, 0, Color.rgb(1, 2, 3));
			ByteBuffer pixel = ByteBuffer.allocate(4);
			bmp.copyPixelsToBuffer(pixel);
			bmp.recycle();
			int[] offsets = {0, 1, 2};
			for(int i = 0; i < 4; i++)
				if(pixel.get(i) >= 1 && pixel.get(i) <= 3)
					offsets[pixel.get(i) - 1] = i;
			rgbOffsets = offsets;
		}
		return rgbOffsets;
	}

	private final String filename;
	private final int imageWidth;
	private final int imageHeight;
	private FileChannelWrapper out = null;
	private SequenceEncoder encoder = null;
	private Picture picture = null;

	public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight)
	{
		this.filename = filename;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	public void start() throws Exception
	{
		try
		{
			out = NIOUtils.writableFileChannel(filename);
			// frameRate comes from FrameRecorder and is rounded to whole frames per second, e.g.
			// 29.97 becomes 30.
			encoder = SequenceEncoder.createWithFps(out, Rational.R((int) Math.round(frameRate), 1));
			// The encoder works on even sizes; the crop keeps the size asked for.
			picture = Picture.createCropped((imageWidth + 1) & ~1, (imageHeight + 1) & ~1, ColorSpace.RGB, new Rect(0, 0, imageWidth, imageHeight));
		} catch (IOException e) {
			// Closes the channel if it was opened before the failure, then rethrows with the cause
			// kept.
			NIOUtils.closeQuietly(out);
			throw new Exception("Could not open " + filename, e);
		}
	}

	@Override
	public boolean record(IplImage image) throws Exception
	{
		if(encoder == null)
			throw new Exception("Recorder not started");
		ByteBuffer src = image.getByteBuffer();
		byte[] dst = picture.getPlaneData(0);
		// Only the overlap of the image and recorder sizes is copied; pixels outside it keep what
		// an earlier frame left in the reused picture.
		int w = Math.min(imageWidth, image.width());
		int h = Math.min(imageHeight, image.height());
		int ch = image.nChannels();
		int[] rgb = rgbOffsets();
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				// Source rows are taken as image.width() * nChannels bytes apart, destination rows
				// as the padded picture width * 3, e.g. width 641 gives rows of 642 * 3 bytes.
				int s = (y * image.width() + x) * ch;
				int d = (y * picture.getWidth() + x) * 3;
				// jcodec keeps samples as signed values centred on zero
				dst[d] = (byte) ((src.get(s + rgb[0]) & 0xff) - 128);
				dst[d + 1] = (byte) ((src.get(s + rgb[1]) & 0xff) - 128);
				dst[d + 2] = (byte) ((src.get(s + rgb[2]) & 0xff) - 128);
			}
		}
		try
		{
			encoder.encodeNativeFrame(picture);
		} catch (IOException e) {
			throw new Exception("Could not write a frame", e);
		}
		return true;
	}

	@Override
	public void stop() throws Exception
	{
		// Stop before start, or stop twice, does nothing.
		if(encoder == null)
			return;
		try
		{
			encoder.finish();
		} catch (IOException e) {
			throw new Exception("Could not finish " + filename, e);
		} finally {
			// The channel is closed and the encoder cleared even when finish fails, so record
			// throws until start is called again.
			NIOUtils.closeQuietly(out);
			encoder = null;
		}
	}
}
