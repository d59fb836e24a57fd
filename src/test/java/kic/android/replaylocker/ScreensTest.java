package kic.android.replaylocker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import kic.android.rl.RLConst;
import kic.android.rl.RLTableView;

import standin.WebApiServer;

import webservice.RLEventListActivity;
import webservice.RLEventSummaryActivity;
import webservice.RLLoginFormActivity;
import webservice.RLSampleEventListActivity;
import webservice.RLSearchTag;
import webservice.RLSearchFilterActivity;
import webservice.RLSetOverviewActivity;
import webservice.RLTeamListActivity;
import webservice.RLTeamSearchActivity;

/** Every activity of the manifest opens (created, started, resumed) with the extras that its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private final List<String> failures = new ArrayList<String>();

	private Activity open(Class<?> cls, Object... extras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for(int i = 0; i < extras.length; i += 2) {
			if(extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return open(intent);
	}

	private Activity open(Intent intent)
	{
		String name = intent.getComponent().getShortClassName();
		try {
			Activity a = AppHost.start(intent);
			if(a.isFinishing() && a.getClass() != CardFlipActivity.class) // the card flip ends itself after its flip
				failures.add(name + ": finished at once");
			return a;
		} catch (Throwable t) {
			StringWriter s = new StringWriter();
			t.printStackTrace(new PrintWriter(s));
			String[] lines = s.toString().split("\n");
			failures.add(name + ": " + String.join("\n", Arrays.copyOf(lines, Math.min(lines.length, 12))));
			return null;
		}
	}

	@Test
	public void everyActivityOpensWithItsCallersExtras() throws Exception
	{
		File event = EventFiles.event("2024-05-01", "Away @ Home", "Final");
		File clip = EventFiles.clip(event, "1000", "1", 5, 64, 48);
		// the web screens talk to the web API stand-in on this machine
		WebApiServer api = new WebApiServer(0, "stubs/standin/WebApiServer.tsv");
		api.start();
		new File(RLConst.SETTING_FOLDER).mkdirs();
		Files.write(Paths.get(RLConst.SETTING_FOLDER, "API.txt"), ("http://127.0.0.1:" + api.port).getBytes());
		ReplayLockerControllerActivity home = (ReplayLockerControllerActivity) AppHost.launch();
		Context c = RuntimeEnvironment.getApplication();

		open(CardFlipActivity.class);
		open(AboutReplayLockerActivity.class);
		// the callers' state: the controller has a spectator for the live list (not started here: no sockets), loads the table of My Highlights
		home.spectator = new SpectatorController(home);
		open(MovieListActivity.class, "OFFLINE_MODE", false);
		RLTableView events = OfflineSpectatorActivity.refreshFolders_test(RLConst.dataPath + "/EVENTS/", new BitmapFactory.Options(), home);
		ReplayLockerControllerActivity.staticTable = events;
		Activity offline = open(OfflineSpectatorActivity.class);
		// the event's row opens its list (OFFLINE_MODE, EVENTS_DIRECTORY) once the list is loaded
		((RLTableView.RLTableRow) events.getChildAt(0)).play();
		Intent[] list = new Intent[1];
		assertTrue(AppHost.runUntil(5000, () -> {
			IntentForResult next = shadowOf(offline).getNextStartedActivityForResult();
			if(next != null && next.intent.getComponent().getClassName().equals(MovieListActivity.class.getName()))
				list[0] = next.intent;
			return list[0] != null;
		}));
		open(list[0]);
		open(MulticastPINActivity.class);
		open(MyInstructionsActivity.class);
		open(MyLockerActivity.class);
		open(RLSampleEventListActivity.class);
		open(RLEventListActivity.class, "SAMPLE_EVENT", false, "FromTeamsList", false, "FromTmpMyLocker", true, "MyPurchases", true,
				"MyTeam", false, "TeamNumber", "", "TeamInfo", "Purchased Events for guest");
		RLEventListActivity.myInstant.curRLEvent = new RLSearchTag.RLEvent(); // the row that the user picked
		open(RLSetOverviewActivity.class, "EventName", "Away @ Home", "EventPass", "");
		open(RLTeamSearchActivity.class);
		open(RLSearchFilterActivity.class, "LOGIN", true);
		open(RLTeamListActivity.class, "MyTeam", true);
		open(RLEventSummaryActivity.class); // never started by the app; reads the team list that is open
		open(RLLoginFormActivity.class);
		open(UserAccountActivity.class);
		open(LoginFormActivity.class);
		// the player and the converter take their job from preferences, as the list and the player leave them
		c.getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit().putBoolean("OFFLINEMODE", true)
				.putString("PLAYINGVIDEO", clip.getPath()).commit();
		open(SeekVideoManagerActivity.class, "OFFLINE_MODE", true, "POPUP_PLAY", false);
		open(CloudSeekVideoManagerActivity.class);
		c.getSharedPreferences("convertor.shr", Context.MODE_PRIVATE).edit().putBoolean("quad", false).putInt("camera", 1)
				.putString("input", clip.getPath()).putString("output", new File(c.getFilesDir(), "out.mp4").getPath())
				.putString("img_output", new File(c.getFilesDir(), "out.jpg").getPath()).commit();
		ConvertToVideoActivity.inputImg = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		open(ConvertToVideoActivity.class);

		api.stop();
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	/** Runs the step; what it throws is a failure of the screen named. */
	private void step(String name, Runnable r)
	{
		try {
			r.run();
			AppHost.run(0);
		} catch (RuntimeException e) {
			failures.add(name + ": " + e);
		}
	}

	@Test
	public void screensGoOnWithoutTheStartScreenOrItsTable() throws Exception
	{
		new Venue().wifi("ReplayLocker-Stadium");
		AppHost.launch();
		ReplayLockerControllerActivity.staticTable = null; // the offline list took it already
		step("second offline list", () -> AppHost.controller(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OfflineSpectatorActivity.class))).pause().stop().destroy());
		Activity locker = open(MyLockerActivity.class);
		ReplayLockerControllerActivity.myInstant = null; // the start screen is destroyed
		step("My Locker resumed", () -> AppHost.controller(locker).pause().resume());
		step("instructions", () -> AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MyInstructionsActivity.class)));
		// the login error's Try Again once the search filter screen is gone, the team search still open
		RLSearchFilterActivity.myInstant = null;
		step("Try Again", () -> {
			AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RLTeamSearchActivity.class));
			RLTeamSearchActivity.myInstant.WebSearch_relogin();
		});
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}
}
