/*
 * Base activity that the app's screens extend, giving them shared lifecycle handling, a
 * touch-blocking overlay, login and download dialogs, and full-application shutdown. The static
 * displayingActivity is set in onResume and cleared in onPause, so dialogs raised from any thread
 * attach to whichever screen is on top, and are deferred through flags (shown again in onResume)
 * or sent as RLMessage messages when none is. The unknownStop flag is set true in onResume and
 * cleared before every in-app navigation, so onPause can tell a departure to another app apart
 * from normal screen changes and then either exit the application or leave a notification to
 * return. Child results flow back through onActivityResult, which either exits everything or
 * passes the go-to-My-Locker result up the activity stack.
 */
package kic.android.replaylocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import kic.android.rl.RLConst;
import kic.android.rl.RLMemoryManager;
import kic.android.rl.RLMessage;

import utility.MyUtility;

import webservice.FCWAPIClient;
import webservice.RLEventListActivity;
import webservice.RLSampleEventListActivity;
import webservice.RLSearchFilterActivity;
import webservice.RLSetOverviewActivity;
import webservice.RLTeamListActivity;
import webservice.RLTeamSearchActivity;

public class RLBaseActivity extends Activity{
	//Constants
	public static final String PROCESS_MAIN 		= "kic.android.replaylocker";
	public static final String PROCESS_SEEKVIDEO 	= "kic.android.rl.video";
	
	//Variables
	protected ImageView base_glass = null;
	/**
	 * True while the screen is shown with no in-app navigation under way; every deliberate finish
	 * or startActivity clears it first, so onPause treats a pause with this still true as the user
	 * leaving the app.
	 */
	public boolean unknownStop = true;
	/**
	 * When false, a pause with unknownStop still true exits the whole application instead of
	 * leaving a running notification.
	 */
	protected boolean doRunInBackground = true;
	protected TextView loadingText;
	/**
	 * Transition type passed to MyUtility.screenTransition in onPause; onResume resets it to
	 * ST_FADE, so a different value lasts for one departure only.
	 */
	public int offType = RLConst.ST_FADE;
	/**
	 * True between onResume and onPause.
	 */
	public boolean isDisplay;
	
	//Help variables
	private EditText edtEmail, edtPassword, edtEmailForgot;
	protected AlertDialog.Builder loginDialog, forgotPassDialog;
	private CheckBox chkQuest;
	private String errorMess;
	
	//class variable
	public static Class<?> breakPauseActivity = null;
	/**
	 * Screen currently between onResume and onPause, or null while none is; alerts and login
	 * errors use it to decide whether to show now or defer.
	 */
	public static RLBaseActivity displayingActivity = null;
	
	//root control variable
	public boolean noHideGlass = false;
	/**
	 * Milliseconds the overlay stays up after each resume unless noHideGlass (a one-shot flag
	 * reset in onPause) keeps it visible.
	 */
	protected int displayTime = 600;
	
	/**
	 * Deferred download alerts, one per variant, set when no activity is displaying and consumed
	 * in onResume.
	 */
	private boolean bDeplayShowGotoMyLockerAlert_True = false;
	private boolean bDeplayShowGotoMyLockerAlert_False = false;
	protected boolean bAllowMenu = false;
	public boolean gotoUserSetting = false;
	protected AlertDialog.Builder loginErrorDialog = null;
	/**
	 * Set when a login error had no displaying activity; onResume shows it then.
	 */
	protected boolean bDelayShowLoginError = false;
	
	// hide/show
	protected void onResultGotoMyLocker(){
		// Passes the go-to-My-Locker result to the parent, which repeats this in its own
		// onActivityResult, so the stack unwinds one screen at a time until an activity handles it
		// differently.
		unknownStop = false;
		offType = RLConst.ST_FLIP;
		setResult(RLConst.FINISH_AND_GOTO_MYLOCKER);
		finish();
	}
	/**
	 * A child that ended with result 0 causes the whole application to exit from here.
	 */
	protected void onFinFromChild(){
		onExitApplication();
	}
	
