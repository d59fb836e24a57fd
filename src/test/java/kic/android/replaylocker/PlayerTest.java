package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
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
	public void oneVideoManagerOpensClipAfterClipAndWhatAClipCutShortHolds() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		File big = EventFiles.clip(event, "1000", "1", 5, 64, 48);
		File small = EventFiles.clip(event, "2000", "1", 3, 32, 24);
		utility.VideoManager vm = new utility.VideoManager();
		assertTrue(vm.openVideoFile(big.getPath()));
		assertNotNull(vm.getFirstFrame(true));
		assertEquals(64, vm.widthJpegImage);

		// the next clip, without initOpt: its own frames only
		assertTrue(vm.openVideoFile(small.getPath()));
		assertNotNull(vm.getLastFrame(true));
		assertEquals(32, vm.widthJpegImage);

		// a clip whose last frame header was cut short fails to open, yet the frames read stay shown
		java.io.RandomAccessFile cut = new java.io.RandomAccessFile(big, "rw");
		cut.setLength(cut.length() + 2);
		cut.close();
		vm = new utility.VideoManager();
		assertFalse(vm.openVideoFile(big.getPath()));
		assertNotNull(vm.getFirstFrame(true));
	}

	/** Drops the connections RLMessage keeps open, so that its next messages connect anew. */
	static void dropMessageConnections() throws Exception
	{
		for(String f : new String[] { "send_mbpsinfo_sock", "send_toML_sock" }) {
			Field sock = RLMessage.class.getDeclaredField(f);
			sock.setAccessible(true);
			sock.set(null, null);
		}
	}

	@Test
	public void speedInfoKeepsToThePlayersConnectionAfterAMovieListMessage() throws Exception
	{
		ServerSocket player = new ServerSocket(0), movieList = new ServerSocket(0);
		int mbpsPort = RLMessage.MBPS_PORT, moviePort = RLMessage.MOVIELIST_PORT;
		RLMessage.MBPS_PORT = player.getLocalPort();
		RLMessage.MOVIELIST_PORT = movieList.getLocalPort();
		try {
			dropMessageConnections();
			RLMessage.send_mbpsinfo(2016);
			Socket speed = player.accept();
			RLMessage.send_toML(2031);
			Socket movies = movieList.accept();
			RLMessage.send_mbpsinfo(2017);
			speed.setSoTimeout(2000);
			movies.setSoTimeout(2000);
			BufferedReader speedLines = new BufferedReader(new InputStreamReader(speed.getInputStream()));
			assertEquals("2016", speedLines.readLine());
			assertEquals("2017", speedLines.readLine());
			assertEquals("2031", new BufferedReader(new InputStreamReader(movies.getInputStream())).readLine());
		} finally {
			RLMessage.MBPS_PORT = mbpsPort;
			RLMessage.MOVIELIST_PORT = moviePort;
			dropMessageConnections();
			player.close();
			movieList.close();
		}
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
