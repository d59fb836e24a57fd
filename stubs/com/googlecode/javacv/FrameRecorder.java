// Stand-in for JavaCV's FrameRecorder (not served by a registry): the base that the app's
// FFmpegFrameRecorder extends, with only the members the app calls.
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public abstract class FrameRecorder
{
	public static class Exception extends java.lang.Exception
	{
		public Exception(String message)
		{
			super(message);
		}

		public Exception(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	protected String format;
	protected double frameRate = 30;
	protected int videoBitrate = 400000;

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;

	public abstract boolean record(IplImage image) throws Exception;
}
