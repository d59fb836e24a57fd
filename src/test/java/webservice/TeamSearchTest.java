/*
 * Drives the team search screens end to end under Robolectric, from My Locker's logged-in search
 * through the filter wheels, team and event lists, set overviews, the player and the account
 * screen. The static helpers chain the navigation: openTeamSearch logs in, openFilters and search
 * open the filter and result screens, and openTeamEvents picks the first team. Each helper waits
 * on AppHost.runUntil for its table to fill before it returns. Tests check the shown text, saved
 * preferences, files under RLConst.dataPath and what the api object records. Each action that
 * opens a screen sits between forgetStarts and awaitStart.
 */
package webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Supplier;

import kankan.wheel.widget.WheelView;
import kic.android.replaylocker.AppHost;
import kic.android.replaylocker.CloudSeekVideoManagerActivity;
import kic.android.replaylocker.MyLockerActivity;
import kic.android.replaylocker.R;
import kic.android.replaylocker.UserAccountActivity;
import kic.android.rl.RLConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: team search, team lists, set downloads and live events against the web API stand-in; issues 15 and 16: Add to My Teams, the Account menu item. */
@RunWith(RobolectricTestRunner.class)
public class TeamSearchTest extends LockerTestBase
{
	@Test
	public void findTeamsFiltersSearchesAndKeepsTheFilters()
	{
		RLTeamSearchActivity ts = openTeamSearch();
		RLSearchFilterActivity sf = openFilters(ts);
		// Each entry is a row's wheel size without "--All--". Row 2 takes entry 1 and every other
		// row takes entry 0, which the asserts below show is "--All--".
		int[] listSizes = { 2, 2, 2, 2, 3, 2 };
		for(int i = 0; i < 6; i++)
			choose(sf, i, i == 2 ? 1 : 0, listSizes[i]);
		assertEquals("Volleyball", info(sf, 2));
		assertEquals("--All--", info(sf, 0));
		RLTeamListActivity teams = search(sf);
		AppHost.runUntil(5000, () -> table(teams).getChildCount() == 1);
		assertEquals("Central Lions Girls Varsity Volleyball", ((RLSearchTableView.RLSearchTableRow) table(teams).getChildAt(0)).title.getText().toString());

		// Entry 3 of 3 on row 4 is the last one, "Freshman" per the later assert; with Volleyball
		// it matches no team, so Search opens a dialog instead of a list.
		choose(sf, 4, 3, 3);
		sf.findViewById(R.id.Search).performClick();
		assertEquals("No events found with this criteria.\nPlease try again.", message(awaitDialog("No Results")));

		// A new filter screen instance still shows the earlier picks, so the filters outlive the
		// screen; Clear then resets all six rows.
		RLSearchFilterActivity again = (RLSearchFilterActivity) AppHost.start(new Intent(ts, RLSearchFilterActivity.class));
		assertEquals("Volleyball", info(again, 2));
		assertEquals("Freshman", info(again, 4));
		again.findViewById(R.id.Clear).performClick();
		for(int i = 0; i < 6; i++)
			assertEquals("--All--", info(again, i));
	}

	@Test
	public void aTeamListsItsEventsAndPlayingOneAddsItToMyTeams()
	{
		RLTeamSearchActivity ts = openTeamSearch();
		RLEventListActivity events = openTeamEvents(ts);
		assertEquals("Central Lions Girls Varsity Volleyball", ((TextView) events.findViewById(R.id.title2)).getText().toString());
		assertEquals(3, table(events).getChildCount());
		RLSetOverviewActivity ov = playRow(events, 1, 2);
		assertEquals(3, overviewTable(ov).getChildCount());
		// Once an event of the team has been played, Add to My Teams is hidden and the team
		// already appears under My Teams.
		assertFalse(ov.findViewById(R.id.add).isShown());
		RLTeamListActivity recent = openMyTeams(ts);
		assertEquals("Central Lions Girls Varsity Volleyball", ((RLSearchTableView.RLSearchTableRow) table(recent).getChildAt(0)).title.getText().toString());
	}

	@Test
	public void addToMyTeamsListsTheSearchedTeamWithNoEventPlayed()
	{
		RLTeamSearchActivity ts = openTeamSearch();
		View add = openTeamEvents(ts).findViewById(R.id.add);
		assertTrue(add.isShown());
		add.performClick();
		assertEquals("\"Central Lions Girls Varsity Volleyball\" has been added to \"My Teams\"", message(awaitDialog("Add to My Teams")));
		// After a successful add the button stays visible but disabled.
		assertFalse(add.isEnabled());
		RLTeamListActivity mine = openMyTeams(ts);
		forgetStarts(mine);
		table(mine).getChildAt(0).performClick();
		RLEventListActivity events = (RLEventListActivity) awaitStart(mine);
		assertEquals("Central Lions Girls Varsity Volleyball", ((TextView) events.findViewById(R.id.title2)).getText().toString());
		// Opened from My Teams, the event list hides the add button.
		assertFalse(events.findViewById(R.id.add).isShown());
	}