	/**
	 * Result 0 is the platform's RESULT_CANCELED, which a child also delivers when finished
	 * without setResult; other codes besides FINISH_AND_GOTO_MYLOCKER are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		displayingActivity = this;
		
		// Set before dispatch because this activity is about to be on screen again and the
		// handlers below may raise dialogs against it.
		if (resultCode==0)
			onFinFromChild();
		else if (resultCode==RLConst.FINISH_AND_GOTO_MYLOCKER)
			onResultGotoMyLocker();
	}
	
	// Handle back button.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed even when ignored, so the platform's default back handling never runs
		// here.
		boolean rtVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back does nothing while the overlay is visible, which stops the user leaving during
			// the entry transition.
			if(base_glass == null || !base_glass.isShown())
				backFunction();
			break;
		default:
			rtVal = super.onKeyUp(keyCode, event);
			break;
		}
		return rtVal;
	}
	/**
	 * The menu key is swallowed while the overlay shows; otherwise it falls through to the default
	 * branch.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtVal = true;
		switch (keyCode){
		case KeyEvent.KEYCODE_MENU: // menu button
			if(base_glass != null && base_glass.isShown()) // blocks menu button while the overlay is shown
				break;
		// Reached by fall-through from the menu case when the overlay is hidden or absent.
		default:
			rtVal = super.onKeyDown(keyCode, event);
			break;
		}
		return rtVal;
	}
	
	// lifecycle
	public void backFunction(){
		// FINISH_OK is neither 0 nor FINISH_AND_GOTO_MYLOCKER, so the parent's onActivityResult
		// takes no action on it.
		setResult(RLConst.FINISH_OK);
		unknownStop = false;
		finish();
	}
	@Override
	public void onDestroy(){
		// Hook paired with setMyInstant in onCreate; both are empty here.
		unsetMyInstant();
		super.onDestroy();
	}
	
	/**
	 * Do things on pause: exit the application or keep it running in background
	 */
	@Override
	public void onPause() {
		// Cleared first so anything raised during the rest of the pause is deferred instead of
		// attached to this closing screen.
		isDisplay = false;
		displayingActivity = null;
		
		// Plays the departure transition chosen by offType (fade unless a navigation path changed
		// it).
		MyUtility.screenTransition(this, offType);
		
		super.onPause();
		noHideGlass = false;
		
		// doRunInBackground off and unknownStop on: kill this process
		if(!doRunInBackground && unknownStop) {
			// Reached only when the app is left by the user and background running is off.
			Log.d("replaylocker", "kill " + getClass());
			finish();
			onExitApplication();
		}
		// doRunInBackground on: save the previous activity before switching to another app
		else if(doRunInBackground && unknownStop) {
			// Records the screen that was left so the app can return to it later.
			breakPauseActivity = getClass();
			// The instructions screen is a dialog, so its parent screen is recorded instead.
			if(breakPauseActivity.equals(MyInstructionsActivity.class)) {
				breakPauseActivity = MovieListActivity.class; // just set manually since this is a dialog
				showNotification();
			} else if(breakPauseActivity.equals(ReplayLockerControllerActivity.class) && (!breakPauseActivity.equals(ReplayLockerControllerActivity.class) || ((ReplayLockerControllerActivity)this).nScreenIndex == 0) // from the home screen, fully kill
					&& (!breakPauseActivity.equals(ReplayLockerControllerActivity.class) || !((ReplayLockerControllerActivity)this).bGoLive)) {
				// Reached only for the controller when nScreenIndex is 0 and bGoLive is false; the
				// app exits instead of leaving a notification.
				onExitApplication();
			} else { // from other screens
				showNotification();
			}
			
			// release wake lock if no video is currently playing
			if(!(this instanceof MovieListActivity) || !((MovieListActivity)this).isPlaying()) {
				// Wake lock is kept only when this is a MovieListActivity whose isPlaying()
				// returns true.
				ReplayLockerControllerActivity.releaseWakeLock();
			}

			Log.d("RunBackground", "saveClass: " + breakPauseActivity.toString());
		}
		
		
		// go live mode onPause over everything
		if(this instanceof ReplayLockerControllerActivity && ((ReplayLockerControllerActivity)this).bGoLive) {
			// Applies on every pause in go-live mode, even during in-app navigation, and overrides
			// whatever the block above recorded.
			breakPauseActivity = MovieListActivity.class;
			showNotification();
		}
	}
	
