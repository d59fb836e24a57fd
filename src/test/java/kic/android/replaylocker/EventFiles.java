package kic.android.replaylocker;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import kic.android.rl.RLTableView;
import kic.android.rl.RLTableView.RLTableRow;

/**
 * For the offline tests: events on the device as the venue's server leaves them (per camera a clip file of JPEG
 * frames in the clip format), the way from the start screen to My Highlights, and touches as a finger makes them.
 */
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

	/** Writes <base>.<ext>: frames of w x h, FRAME_MS apart from FIRST_MS on, their hue by extension (camera), brightness by frame. */
	static File clip(File event, String base, String ext, int frames, int w, int h) throws IOException
	{
		File f = new File(event, base + "." + ext);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		for(int i = 0; i < frames; i++) {
			byte[] jpeg = jpeg(w, h, Color.getHSBColor(ext.hashCode() % 12 / 12f, 1f, 0.4f + 0.6f * i / frames));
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
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bytes);
		return bytes.toByteArray();
	}

	/** From the start screen to My Highlights, as a user goes there (No, not at the game; My Highlights). */
	static OfflineSpectatorActivity openMyHighlights()
	{
		ReplayLockerControllerActivity home = (ReplayLockerControllerActivity) AppHost.launch();
		AppHost.run(1500);
		home.onAtGame_No(null); // the No button's onClick
		AppHost.run(1500);
		tap(home.findViewById(R.id.offlineMode));
		Activity list = next(OfflineSpectatorActivity.class, null);
		AppHost.run(1500);
		return (OfflineSpectatorActivity) list;
	}

	/** Taps the event's row in My Highlights: its clip list opens. */
	static MovieListActivity openEvent(OfflineSpectatorActivity events, File event)
	{
		RLTableView table = find(events.getWindow().getDecorView(), RLTableView.class);
		for(int i = 0; i < table.getChildCount(); i++)
			if(((RLTableRow) table.getChildAt(i)).fileInfo.path.equals(event.getPath() + "/"))
				tap(table.getChildAt(i));
		Activity list = next(MovieListActivity.class, events);
		AppHost.run(1500);
		return (MovieListActivity) list;
	}

	/** Taps the clip's row beside its thumbnail: the player opens and loads the clip. */
	static SeekVideoManagerActivity openClip(MovieListActivity list, String fileName)
	{
		RLTableRow row = row(list, fileName);
		tap(row, row.getWidth() - 20, row.getHeight() / 2f);
		final SeekVideoManagerActivity player = (SeekVideoManagerActivity) next(SeekVideoManagerActivity.class, list);
		assertTrue(AppHost.runUntil(10000, () -> !player.loadingVideo));
		return player;
	}

	/** The row of the clip list now shown for the file name, or null. */
	static RLTableRow row(MovieListActivity list, String fileName)
	{
		RLTableView table = find(list.getWindow().getDecorView(), RLTableView.class);
		for(int i = 0; i < table.getChildCount(); i++)
			if(table.getChildAt(i) instanceof RLTableRow && ((RLTableRow) table.getChildAt(i)).fileInfo.fileName.equals(fileName))
				return (RLTableRow) table.getChildAt(i);
		return null;
	}

	/** Starts what the app asks for until an activity of the class is running (for result to `from` if given). */
	static Activity next(Class<? extends Activity> cls, Activity from)
	{
		Activity a = null;
		for(long end = System.currentTimeMillis() + 15000; !cls.isInstance(a) && System.currentTimeMillis() < end; ) {
			AppHost.run(100);
			Activity n = from == null ? AppHost.startNext() : AppHost.startNextForResult(from);
			if(n != null)
				a = n;
		}
		assertTrue("expected " + cls.getSimpleName() + ", got " + a, cls.isInstance(a));
		return a;
	}

	/** The first view of the class under root, depth first. */
	static <T> T find(View root, Class<T> cls)
	{
		if(cls.isInstance(root))
			return cls.cast(root);
		if(root instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), cls);
				if(t != null)
					return t;
			}
		return null;
	}

	/** A finger down and up at (x, y) of the view. */
	static void tap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tap(View v)
	{
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** A finger drawn dx to the right across the view. */
	static void swipe(View v, float dx)
	{
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
	}
}