	@Test
	public void theAccountMenuItemOpensTheAccountScreenWhichSavesTheLogin() throws Exception
	{
		RLSearchFilterActivity sf = openFilters(openTeamSearch());
		Menu menu = new RoboMenu(sf);
		sf.onPrepareOptionsMenu(menu);
		// Item 1234 is the Account item; its title carries the logged-in user ID.
		assertEquals("Account: fan@example.com", menu.findItem(1234).getTitle().toString());
		forgetStarts(sf);
		sf.onOptionsItemSelected(menu.findItem(1234));
		AppHost.controller(sf).pause();
		NotificationManager nm = (NotificationManager) sf.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size()); // not taken for leaving the app
		UserAccountActivity account = (UserAccountActivity) awaitStart(null);
		EditText user = (EditText) account.findViewById(R.id.edtUser), pass = (EditText) account.findViewById(R.id.edtPass);
		assertEquals("fan@example.com", user.getText().toString());
		SharedPreferences cfg = account.getSharedPreferences("config.sav", 0);
		Supplier<String> saved = () -> cfg.getString("apiUserID", "") + " " + cfg.getString("apiPass", "");
		String login = saved.get();
		// The password field is left as the screen opened it, so Save is refused: a toast, and
		// neither RLConst nor config.sav changes.
		user.setText("coach@example.com");
		account.findViewById(R.id.btnSave).performClick();
		assertEquals("Please fill the userID and password.", ShadowToast.getTextOfLatestToast());
		assertEquals("fan@example.com", RLConst.apiUserID);
		assertEquals(login, saved.get());
		pass.setText("new pass");
		account.findViewById(R.id.btnSave).performClick();
		assertEquals("Save user setting ok.", ShadowToast.getTextOfLatestToast());
		// Expected stored password: the SHA-1 of the typed text as 40 lowercase hex digits. Signum
		// 1 keeps the BigInteger positive, and %040x restores any leading zeros.
		String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("new pass".getBytes("UTF-8"))));
		assertEquals("coach@example.com " + sha1, RLConst.apiUserID + " " + RLConst.apiPassword);
		assertEquals("coach@example.com " + sha1, saved.get());
		((CheckBox) account.findViewById(R.id.autoLogin)).setChecked(false);
		// Unchecking writes the preference at once, without Save; the default true makes the
		// assert fail if the key was never written.
		assertFalse(cfg.getBoolean("apiAutoLogin", true));
		account.findViewById(R.id.Cancel).performClick();
		// Cancel finishes only the account screen; the filter screen below resumes and stays open.
		assertTrue(account.isFinishing());
		AppHost.controller(sf).resume();
		assertFalse(sf.isFinishing());
	}

	@Test
	public void aSetDownloadIconDownloadsItsCamerasAndTellsTheServer()
	{
		RLSetOverviewActivity ov = playRow(openTeamEvents(openTeamSearch()), 1, 2);
		RLOverviewTable.RLOverviewRow newest = (RLOverviewTable.RLOverviewRow) overviewTable(ov).getChildAt(0);
		// The row's download icon is tapped only once it is shown.
		AppHost.runUntil(5000, () -> newest.statImg.isShown());
		newest.statImg.performClick();
		assertEquals("This video set can now be viewed offline.", message(awaitDialog("Download Complete")));
		File event = new File(RLConst.dataPath + "/EVENTS/2024-09-07/Lions @ Bears/Varsity Volleyball");
		// Four files of set 0003 are expected, one for each suffix new, 2, 3 and 4.
		assertEquals(4, event.list((d, n) -> n.matches("\\d+_0003\\.(new|2|3|4)")).length);
		assertTrue(AppHost.runUntil(3000, () -> api.notices.contains("EventSetDownload/2013")));
	}

	@Test
	public void anIncompleteEventGainsTheSetsTheServerAddsAndTheLoopPlaysOnIntoThem()
	{
		RLSetOverviewActivity ov = playRow(openTeamEvents(openTeamSearch()), 2, 2);
		assertEquals(2, overviewTable(ov).getChildCount());
		forgetStarts(ov);
		((RLOverviewTable.RLOverviewRow) overviewTable(ov).getChildAt(0)).btnPlay.performClick();
		Activity player = awaitStart(ov);
		SharedPreferences sp = player.getSharedPreferences("ml_sv.com", 0);
		// CLOUD_local_1 ending in _0002.new shows that the player has loaded the newest of the two
		// sets.
		assertTrue(AppHost.runUntil(10000, () -> sp.getString("CLOUD_local_1", "").endsWith("_0002.new")));
		AppHost.run(1000);
		player.findViewById(R.id.autoChainPlay).performClick();
		// Chain play is switched on before set 202 appears, so the player can carry on into it
		// once the overview grows to three rows.
		api.revealSet(202);
		assertTrue(AppHost.runUntil(12000, () -> overviewTable(ov).getChildCount() == 3));
		assertTrue(AppHost.runUntil(15000, () -> sp.getString("PLAYINGVIDEO", "").endsWith("_0003.new")));
		((CloudSeekVideoManagerActivity) player).backFunction();
		// Teardown order: player back, then pause, then overview back, then deliver the pending
		// results.
		AppHost.controller(player).pause();
		ov.backFunction();
		AppHost.deliverResults();
	}

	/** My Locker's Search Teams, logged in. */
	static RLTeamSearchActivity openTeamSearch()
	{
		MyLockerActivity ml = openMyLocker();
		// Logging in from the searchSample control is what opens the team search screen.
		logInFrom(ml, R.id.searchSample, "fan@example.com");
		return (RLTeamSearchActivity) awaitStart(null);
	}

	static RLSearchFilterActivity openFilters(RLTeamSearchActivity ts)
	{
		forgetStarts(ts);
		// The handler is called directly, with the bigboss view as its argument.
		ts.onChoose_FindTeams(ts.findViewById(R.id.bigboss));
		return (RLSearchFilterActivity) awaitStart(null);
	}

	/** Taps filter row `row`, checks its wheel has `size` entries after "--All--", picks entry `item`, Done. */
	static void choose(RLSearchFilterActivity sf, int row, int item, int size)
	{
		table(sf).getChildAt(row).performClick();
		// The wheel is read only after its panel is shown, because the tap opens it
		// asynchronously.
		assertTrue(AppHost.runUntil(5000, () -> sf.findViewById(R.id.wheelPack).isShown()));
		WheelView wheel = (WheelView) sf.findViewById(R.id.wheel);
		// The displayed values are the size entries plus "--All--".
		assertEquals(size + 1, wheel.getDisplayedValues().length);
		// The picked index counts "--All--" as 0, so item 1 is the first real entry.
		wheel.setCurrentItem(item, false);
		sf.findViewById(R.id.Done).performClick();
	}

	static String info(RLSearchFilterActivity sf, int row)
	{
		return ((RLSearchTableView.RLSearchTableRow) table(sf).getChildAt(row)).info.getText().toString();
	}

	static RLTeamListActivity search(RLSearchFilterActivity sf)
	{
		forgetStarts(sf);
		sf.findViewById(R.id.Search).performClick();
		return (RLTeamListActivity) awaitStart(null);
	}

	/** Team search's My Teams, its one team listed. */
	static RLTeamListActivity openMyTeams(RLTeamSearchActivity ts)
	{
		forgetStarts(ts);
		ts.onChoose_MyTeams(ts.findViewById(R.id.bigboss));
		RLTeamListActivity mine = (RLTeamListActivity) awaitStart(null);
		// The wait result is not asserted; callers read row 0 themselves.
		AppHost.runUntil(3000, () -> table(mine).getChildCount() == 1);
		return mine;
	}

	/** Searches with the filters as they are (all teams) and opens the first team's events. */
	static RLEventListActivity openTeamEvents(RLTeamSearchActivity ts)
	{
		RLTeamListActivity teams = search(openFilters(ts));
		// An unfiltered search lists two teams; row 0 is the one the other tests name "Central
		// Lions Girls Varsity Volleyball".
		AppHost.runUntil(5000, () -> table(teams).getChildCount() == 2);
		forgetStarts(teams);
		table(teams).getChildAt(0).performClick();
		RLEventListActivity events = (RLEventListActivity) awaitStart(teams);
		AppHost.runUntil(5000, () -> table(events).getChildCount() == 3);
		return events;
	}

	@Test
	public void screensOpenedWithoutTheScreenTheyReadShowNothingAndGoBack()
	{
		Activity home = AppHost.launch();
		// Started with no extras, the team list shows no rows even after 2500, and back still
		// finishes it.
		RLTeamListActivity teams = (RLTeamListActivity) AppHost.start(new Intent(home, RLTeamListActivity.class));
		AppHost.run(2500);
		assertEquals(0, table(teams).getChildCount());
		teams.backFunction();
		assertTrue(teams.isFinishing());
		RLSetOverviewActivity ov = (RLSetOverviewActivity) AppHost.start(new Intent(home, RLSetOverviewActivity.class)
				.putExtra("EventName", "Away @ Home").putExtra("EventPass", "")); // as the event list opens it
		assertEquals(0, overviewTable(ov).getChildCount());
		ov.backFunction();
		assertTrue(ov.isFinishing());
	}

	@Test
	public void purchasedTeamsThatTheServerRefusesSayItCantConnectAndBackWorks()
	{
		Activity home = AppHost.launch();
		// MyPurchases makes the list ask for purchased teams, which the api refuses; the Error
		// dialog's positive button must dismiss it before back can finish the screen.
		Intent intent = new Intent(home, RLTeamListActivity.class).putExtra("MyPurchases", true);
		RLTeamListActivity teams = (RLTeamListActivity) AppHost.start(intent);
		assertEquals("Can't connect to server.", message(awaitDialog("Error")));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(2000);
		teams.backFunction();
		assertTrue(teams.isFinishing());
	}
}
