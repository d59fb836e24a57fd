package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

import kic.android.rl.RLMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The player of a clip on the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest
{
	static boolean isPng(String path) throws Exception
	{
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(path);
		in.read(head);
		in.close();
		return head[1] == 'P' && head[2] == 'N' && head[3] == 'G';
	}

	/** A finger drawn from (x0, y0) to (x1, y1) of the view in 100 ms. */
	static void drag(View v, float x0, float y0, float x1, float y1)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void playsSeeksReversesChangesViewsSetsThumbnailsAndLoopsToTheNextClip() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "1000", "fave", 100, 64, 48);
		EventFiles.clip(event, "1000", "2", 100, 64, 48);
		EventFiles.clip(event, "2000", "1", 10, 64, 48);
		OfflineSpectatorActivity events = EventFiles.openMyHighlights();
		MovieListActivity list = EventFiles.openEvent(events, event);
		String listThumb = EventFiles.row(list, "1000.fave").fileInfo.thumbPath[0];
		SeekVideoManagerActivity player = EventFiles.openClip(list, "1000.fave");

		// quad view with the clip's two cameras
		assertEquals(-1, player.fullScreenIndex);
		assertTrue(player.btnScreen[2].isEnabled());
		assertFalse(player.btnScreen[3].isEnabled());
		assertEquals("12:30:00 PM", player.timeLbl.getText().toString());

		// play, then pause
		player.btnPlay.performClick();
		assertTrue(AppHost.runUntil(3000, () -> player.seekSlider.getProgress() > 100000));
		player.btnPlay.performClick();
		AppHost.run(200);
		int paused = player.seekSlider.getProgress();
		AppHost.run(300);
		assertEquals(paused, player.seekSlider.getProgress());

		// the time bar seeks: half way is 2 s into the clip
		drag(player.seekSlider, player.seekSlider.getWidth() / 2f, 5, player.seekSlider.getWidth() / 2f, 5);
		AppHost.run(100);
		assertEquals(EventFiles.FIRST_MS + 1980, player.CurrentTime, 150);
		assertEquals("12:30:01 PM", player.timeLbl.getText().toString());

		// reverse plays back towards the start
		player.findViewById(R.id.DirectionButton).performClick();
		int before = player.seekSlider.getProgress();
		player.btnPlay.performClick();
		assertTrue(AppHost.runUntil(3000, () -> player.seekSlider.getProgress() < before - 100000));
		player.btnPlay.performClick();

		// the speed slider takes its value when the finger lifts; near the middle it is normal speed
		SeekBar speed = (SeekBar) player.findViewById(R.id.SpeedSlilder);
		drag(speed, speed.getWidth() / 2f, speed.getHeight() * 0.45f, speed.getWidth() / 2f, speed.getHeight() * 0.45f);
		assertEquals(500, speed.getProgress());
		drag(speed, speed.getWidth() / 2f, speed.getHeight() * 0.05f, speed.getWidth() / 2f, speed.getHeight() * 0.05f);
		assertTrue(speed.getProgress() > 900);

		// a tap on a camera shows it full screen, a swipe moves to its neighbour, a tap goes back to quad
		EventFiles.tap(player.playerView[1]);
		AppHost.run(300);
		assertEquals(1, player.fullScreenIndex);
		drag(player.playerView[0], 500, 100, 200, 110);
		AppHost.run(300);
		assertEquals(2, player.fullScreenIndex);
		EventFiles.tap(player.playerView[0]);
		AppHost.run(300);
		assertEquals(-1, player.fullScreenIndex);

		// Set Thumbnail for the event (and the video): written where the lists read them, a .fave clip under its .1 name
		player.onCapture(player.findViewById(R.id.capture));
		AppHost.run(500);
		assertTrue(player.onContextItemSelected(new RoboMenuItem(R.id.menu_event)));
		assertTrue(isPng(listThumb));
		assertTrue(isPng(event.getPath() + "/thumbs/EventThumbImage.rlp"));
		assertTrue(player.getSharedPreferences("thumb_change.com", Context.MODE_PRIVATE).getBoolean("EVENT_THUMB_CHANGE", false));

		// loop plays on (at top speed) into the next clip
		player.btnContinuousPlayback.performClick();
		assertTrue(AppHost.runUntil(8000, () -> player.file_[1].endsWith("2000.1")));
		assertTrue(AppHost.runUntil(3000, () -> player.IsPlaying));
		AppHost.controller(player).pause();

		// back in My Highlights the event thumbnail change is taken in
		AppHost.controller(events).pause().resume();
		assertFalse(events.getSharedPreferences("thumb_change.com", Context.MODE_PRIVATE).getBoolean("EVENT_THUMB_CHANGE", true));
	}

	@Test
	public void theRecordPanelFollowsTheShowAndHideMessages() throws Exception
	{
		// the player of an earlier test still listens until a connection comes and goes
		try {
			new Socket("127.0.0.1", RLMessage.MBPS_PORT).close();
			AppHost.sleep(200);
		} catch(IOException e) {}
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		EventFiles.clip(event, "1000", "1", 10, 64, 48);
		SeekVideoManagerActivity player = EventFiles.openClip(EventFiles.openEvent(EventFiles.openMyHighlights(), event), "1000.1");
		View record = player.findViewById(R.id.recordPack);
		for(String mess : new String[] { "2021", "2022", "2021" }) {
			int want = mess.equals("2021") ? View.VISIBLE : View.INVISIBLE;
			assertTrue(mess, AppHost.runUntil(5000, () -> {
				RLMessage.send_mbpsinfo(mess);
				AppHost.run(300);
				return record.getVisibility() == want;
			}));
		}
		AppHost.controller(player).pause();
	}
}
