package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kic.android.rl.RLConst;
import kic.android.rl.RLMemoryManager;
import kic.android.rl.RLTableView;
import kic.android.rl.RLVideoData_v2;
import kic.android.rl.RLVideoFile;
import kic.android.rl.RLVideoQueue_v2;
import kic.android.rl.StreamPacketWindow;
import utility.MyLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.VenueServer;

/** At the game (issue 4): the jobs from the start screen against the venue-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveEventTest
{
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Venue with no
	 * server or start screen left over.
	 */
	private final Venue venue = new Venue();

	@After
	public void tearDown()
	{
		// Runs after a failed test too, so the next test does not find the server's ports or the
		// live feed still held.
		venue.close();
	}

	/** Types the PIN and email on the start screen's check-code page and waits for the server's answer. */
	private AlertDialog enterCode(ReplayLockerControllerActivity home, String pin, String email)
	{
		((EditText) home.findViewById(R.id.code)).setText(pin);
		((EditText) home.findViewById(R.id.email)).setText(email);
		home.findViewById(R.id.enterCode).performClick();
		// Both the accepted and the denied titles start with PIN, so one wait serves both tests.
		return Venue.dialog("PIN", 5000);
	}

	@Test
	public void pinAndEmailAreAcceptedAndReceptionOpensForFiveHours() throws Exception
	{
		venue.start("--pin", "123456");
		MovieListActivity list = venue.goToGame();
		// Without a recorded good PIN the list is expected to finish by itself and hand control
		// back to the start screen.
		assertTrue("the list asks for the event PIN", AppHost.runUntil(8000, list::isFinishing));
		// Delivers the list's result to the activity that started the card flip, as recorded by
		// list(), and resumes it.
		venue.returned(list);
		assertEquals(View.VISIBLE, venue.home.findViewById(R.id.slash_CheckCode).getVisibility());
		assertEquals("You must get a scratch ticket and enter a valid PIN", ((TextView) venue.home.findViewById(R.id.enterCodeType)).getText().toString());

		AlertDialog accepted = enterCode(venue.home, "123456", "fan@example.com");
		// The title is matched exactly as the app spells it.
		assertEquals("PIN Accepeted", shadowOf(accepted).getTitle().toString());
		assertEquals("You can now receive live video\nfor 5 hours", shadowOf(accepted).getMessage().toString());
		assertTrue(venue.home.isCurrentlyActive());

		// OK goes live again; this time the sync lets reception run instead of asking
		accepted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK starts another card flip, so list() is needed again to reach the new list.
		list = venue.list();
		venue.server.sendSync();
		AppHost.run(2500);
		// Two and a half seconds after a sync without finishing shows that the stored PIN now lets
		// reception run.
		assertFalse(list.isFinishing());
	}

	@Test
	public void aWrongPinIsRefused() throws Exception
	{
		venue.start("--pin", "123456");
		MovieListActivity list = venue.goToGame();
		assertTrue(AppHost.runUntil(8000, list::isFinishing));
		venue.returned(list);
		// Any PIN other than the one the server was started with.
		AlertDialog denied = enterCode(venue.home, "654321", "fan@example.com");
		assertEquals("PIN Denied", shadowOf(denied).getTitle().toString());
		assertEquals("This PIN has been used already or\nis invalid.", shadowOf(denied).getMessage().toString());
		assertFalse(venue.home.isCurrentlyActive());
	}

	@Test
	public void aFreeEventAsksTheEmailOnly() throws Exception
	{
		venue.start("--free");
		MovieListActivity list = venue.goToGame();
		assertTrue(AppHost.runUntil(8000, list::isFinishing));
		venue.returned(list);
		assertEquals("This is a free event. Please enter your Email.", ((TextView) venue.home.findViewById(R.id.enterCodeType)).getText().toString());
		// The PIN field is hidden, so only the email is filled in.
		assertFalse(venue.home.findViewById(R.id.code).isShown());
		((EditText) venue.home.findViewById(R.id.email)).setText("fan@example.com");
		venue.home.findViewById(R.id.enterCode).performClick();
		AlertDialog free = Venue.dialog("Free Event", 5000);
		assertNotNull(free);
		assertTrue(venue.home.isCurrentlyActive());
	}

	@Test
	public void eachSetBecomesARowWithTheNewReplayAlert() throws Exception
	{
		venue.start();
		// Stores a recent good PIN, so the list does not send the user back to enter one.
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		venue.server.sendSync();
		TextView title = (TextView) list.findViewById(R.id.title2);
		// The title joins the teams and the server's date once the first sync has been handled.
		assertTrue(AppHost.runUntil(5000, () -> title.getText().toString().equals("Eagles @ Tigers  " + venue.server.date)));
		AppHost.run(1500);

		// The first set only goes out after the list has had the sync and some time to run.
		venue.server.sendSet();
		assertTrue("a row for the set", AppHost.runUntil(8000, () -> Venue.rows(list).size() == 1));
		assertTrue("the new-replay alert", AppHost.runUntil(3000, () -> list.findViewById(R.id.NewVideoButtonPack).isShown()));
		assertTrue(((TextView) list.findViewById(R.id.UdpPercentLabel)).getText().toString().contains("%"));
		File event = venue.eventDir();
		// The row's file ends in .new; removing that gives the base name that the other cameras'
		// files share.
		String base = Venue.rows(list).get(0).fileInfo.fileName.replace(".new", "");
		// 15 s leaves room for the 4 s without video that the message names, plus the time to
		// write the file.
		assertTrue("camera 4 is published after 4 s without video", AppHost.runUntil(15000, () -> new File(event, base + ".4").exists()));
		for(String ext : new String[] { ".new", ".2", ".3", ".4" })
			assertTrue(ext, new File(event, base + ext).length() > 0);
		// Camera 1's percent data goes in the event's data subfolder.
		assertTrue(new File(event, "data/" + base + ".1_.percentdata").exists());

		// A second set must add a row, not replace the first one.
		venue.server.sendSet();
		assertTrue("a second row", AppHost.runUntil(8000, () -> Venue.rows(list).size() == 2));
	}

	@Test
	public void tappingARowPlaysItWithItsCameras() throws Exception
	{
		venue.start();
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		venue.server.sendSync();
		AppHost.run(1500);
		venue.server.sendSet();
		assertTrue(AppHost.runUntil(8000, () -> Venue.rows(list).size() == 1));
		File event = venue.eventDir();
		RLTableView.RLTableRow row = Venue.rows(list).get(0);
		String base = row.fileInfo.fileName.replace(".new", "");
		assertTrue("camera 4 is published after 4 s without video", AppHost.runUntil(15000, () -> new File(event, base + ".4").exists()));

		// Taps 10 pixels in from the row's right edge and 10 down from its top.
		Venue.tap(row, row.getWidth() - 10, 10);
		// The player is started for a result, so started() launches it by hand.
		SeekVideoManagerActivity player = (SeekVideoManagerActivity) venue.started(3000);
		assertNotNull(player);
		// file_ is indexed by camera number from 1 to 4; index 0 is not checked.
		assertEquals(new File(event, base + ".1").getPath(), player.file_[1]);
		for(int cam = 2; cam <= 4; cam++)
			assertEquals(new File(event, base + "." + cam).getPath(), player.file_[cam]);
		// A drawable on camera 1's view shows that a frame reached the screen.
		assertTrue("camera 1 shows a frame", AppHost.runUntil(5000, () -> player.playerView[1].getDrawable() != null));
	}

	@Test
	public void anUnknownEventPasswordIsAskedForAndTheRightOneLetsReceptionGoOn() throws Exception
	{
		venue.start("--password", "4321");
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		AppHost.run(800);
		venue.server.sendSync();
		// The server uses a password that the app does not know, so the list finishes and the
		// start screen asks for it.
		assertTrue("the list hands the password request to the start screen", AppHost.runUntil(5000, list::isFinishing));
		venue.returned(list);
		MulticastPINActivity prompt = (MulticastPINActivity) venue.started(3000);
		EditText pin = (EditText) prompt.findViewById(R.id.edtPIN);
		pin.setText("1111");
		// A wrong password keeps the prompt open; the right one below finishes it.
		prompt.onEnter(null);
		assertFalse(prompt.isFinishing());
		pin.setText("4321");
		prompt.onEnter(null);
		assertTrue(prompt.isFinishing());
		venue.returned(prompt);

		// A fresh trip to the list, which should now keep receiving after a sync.
		list = venue.goToGame();
		venue.server.sendSync();
		AppHost.run(1000);
		assertFalse(list.isFinishing());
		venue.server.sendSet();
		// list was reassigned, so the lambda needs this copy that never changes.
		MovieListActivity shown = list;
		assertTrue("reception goes on", AppHost.runUntil(8000, () -> Venue.rows(shown).size() == 1));
	}

	@Test
	public void instructionsOpenWithoutSyncAndCloseWhenSyncArrives() throws Exception
	{
		venue.start();
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		venue.server.sendSync();
		AppHost.run(500);
		// Stops the server's syncs; started() below waits 13 s, which covers the 10 s without sync
		// plus some margin.
		venue.server.syncing = false;
		MyInstructionsActivity ins = (MyInstructionsActivity) venue.started(13000);
		assertNotNull("no sync for 10 s opens the instructions", ins);
		// This path shows bodyMessage2, while the wrong Wi-Fi path in the next test shows
		// bodyMessage1.
		assertTrue(ins.findViewById(R.id.bodyMessage2).isShown());
		venue.server.sendSync();
		assertTrue("sync closes them", AppHost.runUntil(3000, ins::isFinishing));
	}

	@Test
	public void anotherWifiOpensTheInstructionsUntilTheVenuesWifiAndSync() throws Exception
	{
		venue.start();
		venue.pinEntered();
		// A network other than the venue's, set before going to the game.
		venue.wifi("HomeNetwork");
		MovieListActivity list = venue.goToGame();
		MyInstructionsActivity ins = (MyInstructionsActivity) venue.started(3000);
		assertNotNull(ins);
		assertTrue(ins.findViewById(R.id.bodyMessage1).isShown());
		venue.server.sendSync();
		AppHost.run(1000);
		// A sync alone does not close the instructions while the SSID is not the venue's.
		assertFalse("not on the venue's Wi-Fi yet", ins.isFinishing());
		// The same SSID that start() set; with it, the next sync closes the instructions.
		venue.wifi("ReplayLocker-Stadium");
		venue.server.sendSync();
		assertTrue(AppHost.runUntil(3000, ins::isFinishing));
	}

	@Test
	public void anotherProtocolVersionShowsOutOfDateAndStopsReception() throws Exception
	{
		venue.start();
		venue.pinEntered();
		MovieListActivity list = venue.goToGame();
		venue.server.sendSync();
		AppHost.run(1000);
		// Later syncs carry this version, which differs from the server's default.
		venue.server.version = "1.8";
		venue.server.sendSync();
		AlertDialog outOfDate = Venue.dialog("Version Out Of Date", 5000);
		assertNotNull(outOfDate);
		venue.server.sendSet();
		AppHost.run(3000);
		// No row and no .new file: the set sent after the dialog was not received.
		assertEquals(0, Venue.rows(list).size());
		assertEquals(0, venue.eventDir().list((d, n) -> n.endsWith(".new")).length);
	}

	@Test
	public void theUdpLogKeepsEveryLineAndAFileItCannotOpenCrashesNothing() throws Exception
	{
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "UdpDiagnosticLog.txt");
		MyLog log = new MyLog(f.getPath());
		StringBuilder lines = new StringBuilder("opened\n");
		// Lines from write, packWrite and immediateWrite must all reach the file in call order,
		// one per line.
		log.write("opened");
		for(int i = 0; i <= 30; i++) { // the 31st line writes the batch
			log.packWrite("packet " + i);
			lines.append("packet " + i + "\n");
		}
		// After a batch has been written, one more write, one packed line short of a batch, and an
		// immediateWrite; the expected text shows that none of them is lost.
		log.write("again");
		log.packWrite("late");
		log.immediateWrite("stop");
		assertEquals(lines + "again\nlate\nstop\n", new String(Files.readAllBytes(f.toPath())));

		// The path runs through f, which is a regular file, so the log cannot be opened; 31 packed
		// lines still must not throw.
		MyLog nowhere = new MyLog(new File(f, "no-folder/log.txt").getPath());
		for(int i = 0; i <= 30; i++)
			nowhere.packWrite("packet " + i);
	}

	/** A video packet (0x04) as the venue sends it: fragment f of total, with len payload bytes. */
	static byte[] videoPacket(int set, int ts, int f, int total, int len)
	{
		// A 16-byte header before len payload bytes.
		byte[] p = new byte[16 + len];
		p[0] = 0x04;
		// Timestamp at offset 4 and a zero int at 8, both big-endian, the default order of
		// ByteBuffer.
		ByteBuffer.wrap(p).putInt(4, ts).putInt(8, 0);
		// f and total are cast to a byte, so they must stay below 128; 64 is the largest used
		// here.
		p[12] = (byte) f;
		p[13] = (byte) total;
		p[14] = 1;
		p[15] = (byte) set;
		return p;
	}

	@Test
	public void aFrameOfSixtyFourPacketsAndTheNextSetAfterAPauseAreHandedOn()
	{
		// Sets up the memory pool these classes are used with; the finally block releases it even
		// when an assertion fails.
		RLMemoryManager.init2();
		try {
			RLVideoQueue_v2 queue = new RLVideoQueue_v2();
			RLVideoData_v2 frame = new RLVideoData_v2();
			for(int f = 0; f < 64; f++) {
				byte[] p = videoPacket(9, 1000, f, 64, 1450);
				queue.addPacket(p, p.length);
			}
			assertTrue("the frame of 64 packets", queue.popCopy(frame));
			// 64 fragments of 1450 payload bytes give 92800 bytes; the 16-byte headers are not
			// counted.
			assertEquals(64 * 1450, frame.videoFrameLength);
			frame.delete();
			// no video for a while: the spectator flushes the queue (SpectatorController)
			queue.clearBuf();
			queue.reset();
			// A new set, a later timestamp and a single fragment, so this one packet completes a
			// frame.
			byte[] p = videoPacket(10, 9000, 0, 1, 100);
			queue.addPacket(p, p.length);
			assertTrue("the next set's first frame", queue.popCopy(frame));
			frame.delete();
		} finally {
			RLMemoryManager.fin();
		}
	}

	@Test
	public void aFrameReceivedTwiceIsWrittenOnce()
	{
		RLMemoryManager.init2();
		try {
			File event = new File(RuntimeEnvironment.getApplication().getFilesDir(), "twice/event");
			RLVideoFile file = new RLVideoFile();
			file.initWithCameraId((byte) 1, event.getPath() + "/");
			// The same one-fragment frame is added twice.
			for(int i = 0; i < 2; i++) {
				byte[] p = videoPacket(1, 1000, 0, 1, 100);
				RLVideoData_v2 frame = new RLVideoData_v2();
				frame.setUsing(1);
				frame.initWithPacket(p, p.length);
				frame.addPacket(p, p.length);
				file.addVideoFrame(frame);
			}
			assertTrue(file.completeFileWithBaseFilename("1000"));
			// temp1.dat sits next to the event folder; one frame's 100 bytes plus 12 more shows
			// that the second copy was not written.
			assertEquals(12 + 100, new File(event.getParentFile(), "temp1.dat").length());
			// percentReceived stays at 100 even though the frame arrived twice.
			assertEquals(100f, file.percentReceived, 0.1f);
		} finally {
			RLMemoryManager.fin();
		}
	}

	@Test
	public void aBufferGivenBackAfterThePoolIsDestroyedIsDropped()
	{
		RLMemoryManager.init2();
		byte[] held = RLMemoryManager.takeMemory();
		RLMemoryManager.fin();
		RLMemoryManager.destroy(); // waits 3 s for the held buffer, then gives up
		// The buffer comes back after its pool was finished and destroyed.
		RLMemoryManager.givebackMemory(held);
		RLMemoryManager.init2();
		RLMemoryManager.fin();
		// A fresh pool still counts exactly MAX_MEMORY_PACK free buffers, so the late buffer was
		// not added to it.
		assertEquals(RLMemoryManager.MAX_MEMORY_PACK, RLMemoryManager.getFreeSize2());
	}

	@Test
	public void theServerAddressFileMayEndWithANewline() throws Exception
	{
		new File(RLConst.SETTING_FOLDER).mkdirs();
		FileOutputStream ipa = new FileOutputStream(RLConst.SETTING_FOLDER + "IPA.txt");
		ipa.write("127.0.0.1\n".getBytes());
		ipa.close();
		// Clears the cached address so that serverIPAddress takes it from the file, whose trailing
		// newline must be dropped.
		RLConst.targetIPAddr = null;
		assertEquals("127.0.0.1", RLConst.serverIPAddress());
	}

	@Test
	public void thePacketWindowKeepsReorderedPacketsAndSpacesItsDigests() throws Exception
	{
		// Points the app at loopback, where every packet here comes from.
		RLConst.targetIPAddr = "127.0.0.1";
		StreamPacketWindow window = new StreamPacketWindow();
		window.initWithMaxPacketCount(200);
		MulticastSocket in = new MulticastSocket(0);
		// reflector stands in for the server's reflection port; its 50 ms timeout ends the digest
		// count below.
		DatagramSocket out = new DatagramSocket(), reflector = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		in.setSoTimeout(2000);
		reflector.setSoTimeout(50);
		byte[] data = new byte[1500];
		// 11 and 12 arrive after 13-15; each is placed before the ones already waiting
		for(int idx : new int[] { 10, 13, 14, 15, 12, 11 }) {
			// Eight-byte datagrams with 4 in byte 0 and the packet index in byte 3.
			out.send(new DatagramPacket(new byte[] { 4, 0, 0, (byte) idx, 0, 0, 0, 0 }, 8, InetAddress.getLoopbackAddress(), in.getLocalPort()));
			assertEquals(8, window.receiveFrom(in));
			// Packet 10 is taken at once, so 11 is next and 13 to 15 have to wait for it.
			if(idx == 10)
				assertEquals(8, window.nextPacket(data));
		}
		// Once 11 and 12 arrive, all five come out in index order.
		for(int idx = 11; idx <= 15; idx++) {
			assertEquals("packet " + idx, 8, window.nextPacket(data));
			assertEquals(idx, data[3]);
		}

		// the server asks for reflection to its port; an empty digest goes out at most every 300 ms
		int port = reflector.getLocalPort();
		// First byte 0x81, with the reflector's port big-endian in bytes 4 and 5; for example port
		// 50000 becomes 0xC3, 0x50.
		out.send(new DatagramPacket(new byte[] { (byte) 0x81, 0, 0, 0, (byte) (port >> 8), (byte) port, 0, 1 }, 8, InetAddress.getLoopbackAddress(), in.getLocalPort()));
		window.receiveFrom(in);
		assertTrue(window.isReflecting());
		// 15 timeouts 10 ms apart take about 150 ms, less than one 300 ms spacing, so at most one
		// digest may go out.
		for(int i = 0; i < 15; i++) {
			window.receiveTimedOut();
			Thread.sleep(10);
		}
		int digests = 0;
		try {
			// Counts datagrams until none arrives within 50 ms.
			for(;; digests++)
				reflector.receive(new DatagramPacket(data, data.length));
		} catch(SocketTimeoutException e) {
		}
		assertTrue(digests + " digests in 150 ms", digests <= 1);
		in.close();
		out.close();
		reflector.close();
	}

	@Test
	public void withoutSyncEachSyncSocketIsClosedBeforeTheNextOpens() throws Exception
	{
		venue.start();
		venue.pinEntered();
		venue.server.syncing = false;
		venue.goToGame();
		AppHost.run(1500);
		// Counted after 1.5 s, once the first sync socket has had time to open.
		int before = AppHost.openFiles(t -> t.startsWith("socket:"));
		AppHost.run(5000); // the sync receive gives up each second
		int after = AppHost.openFiles(t -> t.startsWith("socket:"));
		// A margin of one allows for a socket that happens to be open at the second count.
		assertTrue(before + " -> " + after, after <= before + 1);
	}
}

