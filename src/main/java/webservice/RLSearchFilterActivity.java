/*
 * Shows six search criteria rows (state, organization, activity, gender, level, year), runs team
 * searches with them, and opens the team list when a search finds teams. Tapping a row starts a
 * worker thread that loads that row's options into a wheel, and onDone writes the picked option
 * back into the row. Worker threads never touch views; they post message codes to
 * myUIUpdateHandler, which runs them on the UI thread only while isDisplay is true. loadWheelList
 * fills g_jsonArr, wheelArrayString and curDetailIndex before MES_UPDATEWHEEL reads them, and
 * onDone then indexes g_jsonArr with the wheel position minus one.
 */
package webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import kic.android.replaylocker.R;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.rl.RLConst;

import utility.MyUtility;

import webservice.RLSearchTableView.RLSearchTableRow;
import webservice.RLSearchTag.RLActivity;
import webservice.RLSearchTag.RLGender;
import webservice.RLSearchTag.RLLevel;
import webservice.RLSearchTag.RLLocation;
import webservice.RLSearchTag.RLLookup;
import webservice.RLSearchTag.RLOrganization;
import webservice.RLSearchTag.RLSeason;
import webservice.RLSearchTag.RLState;
import webservice.RLSearchTag.RLTeam;
import webservice.RLSearchTag.RLVenue;

public class RLSearchFilterActivity extends RLWebBaseActivity {
	/**
	 * Message codes posted by the worker threads; they only need to be distinct keys for the
	 * switch in myUIUpdateHandler.
	 */
	private final static int MES_SHOWWHEEL = 0;
	private final static int MES_HIDEWHEEL = 1;
	private final static int MES_UPDATEWHEEL = 2;
	private final static int MES_CANTOUCH = 4;
	private final static int MES_NOTOUCH = 5;
	private final static int MES_OPEN_EVENTLIST = 6;
	private final static int MES_ALERT_NORESULT = 8;
	private final static int MES_SHOW_BTNSEARCH = 12;
	private final static int MES_ALERT_SEARCHFAIL = 14;
	private final static int MES_REQUEST_RELOG= 15;

	/**
	 * Set in setMyInstant and cleared in unsetMyInstant; RLTeamSearchActivity.myInstant is checked
	 * the same way below to decide whether an existing instance is reordered to the front.
	 */
	public static RLSearchFilterActivity myInstant = null;
	
	private ImageView glass;
	private ProgressBar circle;
	
	private FrameLayout wheelPack;
	private WheelView tagDetail;
	private ImageView wheelBg;
	/**
	 * Entry 0 is defaultDisplay and entry i+1 is the text of g_jsonArr item i, so a wheel position
	 * is one more than its JSON index.
	 */
	private String[] wheelArrayString = null;
	private String defaultDisplay = "--All--";
	/**
	 * Text the tapped row showed when it was tapped; loadWheelList matches it to preselect the
	 * same entry on the wheel.
	 */
	private String curDetailString = "";
	private int curDetailIndex = 0;

	/**
	 * Row index passed to tblSearch.updateInfo when the chosen state changes or is cleared in
	 * onDone.
	 */
	private int indexOfLocation = 0;
	/**
	 * Set by onActivityResult and consumed by the next onPause.
	 */
	private boolean skipUnkownStop = false;
	
