package kic.android.replaylocker;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

/** Makes events on the device as the venue's server leaves them: per camera a clip file of JPEG frames in the clip format. */
final class EventFiles
{
	/** Frames of a clip are this many ms apart (25 fps). */
	static final int FRAME_MS = 40;
	/** 12:30:00 UTC as ms since midnight. */
	static final int FIRST_MS = 45000000;

	private EventFiles() {}

	/** <filesDir>/Replay_Locker_Data/EVENTS/<date>/<teams>/<event>/, made. */
	static File event(String date, String teams, String name)
	{
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Replay_Locker_Data/EVENTS/" + date + "/" + teams + "/" + name);
		dir.mkdirs();
		return dir;
	}

	/** Writes the clip <base>.<ext> of frames w x h, camera-coloured, from FIRST_MS on. */
	static File clip(File event, String base, String ext, int frames, int w, int h) throws IOException
	{
		File f = new File(event, base + "." + ext);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		for(int i = 0; i < frames; i++) {
			byte[] jpeg = jpeg(w, h, new Color(40 * i % 256, ext.hashCode() & 0xff, 200));
			out.writeInt(0x01 << 24 | (jpeg.length + 8));
			out.writeInt(FIRST_MS + i * FRAME_MS);
			out.writeInt(0);
			out.write(jpeg);
		}
		out.close();
		return f;
	}

	static byte[] jpeg(int w, int h, Color c) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}
}