/** A test's venue: the venue's Wi-Fi, IPA.txt naming this machine, the stand-in server, and the trips from the start screen to the live list. */
final class Venue
{
	/**
	 * Set by start(); it stays null in tests that never call start, which close() checks for.
	 */
	VenueServer server;
	/**
	 * Launched on the first goToGame and reused on later trips.
	 */
	ReplayLockerControllerActivity home;

	void start(String... options) throws Exception
	{
		// The venue's SSID, which the Wi-Fi test switches away from and back to.
		wifi("ReplayLocker-Stadium");
		new File(RLConst.SETTING_FOLDER).mkdirs();
		FileOutputStream ipa = new FileOutputStream(RLConst.SETTING_FOLDER + "IPA.txt");
		ipa.write("127.0.0.1".getBytes());
		ipa.close();
		// Clears the cached address so the file just written is read again.
		RLConst.targetIPAddr = null;
		// The test's options follow --set-every 0; for example start("--pin", "123456") passes
		// --set-every 0 --pin 123456.
		String[] all = new String[options.length + 2];
		all[0] = "--set-every";
		all[1] = "0";
		System.arraycopy(options, 0, all, 2, options.length);
		server = new VenueServer(all);
		server.start();
		// SpectatorController.stopRunning logs in a loop while it waits; kept logs would fill the heap
		ShadowLog.setCaptureLogsEnabled(false);
	}

