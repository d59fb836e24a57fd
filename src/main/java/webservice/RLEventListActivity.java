package webservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;

import kic.android.replaylocker.R;
import kic.android.rl.RLConst;

/**
 * Event list for one team, whose number and label arrive as intent extras. It also keeps the
 * shared recent-team list in the preferences file "myteam.data".
 */
public class RLEventListActivity extends RLSampleEventListActivity
{
	/**
	 * Set by setMyInstant and cleared by unsetMyInstant, so it is null whenever no instance has
	 * registered itself.
	 */
	public static RLEventListActivity myInstant;
	private TextView title;
	private String teamNo = "";
	private String teamInfo = "";
	public boolean bMyTeam = false;
	public boolean bMyPurchase = false;
	
	@Override
	protected void	onResultGotoMyLocker() {
		// FINISH_AND_GOTO_MYLOCKER together with offType ST_FLIP is what the caller sees for this
		// exit.
		unknownStop = false;
		offType		= RLConst.ST_FLIP;
		setResult(RLConst.FINISH_AND_GOTO_MYLOCKER);
		finish();
	}
	
	@Override
	public void		backFunction()
	{
		hideSoftKeyboard();
		// With the PIN view hidden, back leaves the screen. Otherwise back only slides the PIN
		// view away and the screen stays.
		if(PinPasswordView.isShown()==false)
			syncBack();
		else {
			Animation a = AnimationUtils.loadAnimation(this,R.anim.animation_out_to_bottom);
			a.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {
					// Glass is shown transparent while the view slides out. At the end it is
					// hidden and its half-black colour is restored for the next use.
					glass.setBackgroundColor(Color.TRANSPARENT);
					glass.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					glass.setBackgroundColor(Color.argb(128,0,0,0));
					glass.setVisibility(View.INVISIBLE);
				}
			});
			PinPasswordView.startAnimation(a);
			PinPasswordView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		// Clears the flag syncBack sets, so back can finish this screen again after returning to
		// it.
		isGo = false;
		super.onResume();
		updatePurcharStatus();
	}

	@Override
	protected void setVersion() {
		versionNum = 1;
	}

	/**
	 * ----------------------------------------------------------------------------------------------------
	 * When a child Activity returns FINISH_ONLINE_EVENT_SKIP, passes it on and closes this Activity.
	 * 
	 */
	@Override
	public	void	onActivityResult		(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// FINISH_ONLINE_EVENT_SKIP is passed up unchanged, so each activity in the chain closes in
		// turn.
		if(resultCode==RLConst.FINISH_ONLINE_EVENT_SKIP) {
			isGo		= false;
			setResult(RLConst.FINISH_ONLINE_EVENT_SKIP);
			unknownStop = false;
			offType		= RLConst.ST_SLIDE_RIGHT;
			finish();
		}
	}

	/**
	 * ----------------------------------------------------------------------------------------------------
	 * OnCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs first, so versionNum is already 1 while super.onCreate runs.
		setVersion();
		{
			// Extras are read before super.onCreate, so the team fields and both flags already
			// hold their values while the base class sets up.
			Bundle bundle = getIntent().getExtras();
			boolean fB = false;
			if(bundle!=null) {
				fB	    = true;
				// A missing key gives null here. addToMyTeam ignores null, so no team is stored.
				teamNo  = bundle.getString("TeamNumber");
				teamInfo= bundle.getString("TeamInfo");
				bMyTeam = bundle.getBoolean("MyTeam");
				bMyPurchase = bundle.getBoolean("MyPurchases");					
			}
			super.onCreate(savedInstanceState);
			bAllowMenu = true;
			title = (TextView)findViewById(R.id.title2);
			// The title and button are set only when extras came. Without them the title keeps its
			// layout text.
			if(fB) {
				title.setText(teamInfo);
				addBtnAddToMyTeam();
			}
		}
	}
	
	/**
	 * Shows the 'Add to My Teams' button for a team's list not opened from My Teams and not My
	 * Purchases. Called once from onCreate when extras are present.
	 */
	protected void	addBtnAddToMyTeam() {
		if(bMyTeam || bMyPurchase)	return;
		View add = findViewById(R.id.add);
		add.setVisibility(View.VISIBLE);
		// The list ends above the button, so no row lies under it.
		findViewById(R.id.scroll).setPadding(0, 0, 0, add.getLayoutParams().height);
	}
	
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Set seTable's bAllowDownload according to the value in RLUser object. 
	 */
	@Override
	protected void getSampleEvents() {
		// Set before the base class loads, so the table knows the download permission while rows
		// are built.
		seTable.bAllowDownload = IsFullAccessUser();
		super.getSampleEvents();
	}
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Show AlertDialog when the event list is empty.
	 */
	@Override
	protected void onListIsEmpty() {
		// Only the purchases list reacts to emptiness. Other lists stay empty with no message.
		if(bMyPurchase) {
			AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(this);
			dlgLoginAlert.setTitle("Purchased Events");
			dlgLoginAlert.setMessage(RLConst.apiUserID + " does not have any purchased events.");
			dlgLoginAlert.setPositiveButton("Back",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						backFunction();
					}
				}
			);
			// Not cancelable, so the only way out is Back, which also leaves the screen.
			dlgLoginAlert.setCancelable(false);
			dlgLoginAlert.create().show();
		}
	}
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Handle 'Add to My Teams' button.
	 * Add the team to this list.
	 * Display 'Add to My Teams' alert dialog. 
	 */
	public void	onAdd				(View v)
	{
		// Disabled first so repeated taps cannot show the dialog again. A second add would only
		// move the team to the front.
		v.setEnabled(false);
		
		// Add to My Teams data file.
		addToMyTeam(this,teamNo,teamInfo);
		
		// Display 'Add to My Teams' alert dialog 
		AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(this);
		dlgLoginAlert.setTitle("Add to My Teams");
		dlgLoginAlert.setMessage("\"" + teamInfo + "\" has been added to \"My Teams\"");
		dlgLoginAlert.setPositiveButton("OK",
			null
		);
		dlgLoginAlert.setCancelable(false);
		dlgLoginAlert.create().show();
	}
	
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Synchronizes syncBack() call.
	 * Set result code and call finish().
	 * 
	 */
	private	synchronized void syncBack() {
		// isGo makes repeated back presses finish only once. It is cleared again in onResume and
		// by FINISH_ONLINE_EVENT_SKIP.
		if(isGo==false) {
			isGo = true;
			setResult(RLConst.FINISH_OK);
			unknownStop = false;
			
			// offType is ST_SLIDE_DOWN_2 when leaving the purchases list and ST_SLIDE_RIGHT
			// otherwise.
			if(bMyPurchase)
				offType		= RLConst.ST_SLIDE_DOWN_2;
			else
				offType		= RLConst.ST_SLIDE_RIGHT;
			finish();
		}
	}

	@Override
	protected	synchronized void syncNext(RLSampleTableView.RLSampleRow row) {
		super.syncNext(row);
	}
	
	@Override
	protected void	unsetMyInstant() {
		myInstant = null;
	}
	@Override
	protected void	setMyInstant() {
		myInstant = this;
	}
	
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Play a row
	 * This loads videos or launches video player.
	 */
	
	@Override
	protected void	playARow() {
		setNoTouch();
		// Playing any event also moves this team to the front of the recent list.
		addToMyTeam(this,teamNo,teamInfo);
		curRLEvent = curRow.event;	
		// The video cache is kept while the same event is replayed. -1 means no event has been
		// chosen yet.
		if(RLConst.eventId==-1 || RLConst.eventId!=curRLEvent.eventId) {
			RLConst.eventId = curRLEvent.eventId;
			clearVideoCache();
		}
		// The overview is loaded on its own thread, off the UI thread.
		new	Thread(new StartSetOverview(curRow)).start();
		
		// Notify the fc-web server that 'this' event has been watched.
		FCWAPIClient.notifyServerAnEventWatched(curRLEvent.eventId);
	}
	
	
	// This is the recent team data file name & data.
	private static final String     PREFS_FILE                              = "myteam.data";
	/**
	 * Entries are stored as "TeamNo_i" and "TeamInfo_i" for i from 0, with the count under "Size".
	 */
	private static final String     TEAM_ARRAY_PREFS                = "TeamNo";
	private static final String     TEAM_INFO_ARARAY_PREFS          = "TeamInfo";
	private static final String     COUNT_ARRAY_PREFS                       = "Size";
	
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Add 'actTeamNo/actTeamInfo' to a team list.
	 * Save the new team list to the file (myteam.data).
	 */
	public	static	void addToMyTeam(Activity act,String actTeamNo,String actTeamInfo) {
		// Null or empty values are ignored, so blank entries never reach the list.
		if(actTeamInfo==null || actTeamNo==null)                return;
		if(actTeamInfo.equals("") || actTeamNo.equals(""))      return;
		final   SharedPreferences get = act.getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
		// Find out if 'teamNo' is already in the 'recent team list'.
		final	int recentTeamIndex = getRecentTeamIndex( get,actTeamNo );
		// Get the recent team list from the file "myteam.data".
		ArrayList<Pair<String,String>> lsRecentTeam = loadRecentTeamFromFile( get );
		if( recentTeamIndex!=-1 ) {
			// We found 'teamNo' in the list.
			// Remove the team from the list.
			lsRecentTeam.remove( recentTeamIndex );
		}
		// Put 'selected team' to the first position.
		lsRecentTeam.add( 0, new Pair<String,String>(actTeamNo,actTeamInfo) );
		// Save the new team list to the file.
		saveRecentTeamToFile( get.edit(), lsRecentTeam );
	}
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Save at most MAX_RECENT_TEAM_COUNT teams and remove the remaining entries.
	 */
	public static void saveRecentTeamToFile(	SharedPreferences.Editor set,
												ArrayList<Pair<String,String>> lsRecentTeam
											)
	{
		// The count is capped at MAX_RECENT_TEAM_COUNT. Example: with a cap of 5 and 6 entries,
		// keys 0..4 are written and the sixth team is dropped.
		final int n = Math.min(lsRecentTeam.size(), RLTeamListActivity.MAX_RECENT_TEAM_COUNT);
		set.putInt(COUNT_ARRAY_PREFS,n);
		// Store the list entries into SharedPreferences.
		int i = 0;
		for(; i < n; ++i)
		{
			final Pair<String,String> recentTeam = lsRecentTeam.get(i);
			set.putString(TEAM_ARRAY_PREFS + '_' + i, recentTeam.first);
			set.putString(TEAM_INFO_ARARAY_PREFS + '_' + i, recentTeam.second);
		}
		// Removes leftover keys from a longer earlier list, up to the cap. Keys past the cap are
		// left alone.
		for( ; i < RLTeamListActivity.MAX_RECENT_TEAM_COUNT; ++i) {
			set.remove(TEAM_ARRAY_PREFS + '_' + i);
			set.remove(TEAM_INFO_ARARAY_PREFS + '_' + i);
		}
		// commit writes synchronously on the calling thread. Its boolean result is not checked.
		set.commit();
	}
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Load the recent team list from SharedPreferences.
	 */
	public static ArrayList<Pair<String,String>> loadRecentTeamFromFile(		SharedPreferences get)
	{
		ArrayList<Pair<String,String>> lsRecentTeam = new ArrayList<Pair<String,String>>();
		// A missing "Size" gives 0 and an empty list. A missing entry is read as "".
		final int n = get.getInt(COUNT_ARRAY_PREFS, 0);
		for(int i = 0; i < n; ++i) {
			final String teamNo            = get.getString(TEAM_ARRAY_PREFS + '_' + i, "");
			final String teamInfo          = get.getString(TEAM_INFO_ARARAY_PREFS + '_' + i, "");
			lsRecentTeam.add(new Pair<String,String>(teamNo,teamInfo));
		}
		return lsRecentTeam;
	}
	/**
	 * ----------------------------------------------------------------------------------------------------
	 * Return the index of 'teamNo' in the stored recent team list, or -1 if not found.
	 */
	public static int getRecentTeamIndex(		SharedPreferences get,
												String teamNo
										)
	{
		int retval = -1;
		final int    n = get.getInt(COUNT_ARRAY_PREFS, 0);
		for(int i = 0; i < n; ++i) {
			final String tmpNo = get.getString(TEAM_ARRAY_PREFS + '_' + i, "");
			// The first match wins. addToMyTeam removes a team before re-adding it, so each number
			// is stored once.
			if(tmpNo.equals(teamNo))
			{
				retval = i;
				break;
			}
		}		
		return retval;
	}
	
	private void	updatePurcharStatus() {
	}
}
