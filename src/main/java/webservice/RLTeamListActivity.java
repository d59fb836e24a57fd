package webservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import kic.android.replaylocker.R;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.rl.RLConst;

/**
 * RLTeamListActivity
 * Lists the recent teams, the purchased teams or the teams found by a search.
 * Shows at most 5 teams for recent teams and purchases.
 */
public class RLTeamListActivity extends RLWebBaseActivity {
	
	
	/**
	 * Caps the rows read from the recent-team preferences. It is also the divisor when fitting
	 * those rows to the screen height. Purchases use their own literal cap of 5.
	 */
	public static int MAX_RECENT_TEAM_COUNT = 5;
	public static RLTeamListActivity myInstant = null;
	
	
	private ProgressBar circle;
	private ImageView darkglass;
	
	/** RLWebTableView is data type of teamListView */
	private RLWebTableView teamListView = null;
	/** jsonList...Data fetched from web service */
	public RLJSONArray  jsonListEvent = null;
	private RLJSONArray jsonListTeamData = null;
	public RLJSONObject jsonTeamData = null;
	/** Show the recent teams stored in the shared preferences */
	private boolean	 bMyTeam = false;;
	/** Configuration is done with shared preference. nSize is row count*/
	private int nSize;
	

	/** Blocks the back button while the list is being filled. */
	private boolean blockBackFuction = false;
	/**
	 * True while a ThreadGetJSON runs. OnTeamClick ignores clicks while it is set. The worker
	 * thread sets and clears it, not the UI thread.
	 */
	private boolean enterThreadRunning = false;
	@Override
	protected void unsetMyInstant() {
		myInstant = null;
	}
	@Override
	protected void setMyInstant() {
		myInstant = this;
	}
	
	
	/**
	 * Only used when bMyTeam is false, because onCreate checks bMyTeam first.
	 */
	private boolean bMyPurchases = false;
	
	/**
	 * FINISH_ONLINE_EVENT_SKIP from the event list returns to the team search screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The switch is on resultCode, not requestCode, so FINISH_ONLINE_EVENT_SKIP from any
	    // started activity returns to the search screen.
	    switch (resultCode) {
		    case RLConst.FINISH_ONLINE_EVENT_SKIP: {
		    	unknownStop	= false;
		    	Bundle bundle = new Bundle();
				Intent intent;
				intent = new Intent(this, RLTeamSearchActivity.class);


				// An existing search screen is reused with SINGLE_TOP, and its onNewIntent reads
				// NewIntentAnim. The second putExtras below adds ResultCode to the same extras.
				if ( RLTeamSearchActivity.myInstant != null ) {
					bundle.putInt("NewIntentAnim", RLConst.ST_SLIDE_RIGHT);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					offType = RLConst.ST_SLIDE_RIGHT;
				}
				bundle.putInt("ResultCode", RLConst.FINISH_ONLINE_EVENT_SKIP);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			    break; }
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_team_list_view);
		/**
		 * Get values from before activity's intent.extras
		 */
		Bundle b = getIntent().getExtras();
		if(b!=null) {
			bMyTeam = b.getBoolean("MyTeam");
			bMyPurchases = b.getBoolean("MyPurchases");
		}
		
		TextView myTeamsTitle = (TextView)findViewById(R.id.title2);
		if(bMyTeam) {
			myTeamsTitle.setText("Recent Teams");
		}
		else if(bMyPurchases) {
			myTeamsTitle.setText("My Purchases");
		}
		
		bAllowMenu = true;

		
		// Prevent clicking at views of background when processing
		circle = (ProgressBar) findViewById(R.id.loading);
		darkglass = (ImageView) findViewById(R.id.darkglass);
		darkglass.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// Add RLWebTableView at ScrollView
		teamListView = new RLWebTableView(this);
		teamListView.bTitleOnly = true;
		if(RLConst.isTablet) {
			teamListView.nRowHeight = (int)(60*RLConst.screenDensity);
			teamListView.nTextSize = 25;
		}
		else
			teamListView.nTextSize = 20;
		ScrollView sv = (ScrollView) findViewById(R.id.scroll);
		sv.addView(teamListView);
		