	/** Stops the stand-in, the live feed and the spectator, so the next test finds the ports free. */
	void close()
	{
		// Each step is guarded because a test may not have started the server, opened the list or
		// launched the start screen.
		if(server != null)
			server.stop();
		if(MovieListActivity.myInstant != null)
			MovieListActivity.myInstant.unloadDelayedLiveFeedVC();
		if(home != null)
			home.stopSpectator();
	}

	/** The device on the Wi-Fi ssid, with this machine's address. */
	void wifi(String ssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A good event PIN was entered just now (what onEnterClicked stores). */
	void pinEntered()
	{
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("savedata.sav", Context.MODE_PRIVATE);
		// commit writes at once, so the app sees the stored time as soon as it next reads it.
		sp.edit().putLong(ReplayLockerControllerActivity.kNSDateOfLastGoodEventPinEntry, System.currentTimeMillis()).commit();
	}

	File eventDir()
	{
		// For example date D, away team A, home team H and event N give
		// files/Replay_Locker_Data/EVENTS/D/A @ H/N.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Replay_Locker_Data/EVENTS/" + server.date + "/"
				+ server.awayTeam + " @ " + server.homeTeam + "/" + server.eventName);
	}

	/** The instrumentation through which the host pauses and resumes activities. */
	static android.app.Instrumentation host()
	{
		return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	/** From the start screen, "at the game". */
	MovieListActivity goToGame()
	{
		// The start screen is launched only once for each Venue.
		if(home == null)
			home = (ReplayLockerControllerActivity) AppHost.launch();
		home.onAtGame_Yes(null);
		return list();
	}

	/** The card flip the start screen asks for, then the live list, which takes over the flip's reply target
	 * (FLAG_ACTIVITY_FORWARD_RESULT, as Android does); answers the list's replay-mode question with No. */
	MovieListActivity list()
	{
		// The card flip is the activity the start screen asks for; it finishes by itself and
		// starts the list.
		Activity card = started(3000);
		assertTrue(AppHost.runUntil(5000, card::isFinishing));
		// The list is a plain start, so it is taken from the application's log of starts and not
		// from the for-result log.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		MovieListActivity list = (MovieListActivity) AppHost.start(next);
		// The list takes the card's entry, so its result later goes to the activity that started
		// the card.
		replyTo.put(list, replyTo.remove(card));
		AlertDialog mode = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the list is returned.
		AppHost.run(0);
		return list;
	}

	/** who asked for each started activity, and the request */
	private final Map<Activity, Object[]> replyTo = new HashMap<Activity, Object[]>();

	/** Waits until an activity asks for another with startActivityForResult and starts that one, pausing the asker as the host does. */
	Activity started(long ms)
	{
		// Returns null when no request arrives within ms.
		if(!AppHost.runUntil(ms, () -> nextForResult() != null))
			return null;
		// The asker is the activity on display, or home when none is recorded; the request itself
		// is always read from home's shadow.
		Activity from = RLBaseActivity.displayingActivity != null ? RLBaseActivity.displayingActivity : home;
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		// Robolectric logs every start in both lists
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The asker is paused before the child starts, in the order the host uses.
		host().callActivityOnPause(from);
		Activity child = AppHost.start(request.intent);
		replyTo.put(child, new Object[] { from, request });
		return child;
	}

	/** The next start asked for with a request code; plain starts logged in the same list are dropped. */
	private IntentForResult nextForResult()
	{
		IntentForResult next;
		// Negative request codes mark plain starts; taking them off lets the loop reach a real
		// request or null.
		while((next = shadowOf(home).peekNextStartedActivityForResult()) != null && next.requestCode < 0)
			shadowOf(home).getNextStartedActivityForResult();
		return next;
	}

	/** The child finished: its result goes to the activity that asked for it, which then resumes. */
	void returned(Activity child)
	{
		// child must have been recorded by started() or list(); otherwise r is null and the next
		// line throws.
		Object[] r = replyTo.remove(child);
		Activity to = (Activity) r[0];
		// The code and intent are whatever the child set before it finished.
		shadowOf(to).receiveResult(((IntentForResult) r[1]).intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Resumes only after the result is delivered, the order the host uses.
		host().callActivityOnResume(to);
		AppHost.run(0);
	}

	/** The latest dialog once its title starts with title. */
	static AlertDialog dialog(String title, long ms)
	{
		// The outcome of the wait is not used; the assertion below checks again and names the
		// title when it fails.
		AppHost.runUntil(ms, () -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && shadowOf(d).getTitle() != null && shadowOf(d).getTitle().toString().startsWith(title);
		});
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("dialog " + title, d != null && shadowOf(d).getTitle() != null && shadowOf(d).getTitle().toString().startsWith(title));
		return d;
	}

	/** The rows of the activity's list. */
	static List<RLTableView.RLTableRow> rows(Activity a)
	{
		List<RLTableView.RLTableRow> rows = new ArrayList<RLTableView.RLTableRow>();
		collect(a.getWindow().getDecorView(), rows);
		return rows;
	}

	private static void collect(View v, List<RLTableView.RLTableRow> rows)
	{
		// The search stops at a row, so rows nested inside a row are not collected.
		if(v instanceof RLTableView.RLTableRow)
			rows.add((RLTableView.RLTableRow) v);
		else if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), rows);
	}

	/** A finger down and up at x, y of the view. */
	static void tap(View v, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down and up share one downTime; the up's event time is 50 ms later.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs pending work so the tap's effects are visible on return.
		AppHost.run(0);
	}

	static void tap(View v)
	{
		// For example a view 100 by 40 is tapped at 50, 20.
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}
}
