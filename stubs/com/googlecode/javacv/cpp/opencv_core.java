// Stand-in for JavaCV's opencv_core (not served by a registry): only IPL_DEPTH_8U and an
// IplImage that holds its pixels in a direct byte buffer.
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core
{
	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage
	{
		private final int width;
		private final int height;
		private final int channels;
		private final ByteBuffer buffer;

		private IplImage(int width, int height, int depth, int channels)
		{
			this.width = width;
			this.height = height;
			this.channels = channels;
			buffer = ByteBuffer.allocateDirect(width * height * channels * (depth / 8));
		}

		public static IplImage create(int width, int height, int depth, int channels)
		{
			return new IplImage(width, height, depth, channels);
		}

		public int width()
		{
			return width;
		}

		public int height()
		{
			return height;
		}

		public int nChannels()
		{
			return channels;
		}

		// The pixel buffer, rewound for the next fill.
		public ByteBuffer getByteBuffer()
		{
			buffer.clear();
			return buffer;
		}
	}
}
