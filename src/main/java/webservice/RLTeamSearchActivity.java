/*
 * Hub screen offering Find Teams and My Teams, which returns to MyLockerActivity on back, on
 * logout or on a locker result. A button press records the choice in gotoType and calls
 * checkOutOfDate. ActionWhenUpToDate then replays that choice with a null view, and only that
 * branch starts RLSearchFilterActivity or RLTeamListActivity. A new intent carrying
 * LOGIN_FAIL_CANCEL sends the screen straight on to the locker. A login error raised while the
 * screen is not displayed is held in bDelayShowLoginError and shown on the next resume.
 */
package webservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import kic.android.replaylocker.MyLockerActivity;
import kic.android.replaylocker.R;
import kic.android.replaylocker.RLBaseActivity;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.rl.RLConst;

import utility.MyUtility;

public class RLTeamSearchActivity extends RLWebBaseActivity { 
	public static final int MAX_RECENT_TEAM = 5;
	public static RLTeamSearchActivity myInstant = null;
	/**
	 * Reset to 0 on every resume; nothing else in this class sets it.
	 */
	public static int fromMainView = 0;

	private ProgressBar circle;
	private ImageView darkglass;
	/**
	 * Set by onResultGotoMyLocker so that the next onPause clears unknownStop as the screen leaves
	 * for the locker.
	 */
	private boolean gotoMyLocker = false;
	/**
	 * Choice to repeat from ActionWhenUpToDate: 1 for Find Teams, 2 for My Teams, 0 for none yet.
	 */
	private int gotoType = 0;
	@Override
	protected void onResultGotoMyLocker() {
		gotoMyLocker = true;
		backFunction();
	}
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
		int resultCode = 0;
		int bNewIntentAnimation = RLConst.ST_NOTHING;
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// getInt gives 0 for a missing key, so the animation stays ST_NOTHING only when there
			// are no extras.
			resultCode = bundle.getInt("ResultCode");
			bNewIntentAnimation = bundle.getInt("NewIntentAnim");
		}
		// LOGIN_FAIL_CANCEL comes from RLTeamListActivity.loginFailBackFunction and sends this
		// screen on to the locker.
		if (resultCode == RLConst.LOGIN_FAIL_CANCEL) {
			// Navigation to the locker starts here, but the screen transition below still runs
			// with the animation taken from the extras.
			backFunction();
		}
		MyUtility.screenTransition(this, bNewIntentAnimation);
	}
	@Override
	public void backFunction() {
			// This always starts MyLockerActivity and never calls finish, so this screen stays in
			// the task behind the locker.
			unknownStop	= false;
			offType = RLConst.ST_SLIDE_DOWN_2;
			Intent intent = new Intent(this, MyLockerActivity.class);
			// An existing locker is reused with SINGLE_TOP, and its animation is set to
			// ST_SLIDE_DOWN_2 first.
			if (MyLockerActivity.myInstant != null) {					
				MyLockerActivity.myInstant.bNewIntentAnimation = RLConst.ST_SLIDE_DOWN_2;
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			}
			startActivity(intent);
	}
	@Override
	protected void unsetMyInstant() {
		myInstant = null;
	}
	@Override
	protected void setMyInstant() {
		myInstant = this;
	}
	@Override
	public void onPause() {
		if( gotoMyLocker ) {
			unknownStop	= false;
			gotoMyLocker = false;
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		fromMainView=0;
		if(bDelayShowLoginError)
			Simple_showLoginError();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.ws_team_search_view);

	    FrameLayout boss = (FrameLayout) findViewById(R.id.scrChooseTeamSearch);
	    // The root frame is forced to the app's width and height and centred, whatever size the
	    // layout file declares.
	    FrameLayout.LayoutParams paramsb = new FrameLayout.LayoutParams(RLConst.appWidth,RLConst.appHeight);
	    paramsb.gravity = Gravity.CENTER;
	    boss.setLayoutParams(paramsb);

		circle = (ProgressBar) findViewById(R.id.loading);
		darkglass = (ImageView) findViewById(R.id.darkglass);

		// Both glass overlays consume every touch, so the views beneath them cannot be pressed
		// while the overlays are visible.
		darkglass.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		base_glass = (ImageView) findViewById(R.id.glass);
		base_glass.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		addAccountLayer();

		/**
		 * View relative alignment
		 */
		circle.bringToFront();
		// Each bringToFront raises a view above its siblings, so a later call ends higher;
		// base_glass is raised last.
		darkglass.bringToFront();
		base_glass.bringToFront();
	}
	public void onBack(View v){
		backFunction();
	}
	@Override
	protected void Simple_showLoginError() {
		// When this screen is not displayed the dialog is deferred: the flag is set here and
		// onResume shows the dialog later.
		if (isDisplay) {
			bDelayShowLoginError = false;

        	// The dialog is built on the activity recorded as displayed, not necessarily on this
        	// one.
        	loginErrorDialog = new AlertDialog.Builder(RLBaseActivity.displayingActivity);
    		loginErrorDialog.setTitle("No Internet Connection");
    		loginErrorDialog.setMessage("Could not connect to the Internet");
    		loginErrorDialog.setPositiveButton("OK", null);
    		loginErrorDialog.setCancelable(true);
    		loginErrorDialog.create().show();
		}
		else {
			bDelayShowLoginError = true;
		}
	}
	@Override
	protected void ActionWhenUpToDate() { switch(gotoType) {
	case 1: onChoose_FindTeams(null); break;
	case 2: onChoose_MyTeams(null); break;
	}}
	@Override
	protected void ActionWhenOuToDate() {}
	public void onChoose_FindTeams(View v){
		gotoType = 1;
		// A null view marks a replay from ActionWhenUpToDate; a real button press only starts the
		// out-of-date check.
		if(v==null) {
			unknownStop	= false;
			Intent intent = new Intent(this, RLSearchFilterActivity.class);
			if ( RLSearchFilterActivity.myInstant != null ) {
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// ST_NOTHING is used only when an existing filter screen is reused.
				offType = RLConst.ST_NOTHING;
			}
			else {
				offType = RLConst.ST_SLIDE_LEFT;
			}		
			Bundle bundle = new Bundle();
			bundle.putBoolean("LOGIN", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		else  {
			checkOutOfDate();
		}
	}
	public void onChoose_MyTeams(View v){
		gotoType = 2;
		if(v==null) {
			unknownStop	= false;

			offType = RLConst.ST_SLIDE_LEFT;
			
			Intent intent = new Intent(this, RLTeamListActivity.class);
			Bundle b = new Bundle();
			// MyTeam makes RLTeamListActivity list the recent teams stored in shared preferences
			// instead of a search result.
			b.putBoolean("MyTeam", true);
			intent.putExtras(b);
			startActivity(intent);
		}
		else {
			checkOutOfDate();
		}
	}
	@Override
	protected void setNoTouch() {
		darkglass.setVisibility(View.VISIBLE);
		circle.setVisibility(View.VISIBLE);
	}
	@Override
	protected void setCanTouch() {
		darkglass.setVisibility(View.INVISIBLE);
		circle.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onLogoutOk() {
		backFunction();
	}
}
