/*
 * Lists events in a scrolling table, lets the user pick one, checks a PIN when the event needs
 * one, fetches the event file and opens the overview screen. onCreate builds the views and calls
 * downloadInitData, and onResume then either logs in with the default account or starts a
 * background getSampleEvents. getSampleEvents fills rleventList and posts MES_LOAD_SAMPLEEVENT so
 * the handler adds the rows on the UI thread. A row's play button goes through onOk or straight to
 * playMethod, then playARow runs StartSetOverview on a worker thread and syncNext starts
 * RLSetOverviewActivity. loginStatus, isGettingSample, curRow and sPINPass are shared between the
 * UI and worker threads, and setNoTouch/setCanTouch block or free input while work runs.
 */
package webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import kic.android.replaylocker.MyLockerActivity;
import kic.android.replaylocker.R;
import kic.android.replaylocker.RLWebBaseActivity;
import kic.android.replaylocker.ReplayLockerControllerActivity;
import kic.android.rl.RLConst;

import utility.MySort;
import utility.MyUtility;
import webservice.RLSampleTableView.RLSampleRow;
import webservice.RLSearchTag.RLEvent;

public class RLSampleEventListActivity extends RLWebBaseActivity{
	
	protected static final int MES_LOAD_SAMPLEEVENT = 16;
	private static final int MES_NOTOUCH = 5;
	private static final int MES_CANTOUCH = 6;
	
	/**
	 * Set by setMyInstant and cleared by unsetMyInstant, so it is null whenever no instance has
	 * registered itself.
	 */
	public static RLSampleEventListActivity myInstant;
	
	/**
	 * Set by setVersion before super.onCreate, so subclasses can override it. In this class it is
	 * 0, which forces sample mode, hides prices and checks each row; 1 stops on a null event file
	 * in StartSetOverview.
	 */
	protected int versionNum = 0;

	// ---------- MEMBER VARIABLE ---------- //
	/* MY STUFF */
	private boolean sampleEvent = true;
	private boolean fromTeamList = false;
	private boolean fromTmpMyLocker = false;
	public RLEvent curRLEvent = null;
	protected int loginStatus;
	protected boolean isGo = false;
	String eventsPath = RLConst.dataPath + "VIDEO_CACHE" + "/";

	/* VIEW */
	protected FrameLayout PinPasswordView;
	private EditText edtPass;
	
	protected RLSampleTableView seTable;

	public ImageButton btnBack;
	public Button btnCancel;
	protected ProgressBar circle;
	protected ImageView glass;

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread; worker
	 * threads use it to touch views.
	 */
	protected Handler myUIUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			
			case MES_NOTOUCH:
				setNoTouch();
				break;
				
			case MES_CANTOUCH:
				setCanTouch();
				break;
			
			case MES_LOAD_SAMPLEEVENT:

				// rleventList was filled by getSampleEvents on whatever thread ran it; one table
				// row is added per event.
				for (RLEvent rle : rleventList) {
					RLSampleTableView.RLSampleRow r = seTable.AddRow(rle,null);
					addPlayMethod(r.btnPlay);
					if(versionNum!=0){
						r.statLoading.setVisibility(View.INVISIBLE);
						r.statImg.setVisibility(View.INVISIBLE);
					}else{
						r.txtPrice.setVisibility(View.INVISIBLE);
						r.checkEvent();
					}
				}

				// Clearing the flag here, after the rows exist, is what lets a later onResume
				// fetch again if the table is still empty.
				isGettingSample = false;