		/**
		 * Fill the list from the shared preferences, the web service or the search result
		 */
		Message m = new Message();
		// -1 means nothing is loaded: no message is sent and back stays unblocked.
		m.what = -1;
		if(bMyTeam) {
			SharedPreferences teamprefs = getSharedPreferences("myteam.data",MODE_PRIVATE);
			nSize = teamprefs.getInt("Size", 0);

			// With no stored teams, a dialog that cannot be cancelled offers only Back. Back is
			// not blocked here because m.what stays -1.
			if(nSize==0)  {
				AlertDialog.Builder dlgLoginAlert = new AlertDialog.Builder(this);
				dlgLoginAlert.setTitle("ReplayLocker");
				dlgLoginAlert.setMessage("You currently Have No Teams.\nClick the Find Teams button to find a Team.");
				dlgLoginAlert.setPositiveButton("Back", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						backFunction();
					}
				});
				dlgLoginAlert.setCancelable(false);
				dlgLoginAlert.create().show();
			}
			else {
				m.what = 0;
			}
		}
		else if(bMyPurchases) {
			// The purchases request runs off the UI thread. A failed request shows the cannot-connect
			// message; message 3 then fills the list (empty after a failure) and re-enables back.
			Thread getPurchases = new Thread(new Runnable() {
				@Override public void run() {
					jsonListTeamData = FCWAPIClient.getPath_RLJSONArray_try("https://www.teamvideo-api.example/api/Teams", "");
					if (jsonListTeamData == null)
						showCantConnectToServer();
					MyUpdateUIHandler.sendEmptyMessage(3);	// show the purchased teams
				}
			});
			getPurchases.start();
			// 100 matches no handler case. It only makes the loading block below run, and message
			// 3 from the thread does the filling.
			m.what = 100;
		}
		else 
			m.what = 1;
		if(m.what != -1)
			{
			addLoadingText();
			// Back stays blocked until message 2 arrives, 1500 ms after a list is filled.
			blockBackFuction = true;
			MyUpdateUIHandler.sendMessageDelayed(m, 500);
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
	public void onBack(View v){
		backFunction();
	}
	@Override
	public void loginFailBackFunction() {
		unknownStop	= false;
    	Bundle bundle = new Bundle();
		Intent intent;
		intent = new Intent(this, RLTeamSearchActivity.class);


		if ( RLTeamSearchActivity.myInstant != null ) {
			bundle.putInt("NewIntentAnim", RLConst.ST_SLIDE_RIGHT);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			offType = RLConst.ST_SLIDE_RIGHT;
		}
		bundle.putInt("ResultCode", RLConst.LOGIN_FAIL_CANCEL);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@Override
	public void backFunction() {
		if(!blockBackFuction) {
			offType = RLConst.ST_SLIDE_RIGHT;
			super.backFunction();
		}
	}
	/**
	 * 0 fills recent teams from preferences, 1 fills search results, 3 fills purchases, and 2
	 * re-enables back.
	 */
	private Handler MyUpdateUIHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			RLJSONObject data = null;
			switch(msg.what) {
			case 0:{
				// Fit the recent teams to the screen height
				int rowheight = Math.max(
						(RLConst.deviceScreenHeight - (int)(60 * RLConst.screenDensity)) / MAX_RECENT_TEAM_COUNT,
						(int) (40 * RLConst.screenDensity));
				// Must be set before AddRow, which copies nRowHeight into each row's layout
				// params.
				teamListView.nRowHeight = rowheight;
				
				String teamNo, teamInfo;
				int i, num;
				SharedPreferences teamprefs = getSharedPreferences("myteam.data",MODE_PRIVATE);
				// Reads min(nSize, 5) entries keyed TeamNo_i and TeamInfo_i. Team info becomes the
				// title and team number the info text, with no JSON data.
				for(i = 0, num = Math.min(nSize, MAX_RECENT_TEAM_COUNT); i < num; ++i) {
					teamNo = teamprefs.getString("TeamNo_"+i, "");
					teamInfo = teamprefs.getString("TeamInfo_"+i, "");
					teamListView.AddRow(teamInfo, teamNo, data, new OnTeamClick());
					}
				for( ; i < MAX_RECENT_TEAM_COUNT; ++i) {
					teamprefs.edit().remove("TeamNo_"+i).commit();
					teamprefs.edit().remove("TeamInfo_"+i).commit();
				}
				hideLoadingText();
				Message mess = new Message();
				mess.what = 2;
				MyUpdateUIHandler.sendMessageDelayed(mess, 1500);
				break;}
			case 1:
				// The team list of RLSearchFilterActivity; without that screen (e.g. after a process
				// restart) the list stays empty.
				if (RLSearchFilterActivity.myInstant != null)
					jsonListTeamData = RLSearchFilterActivity.myInstant.jsonListTeam;
				for (int i = 0; jsonListTeamData != null && i < jsonListTeamData.length(); i++) {
					RLWebTableView.RLWebTableRow row;
					data = jsonListTeamData.getRLJSONObject(i);
					row = teamListView.AddRow(data.getString("TeamName", "(null)"),
							data.getString("TeamCode", "(null)"), data, new OnTeamClick());
					// Drops the highlight-on-touch listener that AddRow attaches. Recent-team rows
					// keep theirs.
					row.setOnTouchListener(null);
					}
				hideLoadingText();
				Message mess = new Message();
				mess.what = 2;
				MyUpdateUIHandler.sendMessageDelayed(mess, 1500);
				break;
			case 2:
				// Allow the back button again
				blockBackFuction = false;
				break;
			case 3: {
				int n = jsonListTeamData == null ? 0 : Math.min(5, jsonListTeamData.length());
				for (int i = 0; i < n; i++) {
					RLWebTableView.RLWebTableRow row;
					data = jsonListTeamData.getRLJSONObject(i);
					row = teamListView.AddRow(data.getString("TeamName", "(null)"),
							data.getString("TeamCode", "(null)"), data, new OnTeamClick());
					row.setOnTouchListener(null);
					}
				hideLoadingText();
				Message mess2 = new Message();
				mess2.what = 2;
				MyUpdateUIHandler.sendMessageDelayed(mess2, 1500);
				break; }
			}
		}
	};
	/**
	 * Clears every row's selection, selects the clicked one, blocks touches and loads the team's
	 * events on a new thread. Assumes every child is an RLWebTableRow.
	 */
	private class OnTeamClick implements View.OnClickListener {
		@Override	public void onClick(View v) {
			if(!enterThreadRunning) {
				int i, n;
				for(i = 0, n = teamListView.getChildCount(); i < n; ++i)
				{
					RLWebTableView.RLWebTableRow r = (RLWebTableView.RLWebTableRow) teamListView.getChildAt(i);
					r.setUnselected();
				}
				((RLWebTableView.RLWebTableRow) v).setSelected();
				setNoTouch();
				new Thread(new ThreadGetJSON((RLWebTableView.RLWebTableRow) v)).start();
			}
		}		
	}
	private class ThreadGetJSON implements Runnable {
		private RLWebTableView.RLWebTableRow row;
		public ThreadGetJSON(RLWebTableView.RLWebTableRow r) {
			row = r;
		}
		@Override
		public void run() {
			enterThreadRunning = true;
			int ret = FCWAPIClient.GetAuthenticationState();
			// Any 2xx state counts as authenticated. 401 asks for a new login, and anything else
			// reports no connection.
			if(ret>=200 && ret<=299) {
				// info holds the second AddRow argument, the team code or number.
				String teamNo = row.info.getText().toString();
				String parameters = "?teamCode=" + teamNo;
				jsonListEvent = FCWAPIClient.getPath_RLJSONArray_try("https://www.teamvideo-api.example/api/Events", parameters);
				// When operations were cancelled, neither an error nor the event list is shown,
				// but touches are still restored below.
				if(!FCWAPIClient.cancelAllOperations) {
					if (jsonListEvent==null) {
						showCantConnectToServer();
						}
					else {
						unknownStop	= false;
						offType = RLConst.ST_SLIDE_LEFT;

						// Pass the team number and info of the selected row to the event list
						Intent intent = new Intent(RLTeamListActivity.this, RLEventListActivity.class);
						Bundle bundleData = new Bundle();
						bundleData.putBoolean("SAMPLE_EVENT", false);
						bundleData.putBoolean("FromTeamsList", true);
						bundleData.putBoolean("MyTeam", bMyTeam);
						bundleData.putString("TeamNumber",  teamNo);
						bundleData.putString("TeamInfo", 	row.title.getText().toString());
						intent.putExtras(bundleData);
						// Started for a result so that FINISH_ONLINE_EVENT_SKIP from the event list
						// reaches onActivityResult.
						startActivityForResult(intent, 0);
					}
				}
			}
			else if(ret==401)
				showRequestRelogin();
			else
				showCantConnectToServer();
			// Runs on every path. Views may only be changed on the UI thread.
			runOnUiThread(new Runnable(){
				@Override public void run() {
					setCanTouch();
				}
			});
			enterThreadRunning = false;
		}
	}
}