	private RLSearchTableView tblSearch;
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs where views can be
	 * changed; messages that arrive while isDisplay is false are dropped, including MES_CANTOUCH.
	 */
	private Handler myUIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isDisplay)
			{
				switch (msg.what) {
				case MES_SHOWWHEEL:
					showWheel();
					break;
				case MES_HIDEWHEEL:
					hideWheel();
					break;
				case MES_UPDATEWHEEL:
					// Rebuilds the wheel from the list just loaded and jumps without animation to
					// the preselected entry, then lifts the glass and brings back the Search
					// button that the row click hid.
					ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(RLSearchFilterActivity.this, RLSearchFilterActivity.this.wheelArrayString);
					adapter.setTextSize(20);
					tagDetail.setViewAdapter(adapter);
					tagDetail.setCurrentItem(curDetailIndex, false);
					showWheel();
					setCanTouch();
					swapSearch_Cancel(true);
					break;
				case MES_CANTOUCH:
					setCanTouch();
					break;
				case MES_NOTOUCH:
					setNoTouch();
					break;
				case MES_OPEN_EVENTLIST:
					swapSearch_Cancel(true);
					// Cleared before another activity starts, as in every other path here that
					// starts one.
					unknownStop = false;
					offType = RLConst.ST_SLIDE_LEFT;
					Intent intent = new Intent(RLSearchFilterActivity.this, RLTeamListActivity.class);
					startActivity(intent);
					break;
				case MES_ALERT_NORESULT:
					showNoResult();
					break;
				case MES_SHOW_BTNSEARCH:
					swapSearch_Cancel(true);
					break;
				case MES_ALERT_SEARCHFAIL:
					showSearchFail();
					break;
				case MES_REQUEST_RELOG:
					showRequestRelogin();
					swapSearch_Cancel(true);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * True from the start to the end of the search worker's run; onSearch starts no new search
	 * while it is set.
	 */
	private boolean searchThreadRunning = false;
	
	/**
	 * Result of the last team search, or null when the request failed.
	 */
	public RLJSONArray jsonListTeam = null;

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		MyUtility.screenTransition(this, RLConst.ST_SLIDE_LEFT);
	}
	
	@Override
	public void loginFailBackFunction()
	{
		unknownStop = false;
			
		// Inside the if the bundle is replaced after the intent has no extras yet, so ResultCode
		// below is added to the same bundle as NewIntentAnim.
		Bundle b = new Bundle();
		Intent intent = new Intent(this, RLTeamSearchActivity.class);
		if(RLTeamSearchActivity.myInstant!=null)
		{
			b = new Bundle();
			b.putInt("NewIntentAnim",  RLConst.ST_SLIDE_RIGHT);
			intent.putExtras(b);
			// Brings the existing RLTeamSearchActivity forward instead of creating another.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			offType = RLConst.ST_SLIDE_RIGHT;
		}
		// ResultCode LOGIN_FAIL_CANCEL is added whether or not that instance exists.
		b.putInt("ResultCode", RLConst.LOGIN_FAIL_CANCEL);
		intent.putExtras(b);
		startActivity(intent);	
	}
	
	@Override
	public void backFunction()
	{
		unknownStop = false;
		
		Intent intent = new Intent(this, RLTeamSearchActivity.class);
		if(RLTeamSearchActivity.myInstant!=null)
		{
			Bundle b = new Bundle();
			b.putInt("NewIntentAnim",  RLConst.ST_SLIDE_RIGHT);
			intent.putExtras(b);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			offType = RLConst.ST_SLIDE_RIGHT;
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
		// Set by the FINISH_ONLINE_EVENT_SKIP result so this pause is not treated as an unknown
		// stop. It is cleared after one use.
		if(skipUnkownStop)
		{
			unknownStop = false;
			skipUnkownStop = false;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		// Lifts the glass and shows Search each time the screen returns, since a search or tag
		// load may have left them in the busy state.
		setCanTouch();
		swapSearch_Cancel(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(resultCode)
		{
		// The FINISH_ONLINE_EVENT_SKIP result is passed on to RLTeamSearchActivity as ResultCode.
		case RLConst.FINISH_ONLINE_EVENT_SKIP:
			// Makes the onPause caused by the startActivity below clear unknownStop once more
			// before super.onPause runs.
			skipUnkownStop = true;
			unknownStop = false;
			Bundle b = new Bundle();
			Intent intent = new Intent(this, RLTeamSearchActivity.class);
			// The animation extra, the flag and offType ST_SLIDE_RIGHT are added only when an
			// RLTeamSearchActivity instance exists.
			if(RLTeamSearchActivity.myInstant!=null)
			{
				b = new Bundle();
				b.putInt("NewIntentAnim",  RLConst.ST_SLIDE_RIGHT);
				intent.putExtras(b);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
				offType = RLConst.ST_SLIDE_RIGHT;
			}
			b.putInt("ResultCode", RLConst.FINISH_ONLINE_EVENT_SKIP);
			intent.putExtras(b);
			startActivity(intent);	
			
			
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_search_filter_view);
		bAllowMenu = true;
		
		circle = (ProgressBar)findViewById(R.id.loading);
		glass = (ImageView)findViewById(R.id.protectglass);
		// While visible, the glass consumes every touch, so nothing under it can be tapped during
		// a load or search.
		glass.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// do nothing to avoid touch down to title button
				return true;
			}
		});
		
		wheelPack = (FrameLayout)findViewById(R.id.wheelPack);
		tagDetail = (WheelView) findViewById(R.id.wheel);
		// Non-cyclic, so the defaultDisplay entry at position 0 stays the top end of the wheel.
		tagDetail.setVisibleItems(15);
		tagDetail.setCyclic(false);
		
		wheelBg = (ImageView)findViewById(R.id.wheelBg);
		// Consumes touches on the wheel background so taps do not fall through to the rows
		// beneath.
		wheelBg.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent me) {
				// do nothing to avoid touch down through wheel
				return true;
			}
			
		});	
		// The wheel stays hidden until a row's list has loaded.
		hideWheel();
		
		tblSearch = new RLSearchTableView(this);
		if(RLConst.isTablet){
			// Six rows share the screen height minus 95 dp; for a height of 1280 px at density 2.0
			// that is (1280 - 190) / 6 = 181 px per row.
			tblSearch.nRowHeight = (RLConst.deviceScreenHeight-((int)(95*RLConst.screenDensity))) / 6;			
			tblSearch.nTextSize = 24;
		}
		else{
			// Fixed 52 dp rows, for example 104 px at density 2.0.
			tblSearch.nRowHeight = (int)(52*RLConst.screenDensity);
		}
		tblSearch.setPadding(0, 0, 0, (int)(45*RLConst.screenDensity));
		ScrollView sv = (ScrollView)findViewById(R.id.scroll);
		sv.addView(tblSearch);

		// i numbers the rows 0 to 5 in AddRow order, matching the six children loadSearchTag and
		// saveSearchTag walk. Each listener gets a lookup class, the JSON field shown on the
		// wheel, and the URL of its list.
		int i=0; 
		tblSearch.AddRow("StateId", "State", defaultDisplay, new RLState(), new OnTagClickListener(RLState.class, "StateName", "http://www.videoapi.example/api/States", i++));
		tblSearch.AddRow("OrganizationId", "Organization", defaultDisplay, new RLOrganization(), new OnTagClickListener(RLVenue.class, "OrganizationName", "http://www.videoapi.example/api/Organizations", i++));
		tblSearch.AddRow("ActivityId", "Activity", defaultDisplay, new RLActivity(), new OnTagClickListener(RLActivity.class, "LookupDescription", "http://www.videoapi.example/api/ActivityLookups", i++));
		tblSearch.AddRow("GenderId", "Gender", defaultDisplay, new RLGender(), new OnTagClickListener(RLGender.class, "LookupDescription", "http://www.videoapi.example/api/GenderLookups", i++));
		tblSearch.AddRow("LevelId", "Level", defaultDisplay, new RLLevel(), new OnTagClickListener(RLLevel.class, "LookupDescription", "http://www.videoapi.example/api/LevelLookups", i++));
		tblSearch.AddRow("SeasonId", "Year", defaultDisplay, new RLSeason(), new OnTagClickListener(RLSeason.class, "LookupDescription", "http://www.videoapi.example/api/SeasonLookups", i++));
		// Must run after the six rows exist, because it reads children 0 to 5.
		loadSearchTag();
	}

	@Override
	public void showRequestRelogin()
	{
		swapSearch_Cancel(true);
		super.showRequestRelogin();
	}

	private void showSearchFail() {
		swapSearch_Cancel(true);
		AlertDialog.Builder dlgSearchAlert  = new AlertDialog.Builder(this);
		dlgSearchAlert.setTitle("Error");
		dlgSearchAlert.setMessage("There were an error searching for events.\n Please try again.");
		dlgSearchAlert.setPositiveButton("OK",null);
		dlgSearchAlert.setCancelable(true);
		dlgSearchAlert.create().show();	
	}

	private void showNoResult() {
		swapSearch_Cancel(true);
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle("No Results");
		dlgAlert.setMessage("No events found with this criteria.\nPlease try again.");
		dlgAlert.setPositiveButton("OK",null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();	
	}

	@Override
	protected void setNoTouch()
	{
		// Shows the glass and the spinner together; setCanTouch hides both.
		glass.setVisibility(View.VISIBLE);
		circle.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void setCanTouch()
	{
		glass.setVisibility(View.INVISIBLE);
		circle.setVisibility(View.INVISIBLE);
	}
	
	private void hideWheel()
	{
		wheelPack.setVisibility(View.INVISIBLE);
	}
	
	private void showWheel()
	{
		wheelPack.setVisibility(View.VISIBLE);
	}
	
	public void onBack(View v)
	{
		backFunction();
	}
	
	public void onClear(View v)
	{
		tblSearch.clearInfo(defaultDisplay);
	}
	
	/**
	 * Saves the current rows before searching, so they are restored next time even if the search
	 * fails.
	 */
	public void onSearch(View v)
	{
		if(!searchThreadRunning)
		{
			swapSearch_Cancel(false);
			setNoTouch();	
			saveSearchTag();
			
			Thread getJson = new Thread(new Runnable(){
				public void run() {
					searchThreadRunning = true;
					// A 2xx status runs the search, 401 asks for a new login, and any other status
					// reports a failed search.
					int author = FCWAPIClient.GetAuthenticationState();
					if(author>=200&&author<299)
					{
						String parameters = tblSearch.createParameters();
						jsonListTeam = FCWAPIClient.getPath_RLJSONArray_try("http://www.videoapi.example/api/Teams", parameters);
						// Once onCancelSearch has set the cancel flag, no result message is sent
						// and only MES_CANTOUCH follows.
						if(!FCWAPIClient.cancelAllOperations)
						{
							if(jsonListTeam==null)
							{
								myUIUpdateHandler.sendEmptyMessage(MES_ALERT_SEARCHFAIL);
							}
							else if(jsonListTeam.length()>0)
							{
								// The team list opens only while the screen is displayed; the
								// handler checks isDisplay again when the message arrives.
								if(isDisplay)
									myUIUpdateHandler.sendEmptyMessage(MES_OPEN_EVENTLIST);
							}
							else
								myUIUpdateHandler.sendEmptyMessage(MES_ALERT_NORESULT);					
						}
					}
					else if(author==401)
					{
						myUIUpdateHandler.sendEmptyMessage(MES_REQUEST_RELOG);
					}
					else
						myUIUpdateHandler.sendEmptyMessage(MES_ALERT_SEARCHFAIL);
					
					// Sent on every path so the glass is lifted; if the handler drops it, onResume
					// restores touch instead.
					myUIUpdateHandler.sendEmptyMessage(MES_CANTOUCH);	
					searchThreadRunning = false;
				}
			});
			getJson.start();
		}
	}
	
	public void onCancelSearch(View v)
	{
		// Sets a static flag on FCWAPIClient, checked by the search thread after its request
		// returns.
		FCWAPIClient.cancelAllOperations = true;
		swapSearch_Cancel(true);
		if(!unknownStop)
			setCanTouch();
	}
	
	/**
	 * Search and Cancel share one spot; searchOn shows Search and hides Cancel, false does the
	 * reverse.
	 */
	private void swapSearch_Cancel(boolean searchOn)
	{
		Button s = (Button)findViewById(R.id.Search);
		Button c = (Button)findViewById(R.id.CancelSearch);
		
		if(searchOn)
		{
			s.setVisibility(View.VISIBLE);
			c.setVisibility(View.INVISIBLE);
		}
		else
		{
			s.setVisibility(View.INVISIBLE);
			c.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Wheel position 0 is defaultDisplay and leaves value null; position n > 0 loads g_jsonArr
	 * item n - 1 into the row's lookup, so picking position 3 reads JSON item 2.
	 */
	public void onDone(View v)
	{
		hideWheel();
		int index = tagDetail.getCurrentItem();
		
		String ele = wheelArrayString[index];
		String value = null;
		String preStateId = "";
		
		// currentIndex was set by OnTagClickListener to the row whose list is on the wheel.
		RLSearchTableRow row = (RLSearchTableRow) tblSearch.getChildAt(tblSearch.currentIndex);
		RLLookup lookup = row.detail;
		// The previous state id is kept to tell whether the new pick changes the state.
		if( lookup instanceof RLState){
			RLState loc = ((RLState) lookup);
			preStateId = loc.stateId;
		}

		if(index >0)
		{
			RLJSONObject json = g_jsonArr.getRLJSONObject(index-1);
			
			lookup.initWithCoder(json);
				
			if( lookup instanceof RLSeason ){
				value =  lookup.objectId;
			}
			else if( lookup instanceof RLGender ){
				value =  lookup.objectId;
			}
			else if( lookup instanceof RLLevel ){
				value =  lookup.objectId;
			}
			else if( lookup instanceof RLActivity ){
				value =  lookup.objectId;
			}
			else if( lookup instanceof RLState ){
				RLState state = (RLState) lookup;
				value = state.stateId;
				
				// Kept for later location lookups, which send it as ?StateId=; a different state
				// also resets the row at indexOfLocation.
				s_stateId = value;
					
				if(!preStateId.equals(value))
					tblSearch.updateInfo(indexOfLocation, defaultDisplay, null, 0);
			}
			else if( lookup instanceof RLLocation ){
				RLLocation loc = (RLLocation) lookup;
				value = loc.locationId;
			}
			else if( lookup instanceof RLVenue ){
				RLVenue ven = (RLVenue) lookup;
				value = ven.venueId;
			}
			else if( lookup instanceof RLTeam ){
				RLTeam team = (RLTeam) lookup;
				value = team.teamId;
			}	
			else if( lookup instanceof RLOrganization ){
				RLOrganization organization = (RLOrganization) lookup;
			value = organization.organizationId;
			}	
		}
		else
		if( lookup instanceof RLState ){
			// Choosing defaultDisplay on the state row clears the state and resets the row at
			// indexOfLocation.
			s_stateId = null;
			
			tblSearch.updateInfo(indexOfLocation, defaultDisplay, null, 0);			
		}
		// Writes the display text, the chosen id (null for defaultDisplay) and the wheel position
		// into the current row.
		tblSearch.updateInfo(ele, value, index);
	}
	
	/**
	 * Last list loaded for the wheel, written by a worker thread and read by onDone; it must be
	 * the list currently shown.
	 */
	private RLJSONArray g_jsonArr = null;
	
	private String s_stateId = null;
	/**
	 * Runs on a worker thread. For items A, B, C with the row showing "B", the wheel array becomes
	 * defaultDisplay, A, B, C and curDetailIndex becomes 2; an item without the tag shows
	 * "(null)". On a null response it returns false and keeps the earlier wheel array and index.
	 */
	private boolean loadWheelList(Class<?> clas, String tag, String path, String parameter)
	{
		boolean loaded = false;
		
		g_jsonArr = FCWAPIClient.getPath_RLJSONArray_try(path, parameter);
		if(g_jsonArr!=null){
			curDetailIndex = 0;
			wheelArrayString = new String[g_jsonArr.length()+1];
			wheelArrayString[0] = defaultDisplay;
			for(int i=0; i< g_jsonArr.length(); i++) {
				RLJSONObject json = g_jsonArr.getRLJSONObject(i);
				wheelArrayString[i+1] = json.getString(tag, "(null)");
				
				if(curDetailString.equals(wheelArrayString[i+1]))
				{
					curDetailIndex = i+1;
				}
			}
			loaded = true;
		}
		
		return loaded;
	}
	private class OnTagClickListener implements OnClickListener {
		private Class<?> type;
		private String tag;
		private String path;
		
		public OnTagClickListener(Class<?> clas,  String tagName, String tagPath, int rowIndex) {
			this.type = clas;
			this.tag = tagName;
			this.path = tagPath;
		}

		public void onClick(View v) {
			// A location list needs a chosen state; without one only an alert is shown and nothing
			// loads.
			if(type.equals(RLSearchTag.RLLocation.class)&&(s_stateId==null))
			{
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RLSearchFilterActivity.this);
				dlgAlert.setMessage("Please select a state first");
				dlgAlert.setTitle("Error");
				dlgAlert.setPositiveButton("OK",null);
				dlgAlert.setCancelable(false);
				dlgAlert.create().show();
			}
			else
			{
				RLSearchTableRow r = (RLSearchTableRow) v;
				tblSearch.currentIndex = r.index;
				// Saved so loadWheelList can preselect the row's current text.
				curDetailString = r.info.getText().toString();
				
				setNoTouch();
				Button btn = (Button)findViewById(R.id.Search);
				// Hidden while loading; brought back by MES_UPDATEWHEEL or MES_SHOW_BTNSEARCH.
				btn.setVisibility(View.INVISIBLE);
				
				Thread loadTag = new Thread(new Runnable(){
					public void run() {
						
						int author  = FCWAPIClient.GetAuthenticationState();
						if(author>=200&&author<=299)
						{
							String tmpParameter = "";
							if(type.equals(RLSearchTag.RLLocation.class))
							{
								// Location lists are filtered by the chosen state; the other lists
								// get an empty parameter.
								tmpParameter = "?StateId="+s_stateId;
							}
							boolean loadOk = loadWheelList(type, tag, path, tmpParameter);
							
							if(loadOk)
								myUIUpdateHandler.sendEmptyMessage(MES_UPDATEWHEEL);
							else
							{
								showCantConnectToServer();
								myUIUpdateHandler.sendEmptyMessage(MES_SHOW_BTNSEARCH);
							}
						}
						else if(author==401)
						{
							myUIUpdateHandler.sendEmptyMessage(MES_REQUEST_RELOG);
						}
						else
						{
							showCantConnectToServer();
							myUIUpdateHandler.sendEmptyMessage(MES_SHOW_BTNSEARCH);
						}
					}
				});
				loadTag.start();
			}
		}
	}

	// Restores the saved text, value and index onto all search rows.
	private void loadSearchTag()
	{
		// Rows with nothing saved get defaultDisplay, value "0" and index 0; a saved location row
		// with a non-empty value also restores s_stateId.
		SharedPreferences searchTag = getSharedPreferences("searchtag.sav",Context.MODE_PRIVATE);
		
		for (int i = 0; i < 6; i++) {
			RLSearchTableRow row  = (RLSearchTableRow) tblSearch.getChildAt(i);
			row.info.setText(searchTag.getString("text_" + i, defaultDisplay));
			row.selectedValue = searchTag.getString("value_" + i, "0");
			row.selectedIndex = searchTag.getInt("index_" + i,0);
			
			if (row.detail instanceof RLSearchTag.RLLocation)
			{
				if( ! row.selectedValue.equals("") )
					s_stateId = row.selectedValue;
			}
		}	
	}
	
	// Saves the text, value and index of all search rows onto the phone.
	private void saveSearchTag()
	{
		SharedPreferences.Editor searchTag = getSharedPreferences("searchtag.sav", Context.MODE_PRIVATE).edit();
		
		for (int i = 0; i < 6; i++) {
			RLSearchTableRow row  = (RLSearchTableRow) tblSearch.getChildAt(i);
			searchTag.putString("text_" + i, row.info.getText().toString());
			searchTag.putString("value_" + i, row.selectedValue);
			searchTag.putInt("index_" + i, row.selectedIndex);
		}

		// commit writes synchronously, so the rows are saved before the search thread starts.
		searchTag.commit();
	}
}
