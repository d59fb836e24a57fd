package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** At the game in continuous mode (issue 5): the delayed live feed and recording, the stand-in sending real-time frames of cameras 1-4. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContinuousModeTest
{
	private final Venue venue = new Venue();

	@After
	public void tearDown()
	{
		venue.close();
	}

	/** The live list of a continuous event with its feed panel opened from the button, once camera 1 plays. */
	private MovieListActivity liveFeed() throws Exception
	{
		venue.start("--continuous");
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		venue.server.sendSync();
		assertTrue(AppHost.runUntil(5000, () -> list.delayedLiveFeedVC_v2 != null && list.findViewById(R.id.DelayedLiveFeed).isShown()));
		Venue.tap(list.findViewById(R.id.DelayedLiveFeed));
		assertTrue(list.DelayedLiveFeedView.isShown());
		assertTrue("camera 1 plays", AppHost.runUntil(15000, () -> shows(list, 1)));
		return list;
	}

	/** The camera's screen shows a frame of that camera (the stand-in paints each camera in its own colour). */
	private static boolean shows(MovieListActivity list, int cam)
	{
		Drawable d = ((ImageView) list.DLFImage[cam].getChildAt(0)).getDrawable();
		if(!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
			return false;
		int p = ((BitmapDrawable) d).getBitmap().getPixel(2, 2);
		int[] want = { 0, 0xC82828, 0x28A03C, 0x2850C8, 0xDC961E };
		// the frames vary every channel by the same amount, so the differences between channels tell the camera
		int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
		int wr = want[cam] >> 16, wg = want[cam] >> 8 & 0xff, wb = want[cam] & 0xff;
		return Math.abs((r - g) - (wr - wg)) < 40 && Math.abs((g - b) - (wg - wb)) < 40;
	}

	@Test
	public void theFeedShowsTheFourCamerasAndOneEnlarges() throws Exception
	{
		MovieListActivity list = liveFeed();
		for(int cam = 2; cam <= 4; cam++) {
			int c = cam;
			assertTrue("camera " + cam, AppHost.runUntil(3000, () -> shows(list, c)));
		}
		int gridWidth = list.DLFImage[2].getLayoutParams().width;
		Venue.tap(list.DLFImage[2]);
		assertEquals(View.VISIBLE, list.DLFImage[2].getVisibility());
		assertEquals(View.INVISIBLE, list.DLFImage[1].getVisibility());
		assertEquals(2 * gridWidth, list.DLFImage[2].getLayoutParams().width);
		Venue.tap(list.DLFImage[2]);
		for(int cam = 1; cam <= 4; cam++)
			assertEquals(View.VISIBLE, list.DLFImage[cam].getVisibility());
		assertEquals(gridWidth, list.DLFImage[2].getLayoutParams().width);
	}

	@Test
	public void recordSavesTheMomentAsANewRow() throws Exception
	{
		MovieListActivity list = liveFeed();
		Venue.tap(list.findViewById(R.id.recordButton));
		for(int i = 0; i < 3; i++) {
			AppHost.run(1000);
			Venue.tap(list.findViewById(R.id.recordButton)); // "+Sec"
		}
		assertTrue("a row for the recording", AppHost.runUntil(15000, () -> Venue.rows(list).size() == 1));
		File event = venue.eventDir();
		String base = Venue.rows(list).get(0).fileInfo.fileName.replace(".new", "");
		for(String ext : new String[] { ".new", ".2", ".3", ".4" }) {
			File f = new File(event, base + ext);
			assertTrue(ext, AppHost.runUntil(2000, () -> f.length() > 100000));
		}
		// every camera covers the whole clip
		int frames = frames(new File(event, base + ".new"));
		for(String ext : new String[] { ".2", ".3", ".4" })
			assertTrue(ext, frames(new File(event, base + ext)) >= frames * 9 / 10);
	}

	/** The frames in a recorded file: records of a type byte and a 24-bit length. */
	private static int frames(File f) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
		int n = 0;
		try {
			for(;; n++)
				in.skipBytes(in.readInt() & 0xffffff);
		} catch(EOFException e) {
			return n;
		} finally {
			in.close();
		}
	}

	@Test
	public void recordAllRecordsSegmentsOneAfterAnother() throws Exception
	{
		MovieListActivity list = liveFeed();
		ToggleButton recordAll = (ToggleButton) list.findViewById(R.id.RecordAllSwitch);
		recordAll.performClick();
		assertTrue(recordAll.isChecked());
		// a segment covers 40 s of the stream (RECORD_ALL_SECONDS_PER_FILE)
		assertTrue("the first segment is a row", AppHost.runUntil(55000, () -> Venue.rows(list).size() == 1));
		File next = new File(venue.eventDir(), "temp.dat1");
		assertTrue("the next segment records", AppHost.runUntil(3000, () -> next.length() > 0));
	}
}