				if (seTable.getChildCount() == 0)
					onListIsEmpty();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from any started activity re-enables the screen blocked by playARow.
		setCanTouch();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// the back key is always consumed; it is only passed on while the glass is hidden
			if (glass == null || !glass.isShown())
				super.onKeyUp(keyCode, event);
			return true;
		}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResultGotoMyLocker() {
		backFunction();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyUtility.screenTransition(this, RLConst.ST_SLIDE_UP_2);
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
	public void onDestroy() {
		super.onDestroy();
		myOnDestroy();
	}
	
	protected void myOnDestroy(){
		seTable.killAllDownload();
	}

	@Override
	public void onPause(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideSoftKeyboard();
			}
		});
		// A pending event-file load is flagged for cancel so StartSetOverview skips its result
		// checks; onResume clears the flag again.
		if(bLoadingEventList)
			FCWAPIClient.cancelAllOperations = true;
		super.onPause();
	}
	
	@Override
	public void onResume(){
		if(versionNum==0)
			FCWAPIClient.isForceSample = true;
		
		boolean bLogin = false;
		// A login is needed only when not logged in, no login error is waiting to be shown and no
		// error dialog is open.
		if(!bDelayShowLoginError && (loginStatus == 0) && loginErrorDialog == null)
			bLogin = true;
		
		// noHideGlass is raised only for the duration of the base onResume call, in sample mode
		// before login.
		if(versionNum==0 && loginStatus==0){
			noHideGlass = true;
			super.onResume();
			noHideGlass = false;
		}
		else{
			super.onResume();
		}
		// Allows syncNext to start the overview screen again after returning here.
		isGo = false;
		offType = RLConst.ST_SLIDE_DOWN_2;
		
		FCWAPIClient.cancelAllOperations = false;
		if(!bLogin){
			// Fetches only when the table is empty, no fetch is running and no login is in progress
			// (the login thread fetches when it succeeds); the network call runs off the UI thread.
			if (seTable.getChildCount() == 0 && !isGettingSample && loginStatus != 2){
				Thread get = new Thread(new Runnable() {
					public void run() {
						getSampleEvents();
					}
				});
				get.start();
			}
		}else
			doLogin();
	}

	@Override
	public void doLogin() {
		loginFunc();
	}
	
	protected void setVersion(){
		versionNum = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setVersion();
		super.onCreate(savedInstanceState);

		// ---------- SETUP INTERFACE ---------- //
		setContentView(R.layout.ws_sample_event_list_view);

		// ---------- INITIATE VARIABLE ---------- //
		loginStatus = 0;// don't login
		// The extras choose where events come from: the SampleEvents web call, the team list's
		// JSON or My Locker's list. Without extras sampleEvent stays true.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			sampleEvent = bundle.getBoolean("SAMPLE_EVENT");
			fromTeamList = bundle.getBoolean("FromTeamsList");
			fromTmpMyLocker = bundle.getBoolean("FromTmpMyLocker");
		}

		btnCancel = (Button) findViewById(R.id.Cancel);
		btnBack = (ImageButton) findViewById(R.id.Back);
		circle = (ProgressBar) findViewById(R.id.loading);

		glass = (ImageView) findViewById(R.id.protectglass);
		glass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The table is built in code and placed inside the layout's scroll view.
		seTable = new RLSampleTableView(this);
		ScrollView sv = (ScrollView) findViewById(R.id.scroll);
		sv.addView(seTable);

		// ---------- SETUP FOR SAMPLE VERSION ---------- //
		if(versionNum==0)
			((TextView) findViewById(R.id.title2)).setText("Sample Events");
		
		
		// ---------- SETUP PIN PASSWOR VIEW ---------- //
		if(versionNum==0 || versionNum==1)
			initPinPassworView();

		// ---------- DOWNLOAD INIT DATA ---------- //
		downloadInitData();
	}
	
	/* DOWNLOAD INIT DATA */
	protected void downloadInitData(){
		// For non-sample sources the list is read at once on the UI thread and loginStatus becomes
		// 1. The handler message is still queued when onResume runs, so isGettingSample is still
		// true and onResume does not start a second fetch.
		MySort.init(eventsPath);
		if (!sampleEvent) {
			loginStatus = 1;
			getSampleEvents();
		}
	}

	protected ArrayList<RLEvent> rleventList = new ArrayList<RLEvent>();
	
	// ---------- REQUEST LOGIN (LOGIN DATA = DEFAULT) ---------- //
	@Override
	protected void loginFunc() {
		// Status 2 keeps onResume from starting its own fetch while this login runs.
		loginStatus = 2;
		setNoTouch();
		base_glass.setVisibility(View.VISIBLE);
		
		Thread login = new Thread(new Runnable() {
			public void run() {
				// Blocking call on this worker thread: 0 shows a login error, -1 a wrong-version
				// message, and any other value counts as logged in and loads the events on this
				// same thread.
				int loginInfo = FCWAPIClient.loginWithUser(RLConst.DEFAULT_API_USERID, RLConst.DEFAULT_API_PASSWORD,
						FCWAPIClient.getUUIDStr(RLSampleEventListActivity.this));
				if (loginInfo == 0) {
					loginStatus = 0;
					Simple_showLoginError();
				}else if(loginInfo == -1){
					loginStatus = 0;
					ShowLoginWrongVersion();
				}
				else {
					loginStatus = 1;
					getSampleEvents();
				}
				
				// Touch is re-enabled whatever the login result was.
				RLSampleEventListActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						setCanTouch();
						base_glass.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		login.start();
	}

	// ---------- FUNCTION ---------- //

	protected void onListIsEmpty() {
		
	}

	/**
	 * The button's parent must be an RLSampleRow, because the click casts it. Events that need a
	 * password open the PIN overlay and keep curRLEvent for onOk.
	 */
	protected void addPlayMethod(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curRow = (RLSampleRow) v.getParent();
				if(curRow.event.bPasswordRequired == true){
					curRLEvent = curRow.event;
					displayPinPassword(curRow,curRow.event);
				}
				else playMethod();
			}
		});
	}

	/**
	 * A totalVideoSize of 0 shows a notice. showOnlyHighlights asks for confirmation. Otherwise a
	 * menu offers three filters. The flags are written to ReplayLockerControllerActivity.myInstant
	 * and read later by StartSetOverview.
	 */
	private void playMethod() {
		if (curRow.event.totalVideoSize == 0) {
			new AlertDialog.Builder(this)
					.setTitle("Coming soon!")
					.setMessage("This event has not been\nuploaded yet.")
					.setPositiveButton("OK", null).create().show();

		} else if (curRow.event.showOnlyHighlights) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage("This is event is marked to show only Highlights.\nTap Ok to view Highlights in the event.");
			dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ReplayLockerControllerActivity.myInstant.g_highlighted = true;
					playARow();
				}
			});
			dlgAlert.setNegativeButton("Cancel", null);
			dlgAlert.create().show();
		} else {
			CharSequence[] items = { "Highlights Only", "Good Plays",
					"Entire Game", "Cancel" };
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Index 3 is the Cancel item, which matches no case and just closes
							// the menu.
							switch (which) {
							case 0:
								ReplayLockerControllerActivity.myInstant.g_highlighted = true;
								ReplayLockerControllerActivity.myInstant.g_ratedGood = false;
								playARow();
								break;
							case 1:
								ReplayLockerControllerActivity.myInstant.g_highlighted = false;
								ReplayLockerControllerActivity.myInstant.g_ratedGood = true;
								playARow();
								break;
							case 2:
								ReplayLockerControllerActivity.myInstant.g_highlighted = false;
								ReplayLockerControllerActivity.myInstant.g_ratedGood = false;
								playARow();
								break;
							}
						}
					});
			dlgAlert.create().show();
		}
	}

	/**
	 * bLoadingEventList lets onPause cancel the load. The video cache is cleared only when the
	 * chosen event differs: with eventId 12 stored, picking 15 stores 15 and clears it, while
	 * picking 12 again keeps it.
	 */
	protected void playARow() {
		setNoTouch();
		bLoadingEventList = true;
		curRLEvent = curRow.event;
		if(RLConst.eventId == -1 || RLConst.eventId != curRLEvent.eventId){
			RLConst.eventId = curRLEvent.eventId;
			clearVideoCache();
		}
		new Thread(new StartSetOverview(curRow)).start();
	}

	
	/**
	 * isGo prevents a double launch until onResume resets it; the accepted PIN, or null, travels
	 * with the event name.
	 */
	protected void syncNext(RLSampleTableView.RLSampleRow row) {
		if (!isGo) {
			isGo = true;
			unknownStop = false;
			offType = RLConst.ST_SLIDE_LEFT;
			Intent intent = new Intent(this, RLSetOverviewActivity.class);
			Bundle bundleData = new Bundle();
			bundleData.putString("EventName", row.event.teamsDescription);
			bundleData.putString("EventPass", sPINPass);
			intent.putExtras(bundleData);
			startActivityForResult(intent,0);
		}
	}
	
	@Override
	protected void setNoTouch(){
		// The glass's touch listener returns true, so while it is visible every touch on the views
		// below is swallowed.
		glass.setVisibility(View.VISIBLE);
		circle.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void setCanTouch(){
		glass.setVisibility(View.INVISIBLE);
		circle.setVisibility(View.INVISIBLE);
	}


	// ---------- SYSTEM ACTION ---------- //
	@Override
	public void backFunction() {
		// While the PIN overlay is up, back clears the entry and slides it out. The transparent
		// glass blocks touches during the animation, then goes back to half-transparent black
		// (alpha 128) and is hidden. Otherwise the activity returns to My Locker, bringing the
		// existing instance forward with a slide-down animation.
		if (PinPasswordView.isShown()){
			edtPass.setText("");
			Animation a = AnimationUtils.loadAnimation(this, R.anim.animation_out_to_bottom);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					glass.setBackgroundColor(Color.TRANSPARENT);
					glass.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					glass.setBackgroundColor(Color.argb(128, 0, 0, 0));
					glass.setVisibility(View.INVISIBLE);
				}
			});
			PinPasswordView.startAnimation(a);
			PinPasswordView.setVisibility(View.INVISIBLE);
		}else{
			setResult(RLConst.FINISH_OK);
			unknownStop = false;
			Intent i = new Intent(getApplicationContext(),MyLockerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			MyLockerActivity.myInstant.bNewIntentAnimation = RLConst.ST_SLIDE_DOWN_2;
			startActivity(i);
		}
	}

	public void onBack(View v) {
		backFunction();
	}
	
	protected void hideBtnCancel(){
		btnCancel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Stops a second tap from starting another cancel thread before the first finishes.
	 */
	private boolean isCanceling = false;
	public void onCancel(View view) {
		if(!isCanceling){
			hideBtnCancel();
			isCanceling = true;
			Thread downloadAllThread = new Thread(new Runnable() {
				@Override
				public void run() {
					seTable.killAllDownload();
					// Waits in 100 ms steps until the download controller reports it has stopped.
					while(seTable.downloadController != null && seTable.downloadController.isDownloading){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
					}
					
					int n = seTable.getChildCount();
					for(int i = 0; i < n; i++){
						RLSampleRow r = (RLSampleRow) seTable.getChildAt(i);
						// Rows that were waiting or downloading are redrawn as not downloaded, and
						// finished rows as downloaded.
						switch(r.downloadStat){
							case RLSampleTableView.STA_NOT_DOWNLOAD:
							case RLSampleTableView.STA_DOWNLOADING:
								r.setNotDownload_forceUI();
								break;
								
							case RLSampleTableView.STA_DOWNLOADED:
								r.setDownloaded_forceUI();
								break;
						}
					}
					isCanceling = false;
				}
			});
			downloadAllThread.start();
		}
		
	}
	
	public RLJSONArray jsonSetOverview = null;
	/**
	 * Runs on a worker thread started by playARow and reads the filter flags set in playMethod.
	 */
	protected class StartSetOverview implements Runnable {
		private RLSampleRow row;

		public StartSetOverview(RLSampleRow r) {
			row = r;
		}

		public void run() {
			// Clears any earlier PIN so it is not sent for an event that needs none.
			if (row.event.bPasswordRequired == false) {
				sPINPass = null;
			}
			int author = FCWAPIClient.GetAuthenticationState();

			// A 2xx state fetches the event file. 401 asks for a new login, and any other state
			// reports a connection failure; each failure path frees the screen through the handler
			// and stops.
			if (author >= 200 && author <= 299) { // success
				jsonSetOverview = FCWAPIClient.getEventFile(
						row.event.eventId,
						ReplayLockerControllerActivity.myInstant.g_highlighted,
						ReplayLockerControllerActivity.myInstant.g_ratedGood,
						sPINPass);
				// If onPause set the cancel flag, the null check is skipped and control goes
				// straight to the UI step below. A null result stops only when versionNum is 1.
				if (!FCWAPIClient.cancelAllOperations) {
					if(jsonSetOverview == null){
						if(versionNum==1){
							showCantConnectToServer();
							myUIUpdateHandler.sendEmptyMessage(MES_CANTOUCH);
							return;
						}
					}else{
						jsonSetOverview.length();
					}
				}
			}else if(author==401){
				showRequestRelogin();
				myUIUpdateHandler.sendEmptyMessage(MES_CANTOUCH);
				return;
			}
			else{
				showCantConnectToServer();
				myUIUpdateHandler.sendEmptyMessage(MES_CANTOUCH);
				return;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					bLoadingEventList = false;
					// If the screen is no longer displayed, the overview is not started and touch
					// is simply freed.
					if (isDisplay)
						syncNext(row);
					else {
						setCanTouch();
					}
					
				}
			});
		}
	}

	private boolean isGettingSample;
	protected RLSampleRow curRow = null;
	// ---------- DOWNLOAD ---------- //
	protected void getSampleEvents() {
		
		// Called from the UI thread by downloadInitData and from worker threads by onResume and
		// loginFunc. If no source applies, g_jsonArr stays null, length() throws, and the catch
		// clears isGettingSample without posting the load message.
		try {
			isGettingSample = true;
			RLJSONArray g_jsonArr = null;
			if (sampleEvent)
				g_jsonArr = FCWAPIClient
						.getPath_RLJSONArray_try(
								"http://api.example/api/SampleEvents",
								"");
			else if (fromTeamList) {
				g_jsonArr = RLTeamListActivity.myInstant.jsonListEvent;
			} else if (fromTmpMyLocker)
				g_jsonArr = MyLockerActivity.myInstant.lsMyLocker;

			// Each JSON object is decoded into an RLEvent and added to the shared list.
			for (int i = 0; i < g_jsonArr.length(); i++) {
				RLJSONObject json = g_jsonArr.getRLJSONObject(i);
				RLEvent event = new RLEvent();
				event.initWithCoder(json);
				rleventList.add(event);
			}

			myUIUpdateHandler.sendEmptyMessage(MES_LOAD_SAMPLEEVENT);
		} catch (NullPointerException e) {
			isGettingSample = false;
		}
		
		// Disable Show Help Dialog
		ReplayLockerControllerActivity.myInstant.bShowHelpSampleDialog = false;
		SharedPreferences shlpSetting = this
				.getSharedPreferences("config.sav",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor edtShowHelp = shlpSetting.edit();
		edtShowHelp.putBoolean("ShowOnlineHelpInfo", false);
		edtShowHelp.commit();
		
	}
	
	/**
	 * ------------------- PIN-PASSWORD SEND/CHECK SECTION
	 * -------------------
	 */
	
	private boolean bLoadingEventList = false;
	private boolean bOkPIN;
	/**
	 * Holds the PIN the server accepted; StartSetOverview sends it with the event-file request and
	 * syncNext passes it on.
	 */
	private String sPINPass = "";

	/**
	 * The overlay is added hidden to the boss layout; glass and circle are brought in front so
	 * they still cover it.
	 */
	private void initPinPassworView() {
		PinPasswordView = (FrameLayout) View.inflate(this, R.layout.view_pin_password, null);
		PinPasswordView.setVisibility(View.INVISIBLE);
		
		FrameLayout boss = (FrameLayout) findViewById(R.id.boss);
		boss.addView(PinPasswordView);
		
		edtPass = (EditText) PinPasswordView.findViewById(R.id.edtPass);
		
		glass.bringToFront();
		circle.bringToFront();
	}
	
	/**
	 * The glass is made transparent and visible to block touches during the slide-in. At the end
	 * the overlay is shown and the keyboard is forced open.
	 */
	private void displayPinPassword(RLSampleRow row,RLEvent event) {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.animation_in_from_bottom);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				glass.setBackgroundColor(Color.TRANSPARENT);
				glass.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				glass.setBackgroundColor(Color.argb(128, 0, 0, 0));
				glass.setVisibility(View.INVISIBLE);
				PinPasswordView.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edtPass,InputMethodManager.SHOW_FORCED);
			}
		});
		PinPasswordView.startAnimation(a);
	}
	
	/**
	 * The PIN for curRLEvent is sent on a worker thread and the field is cleared either way. On
	 * success it is kept, backFunction closes the overlay because it is still shown, and
	 * playMethod runs for curRow. On failure the keyboard reopens.
	 */
	public void onOk(View v){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtPass.getWindowToken(), 0);
		
		setNoTouch();
		base_glass.setVisibility(View.VISIBLE);
		
		Thread sendRequest = new Thread(new Runnable() {
			public void run() {
				bOkPIN = FCWAPIClient.SendEventPIN(curRLEvent.eventId, edtPass.getText().toString());
				if(bOkPIN)
					sPINPass = edtPass.getText().toString();
				
				runOnUiThread(new Runnable() {
					public void run() {
						setCanTouch();
						base_glass.setVisibility(View.INVISIBLE);
						edtPass.setText("");
						if(bOkPIN){
							backFunction();
							playMethod();
						}else{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(edtPass,InputMethodManager.SHOW_FORCED);
						}
					}
				});
			}
		});
		sendRequest.start();
	}

}