	/**
	 * Re-registers this screen, takes the wake lock, builds the overlay if needed, and replays any
	 * dialogs that were deferred while nothing was displayed.
	 */
	@Override
	public void onResume(){
		displayingActivity = this;
		
		//wake lock acquire
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The wake lock is only taken when the screen is on; the running-check service started by
		// showNotification is stopped at the same time.
		if(pm.isScreenOn()) {
			ReplayLockerControllerActivity.aquireWakeLock();
			stopService(new Intent(this, CheckAppRunningService.class));
		}
		
		super.onResume();
		// Runs after super.onResume, so these values are fresh for this visible period;
		// unknownStop true means the next pause is unexplained until navigation code clears it.
		offType = RLConst.ST_FADE;
		isDisplay = true;
		unknownStop = true;
		
		FrameLayout fl = (FrameLayout)findViewById(android.R.id.content);
		// The overlay is added to the content frame once per activity and reused; its listener
		// consumes every touch, so the screen ignores input while it is visible.
		if(base_glass == null) {
			base_glass = new ImageView(this);
			base_glass.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true; // discard
				}
			});
				
			fl.addView(base_glass);
		}
		
		// display the overlay
		try {
			// noHideGlass keeps the overlay up indefinitely; otherwise it hides after displayTime
			// milliseconds, e.g. 600 ms by default.
			if(noHideGlass)
				base_glass.setVisibility(View.VISIBLE);
			else {
				displayGlassIn(displayTime);
			}
		} catch (NullPointerException e) {
		}
		
		// show messages in pause
		if(bDeplayShowGotoMyLockerAlert_True)
			displayDownloadedAlert(true);
		// Each flag is cleared only when its dialog actually runs, so an alert still pending here
		// fires on this resume.
		if(bDeplayShowGotoMyLockerAlert_False)
			displayDownloadedAlert(false);
		if(bDelayShowLoginError)
			Simple_showLoginError();
	}
	
	// user entertain
	private class DisappearThread implements Runnable {
		/**
		 * Delay in milliseconds; zero or negative means the overlay is never hidden by this
		 * thread.
		 */
		private int length = -1;
		
		public DisappearThread(int length) {
			this.length = length;
		}
		
		/**
		 * Sleeps on a worker thread, then hides the overlay on the UI thread; an interrupt only
		 * shortens the wait.
		 */
		@Override
		public void run() {
			//wait "length" millisecond then disappear
			if(length > 0) {
				try {
					Thread.sleep(length);
				} catch (InterruptedException e) { }
				// View changes must run on the UI thread; the null catch covers an overlay that no
				// longer exists.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							base_glass.setVisibility(View.INVISIBLE);
						} catch (NullPointerException e) { }
					}
				});
			}
		}
	}
	/**
	 * Creates the loadingText view, so it must run before hideLoadingText or showLoadingText,
	 * which would otherwise hit a null field.
	 */
	protected void addLoadingText(){
		FrameLayout fl = (FrameLayout)findViewById(android.R.id.content);
		loadingText = new TextView(RLBaseActivity.this);
		loadingText.setText("Loading . . .");
		loadingText.setTextSize(18);
		loadingText.setTextColor(Color.BLACK);
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fp.gravity = Gravity.CENTER;
		fl.addView(loadingText, fp);
	}
	protected void hideLoadingText(){
		loadingText.setVisibility(View.INVISIBLE);
	}
	protected void showLoadingText(){
		loadingText.setVisibility(View.VISIBLE);
	}
	/**
	 * Empty hooks: setMyInstant runs in onCreate and unsetMyInstant in onDestroy.
	 */
	protected void setMyInstant(){}
	protected void unsetMyInstant(){}
	
	/**
	 * Bounces to the home screen when the app's two processes are in an unexpected state, such as
	 * after one was restarted by itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// False so that the finish below is treated as in-app navigation rather than a departure.
		unknownStop = false;
		
		setMyInstant();
		
		// Main process with the seek process absent and a controller instance present is the
		// normal case; the video process alone, or the main one without a controller instance,
		// counts as restarted.
		boolean existProcessMain = isNamedProcessRunning(PROCESS_MAIN);				//name: "kic.android.replaylocker"
		boolean existProcessSeek = isNamedProcessRunning(PROCESS_SEEKVIDEO);		//name: "kic.android.rl.video"
		
		// just one process opens, go back to home
		if((existProcessSeek && (!existProcessMain))																//Only start "kic.android.rl.video"
		|| (!existProcessSeek && ReplayLockerControllerActivity.myInstant==null)) {								//Start "kic.android.replaylocker"
			// Finishes this screen and starts the controller so the user begins again from home.
			unknownStop = false;
			finish();
			
			// goto home
			Intent intent = new Intent(this, ReplayLockerControllerActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Throws NullPointerException if called before onResume created base_glass.
	 */
	protected void displayGlassIn(int length) throws NullPointerException {
		// display some glass for the user
		base_glass.setVisibility(View.VISIBLE);
		
		// start the timer to turn off the overlay
		DisappearThread dt = new DisappearThread(length);
	    // Each call starts its own timer thread, so overlapping calls each hide the overlay when
	    // they expire.
	    new Thread(dt).start();
	}
	
	// go to My Locker from the displaying activity
	protected void baseGotoMyLocker(){
		// Acts on the visible screen, not necessarily this instance, because it may be called from
		// a dialog raised for another activity.
		RLBaseActivity act = displayingActivity;
		if (act != null){	//double check, prevent from deleted
			boolean isNormal = false;
			
			// These two screens only go back; the controller is handled further down; every other
			// screen finishes with FINISH_AND_GOTO_MYLOCKER, which its parent passes on.
			if (act instanceof RLTeamSearchActivity){
				act.backFunction();
			} else if (act instanceof RLSetOverviewActivity){
				isNormal = true;
			} else if (act instanceof RLEventListActivity){
				isNormal = true;
			} else if (act instanceof RLSampleEventListActivity){
				act.backFunction();
			} else if (act instanceof AboutReplayLockerActivity){
				isNormal = true;
			} else if(!(act instanceof ReplayLockerControllerActivity)) {
				isNormal = true;
			}
			
			//behaviour normal, except RLTeamSearchActivity, RLSampleEventListActivity, ReplayLockerControllerActivity
			if (isNormal){
				// Clears unknownStop so the pause counts as navigation, and uses the flip
				// transition on the way out.
				act.unknownStop = false;
				act.offType = RLConst.ST_FLIP;
				act.setResult(RLConst.FINISH_AND_GOTO_MYLOCKER);
				act.finish();
			}
			
			// auto open my locker force UI
			if(act instanceof ReplayLockerControllerActivity) {
				((ReplayLockerControllerActivity)act).autoOpenMyLocker_forceUI();
			}
			// Resets the controller's autoMyLocker counter after handling, if a controller
			// instance exists.
			if (ReplayLockerControllerActivity.myInstant!=null)
				ReplayLockerControllerActivity.myInstant.autoMyLocker = 0;
		}
	}
	
	/**
	 * Shows the download-finished alert on the visible screen, otherwise defers it: via an
	 * RLMessage message from the two video activities, or via a flag that the next onResume on
	 * this instance reads.
	 */
	public void displayDownloadedAlert( boolean bGotoMyLocker ){
		RLBaseActivity act = displayingActivity;
		
		// if running in foreground, show alert message
		if (act!=null){
			// The dialog must be built on the UI thread of the displaying activity because this
			// may run from a download thread.
			act.runOnUiThread(new GotoMyLockerAlert(bGotoMyLocker));
		}
		// if not running in foreground delay to onResume show
		else{
			// These two activities send the result as a message instead of setting a local flag.
			if(this instanceof SeekVideoManagerActivity || this instanceof ConvertToVideoActivity) {
				// send the info as a message instead
				if(bGotoMyLocker)
					RLMessage.send_mbpsinfo(RLMessage.MSG_WEB_DOWNLOAD_FIN_T, true);
				else
					RLMessage.send_mbpsinfo(RLMessage.MSG_WEB_DOWNLOAD_FIN_F, true);
			}
			else {
				if (bGotoMyLocker)
					bDeplayShowGotoMyLockerAlert_True = true;
				else
					bDeplayShowGotoMyLockerAlert_False = true;
			}
		}
	}
	/**
	 * Builds the alert against displayingActivity at run time; with true it offers a button that
	 * runs baseGotoMyLocker, with false only OK.
	 */
	private class GotoMyLockerAlert implements Runnable{
		private boolean bGotoMyLocker;
		
		public GotoMyLockerAlert( boolean bGML ){
			bGotoMyLocker = bGML;
		}
		
		public void run()
		{
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(displayingActivity);
			dlgAlert.setTitle("Download Complete");
			if (bGotoMyLocker){
				dlgAlert.setMessage("One of your events has finished downloading.\nDownloaded events are stored in \"My Highlights\".");
				dlgAlert.setPositiveButton("Go to My Highlights", new OnGotoMyLockerClick(bGotoMyLocker));
			}else{
				dlgAlert.setMessage("This video set can now be viewed offline.");
				dlgAlert.setPositiveButton("OK", null);
			}
			// Not cancelable, so the user must press a button.
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
			// Clears the matching deferred flag on this outer instance so onResume does not show
			// the same alert again.
			if (bGotoMyLocker)
				bDeplayShowGotoMyLockerAlert_True = false;
			else
				bDeplayShowGotoMyLockerAlert_False = false;
		}
	}

	/**
	 * Click handler for the alert's positive button; it acts only when the alert was built with
	 * true.
	 */
	private class OnGotoMyLockerClick implements android.content.DialogInterface.OnClickListener{
		private boolean bGotoMyLocker;
		
		public OnGotoMyLockerClick( boolean bGML ){
			bGotoMyLocker = bGML;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (bGotoMyLocker)
				baseGotoMyLocker();
		}
	}
	
	// exiting functions
	/**
	 * Exit this application, disconnect all handlers
	 */
	public void onExitApplication(){
		// stop processing searching
		if(RLSampleEventListActivity.myInstant != null) {
			// Search and My Locker screens close first, before the flags and message receivers
			// below are stopped.
			RLSampleEventListActivity.myInstant.finish();
		}
		if(RLSearchFilterActivity.myInstant != null) {
			RLSearchFilterActivity.myInstant.finish();
		}
		if(RLTeamSearchActivity.myInstant != null) {
			RLTeamSearchActivity.myInstant.finish();
		}
		if(MyLockerActivity.myInstant != null) {
			MyLockerActivity.myInstant.finish();
		}
		
		// Static flag FCWAPIClient reads to abandon pending web calls.
		FCWAPIClient.cancelAllOperations = true;
		if(this instanceof SeekVideoManagerActivity) {
			((SeekVideoManagerActivity)this).stopReceiveUdp = true;
			((SeekVideoManagerActivity)this).DoStopPlayingThread = true;
		}
		// A missing controller instance is tolerated by the catch.
		try {
			ReplayLockerControllerActivity.myInstant.stopSpectator();
		} catch (NullPointerException e) { }
		if(MovieListActivity.myInstant != null) {
			MovieListActivity.myInstant.comm.stopReceiveMess();
		}
		if(RLSetOverviewActivity.myInstant != null) {
			RLSetOverviewActivity.myInstant.comm.stopReceiveMess(); // stop receiving message service
		}
		
		// clear the playing video state
		SharedPreferences.Editor sp;
		// Removes the playing-video key from ml_sv.com so a later start does not see a video still
		// playing.
		sp = getSharedPreferences("ml_sv.com",MODE_PRIVATE).edit();
		sp.remove("PLAYINGVIDEO");
		sp.commit();
		
		// reset quad/single help flags
		clearShowedQuadHelp();
		// Puts both help flags back to true in config.sav; the countdown counts are left
		// unchanged.
		clearShowedSingleHelp();
		

		// Global state is torn down before the remaining screens are finished.
		RLMemoryManager.destroy();

		// clear global targetIPAddr
		RLConst.targetIPAddr = null;
		// Deletes the VIDEO_CACHE entry under RLConst.dataPath.
		clearVideoCache();

		// close all activities
		if(MovieListActivity.myInstant!=null)
			MovieListActivity.myInstant.finish();
		// Remaining screens are finished; the controller's static instance is also nulled so
		// onCreate of any later screen sees it missing.
		if(OfflineSpectatorActivity.myInstant!=null)
			OfflineSpectatorActivity.myInstant.finish();
		if(RLEventListActivity.myInstant!=null)
			RLEventListActivity.myInstant.finish();
		if(RLSetOverviewActivity.myInstant!=null)
			RLSetOverviewActivity.myInstant.finish();
		if(RLTeamListActivity.myInstant!=null)
			RLTeamListActivity.myInstant.finish();
		if(ReplayLockerControllerActivity.myInstant!=null) {
			ReplayLockerControllerActivity.myInstant.finish();
			ReplayLockerControllerActivity.myInstant = null;
		}
		
		// exit from another thread
		Thread t = new Thread(new Runnable() {
			// Runs on a new thread: releases the wake lock, finishes this activity, then ends the
			// process with exit code 1.
			public void run() {
				ReplayLockerControllerActivity.releaseWakeLock();
				RLBaseActivity.this.finish();
				System.runFinalization();
				System.exit(1);
			}
		});
		t.start();
	}
	
	// single help preference
	public void setShowedSingleHelp() {
		// Marks single help as shown and lowers its countdown by one; from the default 20 the
		// first call stores 19.
		SharedPreferences.Editor seek = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
		seek.putBoolean("SINGLE_HELP", false);
		seek.putInt("SINGLE_HELP_COUNT", getShowedSingleHelpCount()-1);
		seek.commit();
	}
	public void clearShowedSingleHelp() {
		SharedPreferences.Editor seek = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
		// Only the boolean is reset; the count keeps decreasing across runs.
		seek.putBoolean("SINGLE_HELP", true);
		seek.commit();
	}
	public boolean getShowedSingleHelp() {
		return true;
	}
	public int getShowedSingleHelpCount() {
		SharedPreferences seek = getSharedPreferences("config.sav", MODE_PRIVATE);
		// Returns 20 until setShowedSingleHelp has stored a count.
		return seek.getInt("SINGLE_HELP_COUNT", 20);
	}
	
	// quad help preferences
	public void setShowedQuadHelp() {
		SharedPreferences.Editor seek = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
		seek.putBoolean("QUAD_HELP", false);
		// Same countdown as single help, under the QUAD keys; e.g. 20, then 19 after the first
		// call.
		seek.putInt("QUAD_HELP_COUNT", getShowedQuadHelpCount()-1);
		seek.commit();
	}
	public void clearShowedQuadHelp() {
		SharedPreferences.Editor seek = getSharedPreferences("config.sav", MODE_PRIVATE).edit();
		seek.putBoolean("QUAD_HELP", true);
		seek.commit();
	}
	public boolean getShowedQuadHelp() {
		return true;
	}
	public int getShowedQuadHelpCount() {
		SharedPreferences seek = getSharedPreferences("config.sav", MODE_PRIVATE);
		return seek.getInt("QUAD_HELP_COUNT", 20);
	}
	
	// generic functionality
	protected void clearVideoCache() {
		// Deletes the VIDEO_CACHE entry under RLConst.dataPath through MyUtility.
		MyUtility.deleteFile(RLConst.dataPath+"VIDEO_CACHE");
	}
	
	/**
	 * Starts the running-check service (stopped again in onResume) and posts a notification that
	 * cannot be swiped away; tapping it reopens classObj.
	 */
	protected void showNotification(Class<?> classObj){
		startService(new Intent(this, CheckAppRunningService.class));
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the legacy Notification constructor and setLatestEventInfo, which exist only on
        // older platform levels.
        Notification notification = new Notification(R.drawable.notification_icon, "Running ReplayLocker", System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
        
        Intent intent = new Intent(this, classObj);
        // SINGLE_TOP reuses the activity when it is already on top instead of creating another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        notification.setLatestEventInfo(this, "ReplayLocker", "Running ReplayLocker.", pendingIntent);
        notification.number = 1;
        notificationManager.notify(RLConst.NOTI_APP_RUNNING, notification);
        
        // For the controller, its current screen index is saved under SplashScreen; this requires
        // the controller's static instance to be non-null.
        if(classObj.equals(ReplayLockerControllerActivity.class)){
            int nScreenIndex = ReplayLockerControllerActivity.myInstant.nScreenIndex;
            SharedPreferences savScreen = getSharedPreferences("config.sav", MODE_PRIVATE);
            savScreen.edit().putInt("SplashScreen", nScreenIndex).commit();
        }
	}
	/**
	 * Notifies with this screen's own class as the return target.
	 */
	protected void showNotification(){
		showNotification(this.getClass());
	}
	/**
	 * True only when no screen is displayed and the video process is not showing a video; a
	 * running video process counts only if CurDisplayVideoProcess is set in ml_sv.com.
	 */
	public boolean appIsInBackground(){
		boolean bDisplayingActivityNotNull = displayingActivity!=null;
		boolean bSeekProcessRunning = false;
		if (isNamedProcessRunning(PROCESS_SEEKVIDEO))
		{
			SharedPreferences sp;
			sp = getSharedPreferences("ml_sv.com",MODE_PRIVATE);
			if (sp.getString("CurDisplayVideoProcess",null)!=null)
				bSeekProcessRunning = true;
		}

		// E.g. nothing displayed and no video process gives !(false || false), which is true.
		return !(bDisplayingActivityNotNull || bSeekProcessRunning);
	}
	/**
	 * Scans running processes for an exact name match; a null name gives false without querying.
	 */
	public boolean isNamedProcessRunning(String processName) {
	    boolean rtVal = false;
	    
	    if (processName != null) {
	        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
	        // Stops at the first match.
	        for (ActivityManager.RunningAppProcessInfo process : processes) {
	            if (processName.equals(process.processName)) {
	                rtVal = true;
	                break;
	            }
	        }
	    }
	    return rtVal;
	}
	
	// show account in menu.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, and clear() stops the account item from being
		// added again each time; when bAllowMenu is false the menu is left untouched.
		if(bAllowMenu) {
			// Item id 1234 ties this entry to the handler in onOptionsItemSelected.
			menu.clear();
			if(RLConst.apiGuest)
				menu.add(0, 1234, 0, "Account: Guest User");
			else
				menu.add(0, 1234, 0, "Account: " + RLConst.apiUserID);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opening the account screen counts as navigation, so unknownStop is cleared first.
		if(item.getItemId() == 1234) {
			unknownStop = false;
			startActivity(new Intent(this, UserAccountActivity.class));
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Does nothing when no view has focus.
	 */
	public void hideSoftKeyboard() {
	    InputMethodManager inputMethodManager =
	        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View v = this.getCurrentFocus();
	    // Hides the keyboard through the focused view's window token.
	    if(v != null) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
	}
	
	public void hideSoftKeyboard(View v) {
		if(v != null) {
		    InputMethodManager inputMethodManager =
		        (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
		}
	}
	
	// printDeviceInfo
	private static final String TAG = "ReplayLocker";
    /** 
     * prints raw hardware parameters as reported by the android.os.Build class to logcat. 
     */
   
    public static void printDeviceInfo (Activity act) {
        // Debug logging of build fields and, at the end, the device's ANDROID_ID.
        Log.d(TAG, "Board: " + android.os.Build.BOARD);
        Log.d(TAG, "Bootloader: " + android.os.Build.BOOTLOADER);
        Log.d(TAG, "Brand: " + android.os.Build.BRAND);
        Log.d(TAG, "CPU ABI: " + android.os.Build.CPU_ABI);
        Log.d(TAG, "CPU ABI 2: " + android.os.Build.CPU_ABI2);
        Log.d(TAG, "Device: " + android.os.Build.DEVICE);
        Log.d(TAG, "Display: " + android.os.Build.DISPLAY);
        Log.d(TAG, "FingerPrint: " + android.os.Build.FINGERPRINT);
        Log.d(TAG, "Hardware: " + android.os.Build.HARDWARE);
        Log.d(TAG, "Host: " + android.os.Build.HOST);
        Log.d(TAG, "Id: " + android.os.Build.ID);
        Log.d(TAG, "Menufacture: " + android.os.Build.MANUFACTURER);
        Log.d(TAG, "Model: " + android.os.Build.MODEL);
        Log.d(TAG, "Product: " + android.os.Build.PRODUCT);
        Log.d(TAG, "Serial: " + android.os.Build.SERIAL);
        Log.d(TAG, "Tags: " + android.os.Build.TAGS);
        Log.d(TAG, "Time: " + android.os.Build.TIME);
        Log.d(TAG, "Type: " + android.os.Build.TYPE);
        Log.d(TAG, "Unknown: " + Build.UNKNOWN);
        Log.d(TAG, "User: " + android.os.Build.USER);
        
        // Reads ANDROID_ID from the activity's content resolver.
        Log.d(TAG, "DeviceID: " + Settings.Secure.getString(act.getContentResolver(),
                Settings.Secure.ANDROID_ID)); 
    }
    
    /**
     * Takes a still snapshot of a view as a new ImageView, used to animate a card flip between two
     * screens.
     */
    public static View getFakeImage( Activity act, int viewId ){		    	 	
    	View view = act.findViewById(viewId);
    	
		view.setDrawingCacheEnabled(true);
		view.setDrawingCacheQuality(90);
		// The bitmap is copied before the cache is turned off, because disabling the drawing cache
		// discards the cached bitmap.
		Bitmap bitmapForAnimation = Bitmap.createBitmap(view.getDrawingCache());
		ImageView iv = new ImageView(act);
		iv.setImageBitmap(bitmapForAnimation);
		// Throws if viewId is absent, since findViewById then returns null.
		view.setDrawingCacheEnabled(false);
    	return iv;
    }
    
    /**
     * Requires the controller's static instance, whose view is used both for initBtnBg and as the
     * flip target.
     */
    protected void flipBackToHome(final int type) {
		// Button backgrounds on home are set before the snapshot so the flip shows home's current
		// look.
		ReplayLockerControllerActivity.myInstant.initBtnBg();
		
		CardFlipActivity.nType = type;
		
		// flip image
    	Thread t = new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				    	CardFlipActivity.fromView = getFakeImage(RLBaseActivity.this,R.id.bigboss);
				    	CardFlipActivity.toView = getFakeImage(ReplayLockerControllerActivity.myInstant,R.id.bigboss);
				    	// Switches the transition so onPause hands ST_NOTHING to screenTransition,
				    	// leaving the flip activity to animate.
				    	offType = RLConst.ST_NOTHING;
				    	Intent intent = new Intent(RLBaseActivity.this, CardFlipActivity.class);
				    	CardFlipActivity.bRev = true;
			    		// Snapshots and the reversed flag go to CardFlipActivity through static
			    		// fields before it starts.
			    		startActivityForResult(intent, 0);
			    		
			    		// Finishes right after launching the flip.
			    		RLBaseActivity.this.finish();
					}
				});
			}
		});
    	t.start();
	}
    /**
     * Empty hooks called around the forgot-password request.
     */
    protected void setNoTouch(){
    	
    }
    protected void setCanTouch(){
    	
    }
    /**
     * With auto-login saved in config.sav it goes straight to loginFunc; otherwise it shows a
     * login dialog with password-reset and cancel paths.
     */
    public void doLogin()
	{
		SharedPreferences sp = getSharedPreferences("config.sav", MODE_PRIVATE);

		// apiAutoLogin defaults to false, so the dialog appears until auto-login has been stored.
		if (sp.getBoolean("apiAutoLogin", false)) {
			loginFunc();
		} else {
		
			View loginView = View.inflate(this, R.layout.view_user_login, null);
			edtEmail = ((EditText)loginView.findViewById(R.id.edtUser));
			edtEmail.setText(RLConst.apiUserID);
			// Puts the cursor after the prefilled user ID; this needs RLConst.apiUserID to be
			// non-null.
			edtEmail.setSelection(RLConst.apiUserID.length());
			edtPassword = ((EditText)loginView.findViewById(R.id.edtPass));
			chkQuest = ((CheckBox)loginView.findViewById(R.id.chkQuest));
			// A checked guest box disables both fields, and Login then takes the guest path.
			chkQuest.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					edtEmail.setEnabled(!isChecked);
					edtPassword.setEnabled(!isChecked);
				}
			});
			
			loginDialog = new AlertDialog.Builder(this);
			loginDialog.setView(loginView).setCancelable(false)
					.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							hideSoftKeyboard(edtEmail);
							// The guest path calls questLoginFunc; otherwise the password is SHA-1
							// hashed, saved with the e-mail, and loginFunc runs.
							if(chkQuest.isChecked()){
								questLoginFunc();
							}
							else{
								String pass = edtPassword.getText().toString();
								try {
									pass = FCWAPIClient.SHA1(pass);
								} catch (NoSuchAlgorithmException | UnsupportedEncodingException e1) {
									
								}
								// Credentials are stored before loginFunc so it can read them.
								UserAccountActivity.SaveLoginInfo(RLBaseActivity.this, edtEmail.getText().toString(), pass);
								loginFunc();
							}
							// Clears the builder reference once the dialog has been answered.
							loginDialog = null;
						}
					}).setNeutralButton("Forgot My Password", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Replaces the login dialog with a reset form; Back reopens login
							// through doLogin.
							View forgotPassView = View.inflate(RLBaseActivity.this, R.layout.view_forgot_password, null);
							edtEmailForgot = ((EditText)forgotPassView.findViewById(R.id.edtUser));
							forgotPassDialog = new AlertDialog.Builder(RLBaseActivity.this);
							forgotPassDialog.setMessage("Enter your e-mail address and we will send you\ninstructions on creating a new password:").setView(forgotPassView).setCancelable(false)
								.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										setNoTouch();
										// The reset request runs on a worker thread and the result
										// is shown on the UI thread.
										Thread t = new Thread(new Runnable() {
											@Override
											public void run() {
												int requestInfo = FCWAPIClient.requestNewPassword(edtEmailForgot.getText().toString());
												// Codes other than -1 and -3 keep this default text,
												// e.g. -3 gives the invalid-address message.
												errorMess = "Not implement yet";
												if(requestInfo == -1) {
													errorMess = "No Internet connection.";
												}
												if(requestInfo == -3) {
													errorMess = "Invalid email address.";
												}
												runOnUiThread(new Runnable() {
													@Override
													public void run()
													{
														setCanTouch();
														Toast.makeText(RLBaseActivity.this, errorMess, Toast.LENGTH_LONG).show();
														hideSoftKeyboard(edtEmailForgot);
														// Any outcome of the request also leaves this screen
														// through backFunction.
														backFunction();
														forgotPassDialog = null;
													}
												});
											}
										});
										t.start();
									}}).setNeutralButton("Back", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// replay the previous dialog
											doLogin();
											// Back discards the reset form after doLogin has
											// opened a fresh login dialog.
											forgotPassDialog = null;
										}}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												hideSoftKeyboard(edtEmailForgot);
												backFunction();
												dialog.cancel();
												// Cancelling shows the overlay again and leaves it
												// up, since no timer is started here.
												base_glass.setVisibility(View.VISIBLE);
												forgotPassDialog = null;
											}})
											.show();
							// The login dialog builder is dropped once the reset form is open.
							loginDialog = null;
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							hideSoftKeyboard(edtEmail);
							// Cancel leaves the screen and covers it with the overlay, so it can
							// take no more input.
							backFunction();
							dialog.cancel();
							base_glass.setVisibility(View.VISIBLE);
							loginDialog = null;
						}
					}).show();
				
		}
	}
    /**
     * Empty hooks that doLogin and the login-error dialogs call for normal and guest login.
     */
    protected void loginFunc()
    {

    }
    protected void questLoginFunc(){
    	
    }
    /**
     * Cancel action of the no-connection dialog; it defaults to backFunction.
     */
    public void loginFailBackFunction(){
    	backFunction();
    }
    /**
     * Shows the no-connection dialog on the visible screen, or sets bDelayShowLoginError so the
     * next onResume of this instance shows it.
     */
    protected void Simple_showLoginError(){
		if (displayingActivity!=null)
			displayingActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Cleared once the dialog is actually built, so onResume does not repeat it.
					bDelayShowLoginError = false;
					loginErrorDialog = new AlertDialog.Builder( displayingActivity );
			    	loginErrorDialog.setTitle("No Internet Connection");
			    	loginErrorDialog.setMessage ("Could not connect to the Internet");
					loginErrorDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel backs out through the loginFailBackFunction hook.
							loginFailBackFunction();
							loginErrorDialog = null;
						}
					});
					
					loginErrorDialog.setNeutralButton("Try Again", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Try Again restarts login, which may show the form again or
							// auto-login.
							doLogin();
							loginErrorDialog = null;
						}
					});
					loginErrorDialog.setCancelable(false);
					loginErrorDialog.create().show();
				}
			});
		else
			bDelayShowLoginError = true;
	}
	// WEBSAMPLE
    protected void WebSample_showLoginError(){
    	// With no screen displayed, the failure is sent as an RLMessage message instead of a
    	// dialog.
    	if(displayingActivity != null) {
    		displayingActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(displayingActivity);
					dlgLoginAlert.setTitle("Login Error");
					dlgLoginAlert.setMessage("Couldn't login. Try again?");
					dlgLoginAlert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel only backs out when the displayed screen is the sample event
							// list.
							if(displayingActivity instanceof RLSampleEventListActivity) {
								backFunction();
							}
						}
					});
					
					dlgLoginAlert.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retries directly on the live sample list; without one, a relogin
							// message is sent.
							if(RLSampleEventListActivity.myInstant != null) {
								RLSampleEventListActivity.myInstant.doLogin();
							} else {
								RLMessage.send_toML(RLMessage.MSG_SAMPLE_RELOGIN);
							}
						}
					});
					dlgLoginAlert.setCancelable(false);
					dlgLoginAlert.create().show();
				}
			});
    	} else {
    		RLMessage.send_mbpsinfo(RLMessage.MSG_SAMPLE_LOGINFAIL, true);
    	}
    }
    /**
     * Reruns doLogin on the sample list's UI thread when one exists, else does nothing.
     */
    protected void WebSample_relogin(){
    	if(RLSampleEventListActivity.myInstant != null) {
			RLSampleEventListActivity.myInstant.runOnUiThread(new Runnable() {
				public void run() {
					RLSampleEventListActivity.myInstant.doLogin();
				}
			});
		}
    }
	// WEBSEARCH
    protected void WebSearch_showLoginError(){
    	// Same flow as the sample variant, but for the search screens and their messages.
    	if(displayingActivity != null) {
    		displayingActivity.runOnUiThread(new Runnable() {
				public void run() {
					// A null inside the dialog build is caught, so no dialog appears in that case.
					try {
						AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(displayingActivity);
						dlgLoginAlert.setTitle("Login Error");
						dlgLoginAlert.setMessage("Couldn't login. Try again?");
						dlgLoginAlert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel only backs out when the displayed screen is the team
								// search.
								if(displayingActivity instanceof RLTeamSearchActivity) {
									backFunction();
								}
							}
						});
						
						dlgLoginAlert.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retry calls loginFunc on the search filter if one exists, else
								// sends a relogin message.
								if(RLSearchFilterActivity.myInstant != null) {
									RLSearchFilterActivity.myInstant.loginFunc();
								} else {
									RLMessage.send_toML(RLMessage.MSG_SEARCH_RELOGIN);
								}
							}
						});
						dlgLoginAlert.setCancelable(false);
						dlgLoginAlert.create().show();
					} catch(NullPointerException e) {}
				}
			});
    	} else {
    		// Sends the search login failure as an RLMessage message instead.
    		RLMessage.send_mbpsinfo(RLMessage.MSG_SEARCH_LOGINFAIL, true);
    	}
    }
    /**
     * Runs loginFunc on the search filter's UI thread when one exists, else does nothing.
     */
    protected void WebSearch_relogin(){
    	if(RLSearchFilterActivity.myInstant != null) {
			RLSearchFilterActivity.myInstant.runOnUiThread(new Runnable() {
				public void run() {
					RLSearchFilterActivity.myInstant.loginFunc();
				}
			});
		}
    }
	/**
	 * Returns free space in the app's file directory in whole megabytes, warning when it is low.
	 */
	public float checkFullMemomry(){
		//check SD card size in MB
		StatFs stat = new StatFs(MyUtility.getAppFileDirectory(RLBaseActivity.this).getPath());
		// The long division rounds down before the float conversion, e.g. 4096-byte blocks × 2560
		// free blocks = 10,485,760 bytes gives 10 MB.
		float fBytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks()/(1024*1024);

		// The LOW_MEMORY check comes first, so a value under it shows only the modal alert; values
		// from there up to WARN_LOW_MEMORY get only a toast.
		if (fBytesAvailable<RLConst.LOW_MEMORY){				//display error alert
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
    		dlgAlert.setMessage(String.format("SDCard is almost full.\nAvailable size: %.0f MB.", fBytesAvailable));
    		dlgAlert.setTitle("ReplayLocker - WARNING");
    		dlgAlert.setPositiveButton("OK", null);
    		dlgAlert.setCancelable(true);
    		dlgAlert.create().show();
		}
		else if (fBytesAvailable<RLConst.WARN_LOW_MEMORY)		//display warning
			Toast.makeText(this, String.format("Available SDcard size: %.0f MB.", fBytesAvailable), Toast.LENGTH_LONG).show();
		
		// Returns the value even after warning, so callers can decide whether to go on.
		return fBytesAvailable;
	}
	
	// init setting
	protected void saveInstaneReplayMode( boolean b ){
		// Stored under REPLAYMODE in the ml_sv.com preferences that the load method below reads.
		SharedPreferences sp;
        sp = getSharedPreferences("ml_sv.com", MODE_PRIVATE);
        SharedPreferences.Editor edit;
        
        edit = sp.edit();
        edit.putBoolean("REPLAYMODE", b);
        edit.commit();
	}
	/**
	 * Returns false until saveInstaneReplayMode has stored a value.
	 */
	protected boolean loadInstaneReplayMode(){
		SharedPreferences sp;
        sp = getSharedPreferences("ml_sv.com", MODE_PRIVATE);
        return sp.getBoolean("REPLAYMODE", false);
	}

}
