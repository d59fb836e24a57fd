package webservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kic.android.replaylocker.AppHost;
import kic.android.replaylocker.CloudSeekVideoManagerActivity;
import kic.android.replaylocker.MyLockerActivity;
import kic.android.replaylocker.R;
import kic.android.rl.RLConst;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebApiServer;

/** The web API stand-in on loopback, the API.txt setting that points the app at it, and the steps the My Locker tests share. */
public abstract class LockerTestBase
{
	static WebApiServer api;

	@BeforeClass
	public static void startApi() throws IOException
	{
		api = new WebApiServer(0, "stubs/standin/WebApiServer.tsv");
		api.start();
	}

	@AfterClass
	public static void stopApi()
	{
		api.stop();
	}

	@Before
	public void pointAppAtApi() throws IOException
	{
		new File(RLConst.SETTING_FOLDER).mkdirs();
		FileWriter w = new FileWriter(RLConst.SETTING_FOLDER + "API.txt");
		w.write("http://127.0.0.1:" + api.port + "\n");
		w.close();
		// the app's statics outlive a test
		FCWAPIClient.clearUserHeader();
		FCWAPIClient.clearDefaultHeader();
		FCWAPIClient.nWebVersion = -1;
		RLConst.apiGuest = true;
		RLConst.eventId = -1;
		MyLockerActivity.myInstant = null;
		RLSampleEventListActivity.myInstant = null;
		RLEventListActivity.myInstant = null;
		RLSetOverviewActivity.myInstant = null;
		RLTeamSearchActivity.myInstant = null;
		RLSearchFilterActivity.myInstant = null;
		RLTeamListActivity.myInstant = null;
		CloudSeekVideoManagerActivity.myInstant = null;
		api.notices.clear();
	}

	/** A finger down and up on the view (the app's buttons act on touches). */
	static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d)
	{
		return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
	}

	static String message(AlertDialog d)
	{
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits for a dialog whose title starts with the text. */
	static AlertDialog awaitDialog(String titleStart)
	{
		AppHost.runUntil(10000, () -> dialog() != null && dialog().isShowing() && title(dialog()).startsWith(titleStart));
		return dialog();
	}

	/** Forgets what was asked to start so far, so that the next wait sees only what comes next. */
	static void forgetStarts(Activity any)
	{
		while(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		while(shadowOf(any).getNextStartedActivityForResult() != null);
	}

	/** Waits for the app to start an activity (with startActivityForResult from `from` if not null) and starts it. */
	static Activity awaitStart(Activity from)
	{
		for(int i = 0; i < 150; i++) {
			Activity a = from == null ? AppHost.startNext() : AppHost.startNextForResult(from);
			if(a != null)
				return a;
			AppHost.run(100);
		}
		return null;
	}

	/** The start screen's My Locker. */
	static MyLockerActivity openMyLocker()
	{
		Activity home = AppHost.launch();
		forgetStarts(home);
		tap(home.findViewById(R.id.webOnlineMode));
		return (MyLockerActivity) awaitStart(null);
	}

	/** Fills in the login form that `from` opened and logs in; returns the form (finishing on success). */
	static Activity logIn(Activity from, String email, String password)
	{
		Activity login = awaitStart(from);
		((EditText) login.findViewById(R.id.edEmail)).setText(email);
		((EditText) login.findViewById(R.id.edPass)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** On the login form: Forgot Password, the email typed into its panel, Submit. */
	static void forgotPassword(Activity login, String email)
	{
		login.findViewById(R.id.btnForgotPass).performClick();
		View forget = login.findViewById(R.id.btnSubmit);
		while(forget.getId() != R.id.bigboss)
			forget = (View) forget.getParent();
		((EditText) forget.findViewById(R.id.edEmail)).setText(email);
		forget.findViewById(R.id.btnSubmit).performClick();
	}

	/** Logs in from My Locker (button `button`, the form's Welcome answered), then resumes My Locker as Android does. */
	static void logInFrom(MyLockerActivity ml, int button, String email)
	{
		forgetStarts(ml);
		tap(ml.findViewById(button));
		logIn(ml, email, "replay123");
		awaitDialog("Welcome").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(100);
		forgetStarts(ml);
		AppHost.deliverResults();
		AppHost.controller(ml).pause().resume();
		AppHost.run(200);
	}

	/** The rows of a list screen's table. */
	static ViewGroup table(Activity a)
	{
		return (ViewGroup) ((ScrollView) a.findViewById(R.id.scroll)).getChildAt(0);
	}

	/** The rows of a set overview (its table sits in a scroll view made in code). */
	static ViewGroup overviewTable(RLSetOverviewActivity ov)
	{
		return ov.seTable;
	}

	/** Plays the list's row `row` (as "Entire Game" etc.: item of the play dialog) and waits for its set overview. */
	static RLSetOverviewActivity playRow(RLSampleEventListActivity list, int row, int item)
	{
		forgetStarts(list);
		((RLSampleTableView.RLSampleRow) table(list).getChildAt(row)).btnPlay.performClick();
		AppHost.runUntil(5000, () -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getItems() != null);
		shadowOf(dialog()).clickOnItem(item);
		RLSetOverviewActivity ov = (RLSetOverviewActivity) awaitStart(list);
		AppHost.run(2500);
		return ov;
	}
}
