package webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kic.android.replaylocker.AppHost;
import kic.android.replaylocker.CloudSeekVideoManagerActivity;
import kic.android.replaylocker.MyLockerActivity;
import kic.android.replaylocker.R;
import kic.android.rl.RLConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the My Locker jobs against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyLockerTest extends LockerTestBase
{
	@Test
	public void logInWithWrongAndRightPasswordForgotPasswordAndLogOut()
	{
		MyLockerActivity ml = openMyLocker();
		// Clears earlier starts, so that the awaitStart inside logIn picks up only the login form
		// that the My Purchases tap opens.
		forgetStarts(ml);
		tap(ml.findViewById(R.id.MyPurchases));
		Activity login = logIn(ml, "fan@example.com", "wrong");
		AlertDialog failed = awaitDialog("Login Failed");
		assertEquals("Please try again or visit www.video-account.example to reset your password.", message(failed));
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The login form stays open after the failure, so its Forgot Password panel is reached
		// from it.
		forgotPassword(login, "fan@example.com");
		assertTrue(AppHost.runUntil(5000, () -> "Mail Sent.".equals(ShadowToast.getTextOfLatestToast())));

		((EditText) login.findViewById(R.id.edPass)).setText("replay123");
		login.findViewById(R.id.btnLogin).performClick();
		awaitDialog("Welcome fan@example.com").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		// The Welcome answer finishes the form; its result is delivered and My Locker is paused
		// and resumed as Android would do, and only then is the account panel expected to show.
		forgetStarts(ml);
		AppHost.deliverResults();
		AppHost.controller(ml).pause().resume();
		assertTrue(ml.findViewById(R.id.user_account).isShown());
		assertEquals("Account: fan@example.com", ((TextView) ml.findViewById(R.id.userEmail)).getText().toString());

		ml.findViewById(R.id.logout).performClick();
		// Logging out must clear the user header that FCWAPIClient holds as well as hide the
		// account panel.
		assertTrue(AppHost.runUntil(5000, () -> !FCWAPIClient.isUserHeader() && !ml.findViewById(R.id.user_account).isShown()));

		// a password with a letter outside ASCII
		forgetStarts(ml);
		tap(ml.findViewById(R.id.MyPurchases));
		logIn(ml, "gruen@example.com", "Gr\u00fcn-5");
		assertEquals("Welcome gruen@example.com", title(awaitDialog("Welcome")));
	}

	@Test
	public void forgotPasswordForAnUnknownEmailShowsTheServersMessage()
	{
		MyLockerActivity ml = openMyLocker();
		forgetStarts(ml);
		tap(ml.findViewById(R.id.MyPurchases));
		Activity login = awaitStart(ml);
		forgotPassword(login, "nobody@example.com");
		assertTrue(AppHost.runUntil(5000, () -> "No account uses this email address.".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void samplesAskForThePinAndOpenTheSetOverview()
	{
		RLSampleEventListActivity samples = openSamples();
		// Row 1 is the sample that is guarded by a PIN.
		RLSampleTableView.RLSampleRow pinned = (RLSampleTableView.RLSampleRow) table(samples).getChildAt(1);
		assertEquals("Eagles @ Hawks", pinned.eventName.getText().toString());
		pinned.btnPlay.performClick();
		AppHost.run(1000);
		((EditText) samples.findViewById(R.id.edtPass)).setText("1111");
		samples.findViewById(R.id.pinOK).performClick();
		AppHost.run(1500);
		// A wrong PIN keeps the PIN panel showing and opens no dialog.
		assertTrue("a wrong PIN asks again", samples.PinPasswordView.isShown());
		assertNull(dialog());

		((EditText) samples.findViewById(R.id.edtPass)).setText("4321");
		samples.findViewById(R.id.pinOK).performClick();
		AppHost.runUntil(5000, () -> dialog() != null);
		// The right PIN opens the play dialog, whose third item is Entire Game; playRow picks
		// items by this index.
		assertEquals("Entire Game", String.valueOf(shadowOf(dialog()).getItems()[2]));
		dialog().dismiss();
		// a first choice (Highlights Only) does not cap the next one
		RLSetOverviewActivity highlights = playRow(samples, 1, 0);
		assertEquals(1, overviewTable(highlights).getChildCount());
		AppHost.controller(highlights).pause().stop().destroy();
		AppHost.controller(samples).pause().resume();
		RLSetOverviewActivity ov = playRow(samples, 1, 2);
		ViewGroup rows = overviewTable(ov);
		assertEquals(2, rows.getChildCount());
		RLOverviewTable.RLOverviewRow row = (RLOverviewTable.RLOverviewRow) rows.getChildAt(0);
		// The size label follows the locale, so a decimal comma is turned into a point before
		// comparing.
		assertEquals("4 sec  0.05 MB", row.tvSize.getText().toString().replace(',', '.'));
		// The thumbnails of cameras 1 and 2 are written in the background, hence the wait for both
		// files.
		assertTrue(AppHost.runUntil(5000, () -> new File(row.thumbPath[1]).exists() && new File(row.thumbPath[2]).exists()));
	}

	@Test
	public void tappingASetOpensTheCloudPlayerWhichDownloadsCameraOneThenAnother() throws Exception
	{
		RLSetOverviewActivity ov = playRow(openSamples(), 0, 0);
		RLOverviewTable.RLOverviewRow row = (RLOverviewTable.RLOverviewRow) overviewTable(ov).getChildAt(0);
		forgetStarts(ov);
		row.btnPlay.performClick();
		CloudSeekVideoManagerActivity player = (CloudSeekVideoManagerActivity) awaitStart(ov);
		assertTrue("EventFileWatched gets the event file id", api.notices.contains("EventFileWatched/10111"));
		File cam1 = new File(cache(row.eventFiles[1].localUrl));
		File cam2 = new File(cache(row.eventFiles[2].localUrl));
		// Camera 1 downloads by itself and is done when its cached file reaches the size the API
		// gave; camera 2 is not fetched until asked for.
		assertTrue(AppHost.runUntil(10000, () -> cam1.length() == row.eventFiles[1].videoSizeInBytes));
		assertFalse(cam2.exists());
		// downloadButton is private and is read by reflection; index 2 is camera 2's button.
		Field f = CloudSeekVideoManagerActivity.class.getDeclaredField("downloadButton");
		f.setAccessible(true);
		((Button[]) f.get(player))[2].performClick();
		assertTrue(AppHost.runUntil(10000, () -> cam2.length() == row.eventFiles[2].videoSizeInBytes));
		player.backFunction();
		AppHost.controller(player).pause();
		AppHost.deliverResults();
	}

	@Test
	public void aSampleDownloadIconDownloadsTheWholeEvent()
	{
		RLSampleEventListActivity samples = openSamples();
		RLSampleTableView.RLSampleRow row = (RLSampleTableView.RLSampleRow) table(samples).getChildAt(0);
		AppHost.runUntil(5000, () -> row.statImg.isShown());
		row.statImg.performClick();
		AlertDialog done = awaitDialog("Download Complete");
		assertTrue(message(done).contains("My Highlights"));
		File event = new File(RLConst.dataPath + "/EVENTS/2024-05-11/Lions @ Tigers/Sample Volleyball");
		// The event folder gains ten clip files, each named as digits, _000, one digit, then the
		// extension new, 2, 3 or 4.
		assertEquals(10, event.list((d, n) -> n.matches("\\d+_000\\d\\.(new|2|3|4)")).length);
	}

	@Test
	public void myPurchasesListsTheLockerAndAnEventForSaleDoesNotPlay()
	{
		RLEventListActivity purchases = openPurchases();
		RLSampleTableView.RLSampleRow forSale = (RLSampleTableView.RLSampleRow) table(purchases).getChildAt(1);
		// Row 0 is the bought event, priced as Mine, and row 1 is the event for sale.
		assertEquals("Mine", ((RLSampleTableView.RLSampleRow) table(purchases).getChildAt(0)).txtPrice.getText().toString());
		assertEquals("Available Until December 31st, 2030", forSale.txtPrice.getText().toString());
		assertFalse(purchases.findViewById(R.id.add).isShown());
		RLSetOverviewActivity ov = playRow(purchases, 1, 2);
		forgetStarts(ov);
		((RLOverviewTable.RLOverviewRow) overviewTable(ov).getChildAt(0)).btnPlay.performClick();
		AppHost.run(1000);
		// Playing a set of an event that is not bought shows the purchase notice, and nothing is
		// started for result.
		assertTrue(message(dialog()).startsWith("You must visit portal.example to purchase this event."));
		assertNull(AppHost.startNextForResult(ov));
	}

	@Test
	public void myPurchasesWithNoEventsSaysSo()
	{
		MyLockerActivity ml = openMyLocker();
		logInFrom(ml, R.id.MyPurchases, "empty@example.com");
		// The purchase list comes as a plain start, not for result; with no events it shows a
		// dialog naming the account.
		awaitStart(null);
		assertEquals("empty@example.com does not have any purchased events.", message(awaitDialog("Purchased Events")));
	}

	/** My Locker's Sample Events, listed. */
	static RLSampleEventListActivity openSamples()
	{
		MyLockerActivity ml = openMyLocker();
		forgetStarts(ml);
		tap(ml.findViewById(R.id.webSample));
		RLSampleEventListActivity samples = (RLSampleEventListActivity) awaitStart(ml);
		AppHost.runUntil(8000, () -> table(samples).getChildCount() == 2);
		return samples;
	}

	/** The cloud player keeps its downloads under VIDEO_CACHE. */
	static String cache(String localUrl)
	{
		// For example, a localUrl of data/EVENTS/a/b.rlv maps to data/VIDEO_CACHE/a/b.rlv; every
		// occurrence of /EVENTS/ is replaced.
		return localUrl.replace("/EVENTS/", "/VIDEO_CACHE/");
	}

	@Test
	public void aPictureReadFromAFileOrAnAddressLeavesNoHandleOpen() throws Exception
	{
		// A thousand zero bytes are not a picture, so both readers go through their failure path,
		// and the file must still end up closed.
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir().getCanonicalFile(), "thumb.jpg");
		java.nio.file.Files.write(f.toPath(), new byte[1000]);
		utility.MyUtility.loadBitmapFromFile(f.getPath(), new android.graphics.BitmapFactory.Options());
		// The download task gets a file URI, and get() waits for the task to finish before open
		// handles are counted.
		new utility.MyUtility.DownloadImageTask(null).execute(f.toURI().toString()).get();
		assertEquals(0, AppHost.openFiles(f.getPath()::equals));
	}

	@Test
	public void forgotPasswordSendsAPlusSignInTheEmailAsTyped()
	{
		MyLockerActivity ml = openMyLocker();
		forgetStarts(ml);
		tap(ml.findViewById(R.id.MyPurchases));
		forgotPassword(awaitStart(ml), "fan+team@example.com");
		assertTrue(AppHost.runUntil(5000, () -> "Mail Sent.".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aRefusedPurchaseIsReportedWithOrWithoutTheServersMessage()
	{
		RLSetOverviewActivity ov = playRow(openPurchases(), 1, 2);
		((EditText) ov.findViewById(R.id.edtEmail)).setText("fan@example.com");
		((EditText) ov.findViewById(R.id.edtPass)).setText("replay123");
		ov.onBuy(null);
		assertEquals("Purchases are not available here.", message(awaitDialog("ReplayLocker - Purchar Fail")));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		// An empty refusal list leaves the app with no message, so its generic error text is
		// shown.
		api.purchaseRefusal = "[]";
		ov.onBuy(null);
		assertEquals("Unknown Error !!!", message(awaitDialog("ReplayLocker - Purchar Fail")));
		api.purchaseRefusal = "[\"Purchases are not available here.\"]";
	}

	@Test
	public void samplesResumedWhileLoggingInListEachEventOnce()
	{
		MyLockerActivity ml = openMyLocker();
		forgetStarts(ml);
		final RLSampleEventListActivity samples;
		synchronized(api) { // the stand-in answers when the block ends: the login runs on
			tap(ml.findViewById(R.id.webSample));
			samples = (RLSampleEventListActivity) awaitStart(ml);
			AppHost.controller(samples).pause().resume();
		}
		AppHost.runUntil(8000, () -> table(samples).getChildCount() >= 2);
		AppHost.run(1000);
		// After one more second there are still exactly two rows, so the resume did not add the
		// events a second time.
		assertEquals(2, table(samples).getChildCount());
	}

	@Test
	public void aDestroyedOverviewOfAnIncompleteEventStopsPolling()
	{
		// Row 2 of the team's event list is an incomplete event; its overview shows two sets and
		// polls for more.
		RLSetOverviewActivity ov = playRow(TeamSearchTest.openTeamEvents(TeamSearchTest.openTeamSearch()), 2, 2);
		assertEquals(2, overviewTable(ov).getChildCount());
		AppHost.controller(ov).pause().stop().destroy();
		// revealSet makes one more set available, and the destroyed overview must not add it
		// within 8 s.
		api.revealSet(202);
		assertFalse(AppHost.runUntil(8000, () -> overviewTable(ov).getChildCount() > 2));
	}

	/** My Locker's My Purchases of fan@example.com, listed (one event bought, one for sale). */
	static RLEventListActivity openPurchases()
	{
		MyLockerActivity ml = openMyLocker();
		logInFrom(ml, R.id.MyPurchases, "fan@example.com");
		RLEventListActivity purchases = (RLEventListActivity) awaitStart(null);
		AppHost.runUntil(5000, () -> table(purchases).getChildCount() == 2);
		return purchases;
	}

	/**
	 * Set by openCloudPlayer and used by the test that called it.
	 */
	private CloudSeekVideoManagerActivity player;

	/** Opens the cloud player (into `player`) on the first set of the first sample, its camera 1 fetched from `cam1Link` if not null; returns the set's row. */
	RLOverviewTable.RLOverviewRow openCloudPlayer(String cam1Link)
	{
		RLSetOverviewActivity ov = playRow(openSamples(), 0, 0);
		RLOverviewTable.RLOverviewRow row = (RLOverviewTable.RLOverviewRow) overviewTable(ov).getChildAt(0);
		// Pointing camera 1 at another address before play makes the player download it from
		// there.
		if(cam1Link != null)
			row.eventFiles[1].fileLink = cam1Link;
		forgetStarts(ov);
		row.btnPlay.performClick();
		player = (CloudSeekVideoManagerActivity) awaitStart(ov);
		return row;
	}

	@Test
	public void aDroppedDownloadLeavesNoFileAndOffersTheDownloadAgain() throws Exception
	{
		// A loopback server for one connection that promises 100000 bytes, sends 1000 and then
		// resets the connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread drop = new Thread(() -> {
			try(Socket s = server.accept()) {
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
				s.getOutputStream().write(new byte[1000]);
				AppHost.sleep(500);
				s.setSoLinger(true, 0); // the connection is reset half way
			} catch(IOException e) {}
		});
		drop.start();
		RLOverviewTable.RLOverviewRow row = openCloudPlayer("http://127.0.0.1:" + server.getLocalPort() + "/clip.rlv");
		Field f = CloudSeekVideoManagerActivity.class.getDeclaredField("downloadButton");
		f.setAccessible(true);
		Button again = ((Button[]) f.get(player))[1];
		// After the dropped download, camera 1's download button shows again and no partial file
		// is kept in the cache.
		assertTrue(AppHost.runUntil(10000, again::isShown));
		assertFalse(new File(cache(row.eventFiles[1].localUrl)).exists());
		server.close();
		player.backFunction();
		AppHost.controller(player).pause();
	}

	@Test
	public void aDownloadRetriedAfterALoginRunsOnceNotOnEachLaterResume() throws Exception
	{
		RLOverviewTable.RLOverviewRow row = openCloudPlayer(null);
		File cam2 = new File(cache(row.eventFiles[2].localUrl));
		// camera 2's download met a 401, and the login form came back with a new login
		Field action = CloudSeekVideoManagerActivity.class.getDeclaredField("nCurrentAction");
		action.setAccessible(true);
		action.setInt(player, 2);
		player.unknownStop = false;
		player.onActivityResult(0, RLConst.LOGIN_OK_RETURN, null);
		// The retry runs on this resume; once it is done the file is deleted, and a later resume
		// must not fetch it again.
		AppHost.controller(player).pause().resume();
		assertTrue(AppHost.runUntil(10000, () -> cam2.length() == row.eventFiles[2].videoSizeInBytes));
		AppHost.run(500);
		cam2.delete();
		AppHost.controller(player).pause().resume();
		AppHost.run(3000);
		assertFalse("no second download", cam2.exists());
		player.backFunction();
		AppHost.controller(player).pause();
	}
}
