/*
 * Shows one event's video sets as rows in a scrolling table and plays a chosen set.
 * downloadInitData takes the event from whichever list screen is alive and posts message 0 or 1.
 * The handler then builds the rows with getSampleEvents_2 from that screen's jsonSetOverview.
 * Building a table also writes a cache file and starts a thread that loads thumbnails, and a later
 * message starts polling for new sets while the event is incomplete. A tap writes the set's file
 * details into the "ml_sv.com" preferences and opens CloudSeekVideoManagerActivity; onResume
 * highlights the row whose camera-1 path matches PLAYINGVIDEO.
 */
package webservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import kic.android.replaylocker.CloudSeekVideoManagerActivity;
import kic.android.replaylocker.R;
import kic.android.replaylocker.ReplayLockerControllerActivity;
import kic.android.rl.RLConst;
import kic.android.rl.RLMessage;

import utility.MySort;
import utility.MyUtility.DownloadAndSaveImageTask;
import utility.MyUtility.ReceiveMessFromSeekVideo;
import webservice.RLOverviewTable.RLOverviewRow;
import webservice.RLSampleTableView.RLSampleRow;
import webservice.RLSearchTag.RLEvent;
import webservice.RLSearchTag.RLEventFile;

/**
 * Builds on the event list screen. Several base hooks are overridden here, some with empty bodies,
 * and versionNum is set to 2.
 */
public class RLSetOverviewActivity extends RLEventListActivity {
	/**
	 * Static handle to the live instance: setMyInstant assigns it and unsetMyInstant sets it back
	 * to null.
	 */
	public static RLSetOverviewActivity myInstant = null;
	private FrameLayout purcharInfoView;
	private TextView txtPurcharInfo;
	private TextView txtEventDetail;
	private EditText edtEmail;
	private EditText edtPass;
	private String purcharMessage;
	/**
	 * Stays empty until downloadInitData fills it with the event's expiration date; both for-sale
	 * dialogs show this text.
	 */
	private String mustUpgrade = "";
	
	/**
	 * Receives messages from the player: playFunction starts it before launching the player, and
	 * onResume stops it.
	 */
	public WebOverviewReceiveMessFromSeekVideo comm = new WebOverviewReceiveMessFromSeekVideo();
	/**
	 * Set in downloadInitData from clone() of the source list's current event. The UI thread, the
	 * thumbnail thread and the polling thread all read it, and polling rewrites it through
	 * initWithCoder and numberOfSets.
	 */
	private RLEvent curRLEvent = null;
	private ScrollView scrollTable;
	private String eventPass = null;
	private View playView;
	/**
	 * Set to true while the first load runs. Message 2 clears it, as do onResume once loading is
	 * done and onCancel.
	 */
	public boolean blockBackFunction = false;
	/**
	 * Set only when the screen is left through back; the thumbnail thread checks it between files
	 * so it stops early.
	 */
	private boolean isBack = false;
	private boolean bLoadDone = false;
	/**
	 * Runs on the thread that builds the activity. Messages 0 and 1 build the table from the full
	 * or the sample list screen, and each then schedules message 2 after 1500 ms. Message 2
	 * re-enables back and starts polling for new sets.
	 */
	private Handler MyUpdateUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:
				// Case 0 matches the branch in downloadInitData where
				// RLEventListActivity.myInstant was non-null; case 1 reads the sample list
				// instead.
				getSampleEvents_2(RLEventListActivity.myInstant.jsonSetOverview);
				hideLoadingText();
				Message mess = new Message();
				mess.what = 2;
				MyUpdateUIHandler.sendMessageDelayed(mess, 1500);
				break;
			case 1:
				getSampleEvents_2(RLSampleEventListActivity.myInstant.jsonSetOverview);
				hideLoadingText();
				mess = new Message();
				mess.what = 2;
				MyUpdateUIHandler.sendMessageDelayed(mess, 1500);
				break;
			case 2:
				blockBackFunction = false;
				requestNewVideoSetForIncompleteEvent();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Lets the thumbnail thread ask the UI thread to reload the visible thumbnails once a
	 * thumbnail file is already on disk; the message fields are ignored.
	 */
	private Handler UIUpdateThumb = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			seTable.reloadCurrentThumb();
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Volatile because the UI thread writes it in backFunction and onDestroy, while the polling
	 * thread both reads it each round and writes it when the event completes.
	 */
	private volatile boolean bStopRequestNewVideoSet;
	/**
	 * Only the first table build highlights the last row and scrolls to the bottom, so rebuilds
	 * from polling leave the user's position alone.
	 */
	private boolean firstLoad = true;
	
	/**
	 * Runs for every returning activity whatever requestCode or resultCode it carries, including
	 * the player started with request code 0.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		FCWAPIClient.loadUserHeader(this);
	}
	
	/**
	 * Does nothing while blockBackFunction is set. If the purchase panel is showing, it slides the
	 * panel out and keeps the screen open; otherwise it finishes with FINISH_OK. In both cases the
	 * polling loop is told to stop.
	 */
	@Override
	public void backFunction(){
		if(!blockBackFunction){
			if(purcharInfoView.isShown()){
				Animation a = AnimationUtils.loadAnimation(this, R.anim.animation_out_to_bottom);
				a.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
						// The glass is shown transparent while the panel animates, then set to
						// black at alpha 128 and hidden when the animation ends.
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
				purcharInfoView.startAnimation(a);
				purcharInfoView.setVisibility(View.INVISIBLE);
			}else{
				setResult(RLConst.FINISH_OK);
				unknownStop = false;
				offType = RLConst.ST_SLIDE_RIGHT;
				// Makes the running thumbnail thread leave its loops at its next check.
				isBack = true;
				finish();
			}
			// Set on both paths, so closing only the purchase panel also ends polling for new
			// sets.
			bStopRequestNewVideoSet = true;
		}
		
	}
	
	@Override
	protected void myOnDestroy() {}
	
	@Override
	protected void unsetMyInstant() {
		myInstant = null;
	}
	
	@Override
	protected void setMyInstant() {
		myInstant = this;
	}
	
	/**
	 * Stops the polling loop at its next check and removes PLAYINGVIDEO, so a later visit does not
	 * highlight a row from this visit.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		bStopRequestNewVideoSet = true;
		SharedPreferences.Editor sp = getSharedPreferences("ml_sv.com", MODE_PRIVATE).edit();
        sp.remove("PLAYINGVIDEO");
        sp.commit();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(bLoadDone)
			blockBackFunction = false;
		
		runOnUiThread(new Runnable() {
			public void run() {
				// Playback has ended or was never started, so messages from the player are no
				// longer handled.
				comm.stopReceiveMess();
			}
		});
		
		SharedPreferences shared = getSharedPreferences("ml_sv.com", MODE_PRIVATE);
        String playingVideo = shared.getString("PLAYINGVIDEO", "");

        // The empty default means no video was recorded as playing, so every highlight is left as
        // it is.
        if (!playingVideo.equals("")) {
            int n = seTable.getChildCount();
            RLOverviewRow r;
            int index = 0;
            for (int i=0;i < n;i++) {
                r = (RLOverviewRow)seTable.getChildAt(i);
                // Matches on the camera-1 local path. If several rows match, the last one sets
                // index; if none match, every row is unhighlighted and index stays 0.
                if (r.eventFiles[1].localUrl.equals(playingVideo)) {
                    r.setUIHighLighted();
                    index = i;
                }else {
					r.setUIUnhighLighted();
				}
            }

            // Example: with RowHeight 100 and index 5, a phone scrolls to 500 - 50 = 450, which
            // leaves half a row above the match; a tablet scrolls to 400, which leaves a whole row
            // above it.
            int tabletDevisor = RLConst.isTablet ? 1 : 2;
            scrollTable.scrollTo(0, seTable.RowHeight*index - seTable.RowHeight/tabletDevisor);
        }
        
        ((RLOverviewTable)seTable).updateAllTimeFormat();
	}
	
	@Override
	protected void setVersion() {
		versionNum = 2;
	}
	
	/**
	 * setVersion runs before super.onCreate, so versionNum is already 2 while the base class sets
	 * up. The title gets a suffix from the controller flags, and Highlights wins over Good Plays:
	 * "Game" becomes "Game - Highlights".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setVersion();
		MySort.init(eventsPath);
		super.onCreate(savedInstanceState);
		bAllowMenu = true;
		initPurcharInfoScreen();
		// The purchase panel was just added to boss, so the progress circle and the glass are
		// raised above it.
		circle.bringToFront();
		glass.bringToFront();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String eventName = bundle.getString("EventName");
			if(ReplayLockerControllerActivity.myInstant.g_highlighted)
				eventName += " - Highlights";
			else
				if(ReplayLockerControllerActivity.myInstant.g_ratedGood)
					eventName += " - Good Plays";
			TextView tvTitle = (TextView)findViewById(R.id.title2);
			tvTitle.setText(eventName);
			eventPass = bundle.getString("EventPass");
        }
	}
	
	@Override
	protected void addBtnAddToMyTeam() {}
	
	/**
	 * Swaps the layout's ScrollView for one that reloads thumbnails as rows scroll past and places
	 * an RLOverviewTable in it. It then picks the source list, clones its event and posts the
	 * build message after 500 ms.
	 */
	@Override
	protected void downloadInitData(){
		scrollTable = (ScrollView)findViewById(R.id.scroll);
		FrameLayout parent = (FrameLayout)scrollTable.getParent();
		parent.removeView(scrollTable);
		scrollTable = new ScrollView(this){
			int curIndex = 0;
			@Override
			protected void onScrollChanged(int l, int t, int oldl,
					int oldt) {
				// Example: with RowHeight 120 and t = 250, index is 250/120 + 1 = 3. reloadThumb
				// runs only when index changes, so at most once per row crossed.
				int index = t/seTable.RowHeight + 1;
				if(curIndex != index){
					curIndex = index;
					seTable.reloadThumb(curIndex);
				}
				super.onScrollChanged(l, t, oldl, oldt);
			}
		};
		FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		fp.gravity = Gravity.BOTTOM;
		// 45 density-independent units become pixels: at screenDensity 2.0 the top margin is 90
		// px.
		fp.topMargin = (int)(45 * RLConst.screenDensity);
		parent.addView(scrollTable, fp);
		
		seTable = new RLOverviewTable(this);
		seTable.emptyThumbBmp = ReplayLockerControllerActivity.myInstant.blankThumb;
		seTable.setWeightSum((float)1.0);
		scrollTable.addView(seTable);
		
		loginStatus = 1;
		Message mess = new Message();
    	// If it stays -1, neither list screen is alive, nothing is posted and the table stays
    	// empty.
    	mess.what = -1;
		if(RLEventListActivity.myInstant != null){
			try {
				curRLEvent = (RLEvent)RLEventListActivity.myInstant.curRLEvent.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			mess.what = 0;
			// Only the full event list sets download rights from the user's access; the sample
			// branch leaves bAllowDownload at its default.
			seTable.bAllowDownload = IsFullAccessUser();
		}else
			if(RLSampleEventListActivity.myInstant != null){
				try {
					curRLEvent = (RLEvent)RLSampleEventListActivity.myInstant.curRLEvent.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				mess.what = 1;
			}
		
		// Needs curRLEvent to have been set by one of the branches above; without it nothing loads.
		if(curRLEvent != null)
			mustUpgrade = "You must visit portal.example to purchase this event.\r\nNote: This event will only be for sale until " + curRLEvent.sExpirationDate + ".  Once purchased, this event will be available for viewing indefinitely.";
		// Back stays blocked from here until message 2 arrives, which is at least 500 + 1500 ms
		// later.
		if(mess.what != -1){
			addLoadingText();
			blockBackFunction = true;
			bLoadDone = false;
			MyUpdateUIHandler.sendMessageDelayed(mess, 500);
		}
	}
	
	/**
	 * Records that loading has ended, so a later onResume may re-enable back.
	 */
	@Override
	protected void hideLoadingText(){
		super.hideLoadingText();
		bLoadDone = true;
	}
	
	
	
	
	/**
	 * Expects each set's camera-1 entry to come before its cameras 2 to 4, since those are
	 * attached to the row most recently added. A camera-1 entry whose set already has a row, or
	 * that lies past numberOfSets, sets the row to null, and its other cameras are dropped.
	 */
	protected void getSampleEvents_2(RLJSONArray g_jsonArr){
		
		RLOverviewRow setOverview = null;
		
		
		if (g_jsonArr != null) {
			int setCount = 0;
			for (int i=0;i<g_jsonArr.length();i++)
			{
				RLJSONObject jsonE = g_jsonArr.getRLJSONObject(i);
				if(jsonE != null){
					RLEventFile eventFile = new RLEventFile();
					eventFile.initWithCoder(jsonE);
					generateLocalUrl(eventFile, curRLEvent);
					
					if (eventFile.cameraId== 1)
					{
						// Before the next set starts, the row just finished gets checkEvent unless
						// the event is for sale; the last row gets the same call after the loop.
						if (setOverview != null && !curRLEvent.markForSale) {
							setOverview.checkEvent();
						}
						if(((RLOverviewTable)seTable).isExistVideoSet(eventFile)){
							setOverview = null;
						}
						else  if (setCount < curRLEvent.numberOfSets){
								setOverview = ((RLOverviewTable)seTable).AddRow(eventFile,null);	
								addPlayMethod(setOverview.btnPlay);
								setOverview.event = curRLEvent;
								setOverview.setIsLogin();
							}
						else
							setOverview = null;
						// Every camera-1 entry is counted, including those skipped. Example:
						// numberOfSets 3 with four camera-1 entries gives three rows, and
						// numberOfSets then becomes 4.
						setCount += 1;
					}
					else if (eventFile.cameraId>1 && eventFile.cameraId<5)
					{
						if (setOverview != null) {
							setOverview.videoExist[eventFile.cameraId] = true;
							setOverview.update4ScrIcon();
							setOverview.fSize += eventFile.size;
							// fSize grows by each extra camera's size. Example: lengthInSeconds 30
							// and fSize 12.5 show "30 sec  12.50 MB".
							setOverview.tvSize.setText(String.format("%d sec  %.2f MB", setOverview.eventFiles[1].lengthInSeconds, setOverview.fSize));
							setOverview.eventFiles[eventFile.cameraId] = eventFile;
						}
					}
				}
			}
			curRLEvent.numberOfSets = setCount;
			
			Log.d("SetOverview", "Load SampleList count:" + curRLEvent.numberOfSets + " realCount:" + setCount);
		
			// The scroll is posted so it runs after layout has measured the new rows.
			if (firstLoad) {
	            int n = seTable.getChildCount();
	            if (n > 0) {
	                RLSampleRow r = (RLSampleRow)seTable.getChildAt(n-1);
	                r.setUIHighLighted();
	
	                // Scroll down
	                scrollTable.post(new Runnable() {
	
	                    @Override
	                    public void run() {
	                        scrollTable.fullScroll(ScrollView.FOCUS_DOWN);
	                    }
	                });
	            }
	
	            firstLoad = false;
	        }
			
			if (setOverview != null && !curRLEvent.markForSale) {
				setOverview.checkEvent();
			}
			
			// Rewrites the cache file after every build, so it follows the table, including rows
			// added by polling.
			createListOverviewInCache();
			
			// Works off the UI thread: it counts the thumbnails, picks a decode sample size, then
			// fetches from the last row up, which is the part the first load scrolls to.
			Thread downThumb = new Thread(new Runnable(){
				public void run(){
					
					//calculate bmp size before load bmp thumbnails
					int n = seTable.getChildCount();
					// Each load has its own list: a reload from polling may start while this one runs.
					ArrayList<DownloadAndSaveImageTask> downloadThumbMgr = new ArrayList<DownloadAndSaveImageTask>();
					
					int nTotalThumb = 0;
					for(int i = 0; i < n; i++){
						RLOverviewRow setOverview = (RLOverviewRow)seTable.getChildAt(i);
						for(int j = 1 ; j < 5; j++)
							if(setOverview.videoExist[j])
								nTotalThumb++;
					}
					// bmpSize is 640*480 pixels at 2 bytes. Example: with maxMemory 64 MB, maxMem
					// is 16,777,216. Forty thumbnails give 40*614400/2 = 12,288,000, which is
					// below it, so the sample size is 2. Eighty fail at /2 (24,576,000) and pass
					// at /4 (12,288,000), so it is 4.
					long maxMem = RLConst.maxMemory/4;
					int bmpSize = 640 * 480 * 2;
					if(nTotalThumb * bmpSize/2 < maxMem)
						RLConst.globalSampleSize = 2;
					else
						if(nTotalThumb * bmpSize/4 < maxMem)
							RLConst.globalSampleSize = 4;
						else
							if(nTotalThumb * bmpSize/6 < maxMem)
								RLConst.globalSampleSize = 6;
							else RLConst.globalSampleSize = 8;
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = RLConst.globalSampleSize;
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					
					//Download bmp thumbnails
					for(int i = n - 1; i >= 0; i--){
						if(isBack) break;
						RLOverviewRow setOverview = (RLOverviewRow)seTable.getChildAt(i);
						for(int j = 1 ; j < 5; j++){
							if(isBack) break;
							if(setOverview.videoExist[j]){
								File f = new File(setOverview.eventFiles[j].localUrl);
								// The path is kept on the row so later thumbnail reloads know
								// where to read from.
								String thumbPath = MySort.thumbPathForAll(f.getName());
								setOverview.thumbPath[j] = thumbPath;
								File f1 = new File(thumbPath);
								// A thumbnail already on disk needs no download, only a UI
								// refresh.
								if(f1.exists()){
									UIUpdateThumb.sendEmptyMessage(0);
								}
								else{
									DownloadAndSaveImageTask down = new DownloadAndSaveImageTask(seTable,thumbPath);
									down.execute(setOverview.eventFiles[j].thumbnail);
									downloadThumbMgr.add(down);
									
									// Throttle: once more than 15 of this load's tasks are pending, wait until
									// fewer than 8 remain. Finished tasks are dropped from the
									// list, and the list is polled every 100 ms.
									if(downloadThumbMgr.size() > 15){
										while(downloadThumbMgr.size() >= 8){
											if(isBack) break;
											// index advances only when nothing was removed,
											// because a removal shifts the later tasks down into
											// the current slot.
											for(int index = 0 ; index < downloadThumbMgr.size(); ){
												if(isBack) break;
												DownloadAndSaveImageTask d = downloadThumbMgr.get(index);
												if(d.isDone) 
													downloadThumbMgr.remove(d);
												else index++;
											}
											if(isBack) break;
											if(downloadThumbMgr.size() >= 8)
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {}
										}
									}
								}
							}
							
						}
					}
				}
			});
			downThumb.start();
		}
		
	}
	
	/**
	 * Runs on the UI thread. It starts the player-message receiver before launching the player
	 * with request code 0, so the player's messages are handled while it plays.
	 */
	private void playFunction(){
		setCanTouch();
		comm.startReceiveMess();
		base_glass.setVisibility(View.VISIBLE);
		unknownStop = false;
		offType = RLConst.ST_SLIDE_UP_2;
		Intent myIntent = new Intent(this, CloudSeekVideoManagerActivity.class);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * 2020 and 2030 stop further receiving and finish this screen; the wakelock messages go
	 * straight to the controller's static methods.
	 */
	public class WebOverviewReceiveMessFromSeekVideo extends ReceiveMessFromSeekVideo{
		
		@Override
		protected void handleMess(int mess, String tmpS) {
			switch (mess) {
			case 2020:
			case 2030:
				bStopReceiveMess = true;
				finish();
				onResume();
				onPause();
				break;
			case RLMessage.MSG_RELEASE_WAKELOCK:
				ReplayLockerControllerActivity.releaseWakeLock();
				break;
			case RLMessage.MSG_AQUIRE_WAKELOCK:
				ReplayLockerControllerActivity.aquireWakeLock();
				break;
			}
		}
	}

	/**
	 * On tablets both the button and its parent row respond to taps; on phones only the button
	 * does. For-sale events also block downloads on the row and show the purchase text when the
	 * status image is tapped. The button's parent must be an RLOverviewRow.
	 */
	@Override
	protected void addPlayMethod(Button btn) {
		PlayClick playClickListener = new PlayClick();
		View viewToTouch;
		if(RLConst.isTablet){
			viewToTouch = (View)btn.getParent();
			btn.setOnClickListener(playClickListener);
		}else{
			viewToTouch = btn;
		}
		
		viewToTouch.setOnClickListener(playClickListener);
		if(curRLEvent.markForSale){
			NoChangeCamTouch noTouch = new NoChangeCamTouch();
			RLOverviewRow row = (RLOverviewRow)btn.getParent();
			row.setNotDownload();
			row.statImg.setOnClickListener(noTouch);
		}
	}
	
	/**
	 * Highlights only the tapped row. For a for-sale event it shows mustUpgrade; otherwise it goes
	 * on only with download rights, a sample or a free event. In any other case the tap just
	 * highlights.
	 */
	private class PlayClick implements OnClickListener{
		@Override
		public void onClick(View view) {
			// A tablet row tap arrives with the row as the view, so its play button is used
			// instead.
			if(view instanceof Button)
				playView = view;
			else playView = ((RLOverviewRow)view).btnPlay;
			int n = seTable.getChildCount();
			RLSampleRow r;
			for (int i=0;i<n;i++) {
				r = (RLSampleRow)seTable.getChildAt(i);
	            r.setUIUnhighLighted();
			}
			r = (RLSampleRow)playView.getParent();
			r.setUIHighLighted();
            
            if (curRLEvent.markForSale) {
            	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RLSetOverviewActivity.this);
				dlgAlert.setMessage(mustUpgrade)
				.setPositiveButton("OK", null)
				.setCancelable(true)
				.create().show();
    		}else {
				if (seTable.bAllowDownload || r.event.isSample || r.event.bFreeEvent){

					// Touch stays blocked until the background check either launches the player or
					// fails and calls setCanTouch.
					setNoTouch();
					Thread check = new Thread(new Runnable() {
						@Override
						public void run() {
							// Any 2xx state goes on to playback. 401 asks the user to log in
							// again; any other value reports a connection failure. Both failure
							// paths restore touch on the UI thread.
							int author = FCWAPIClient.GetAuthenticationState();
							if(author>=200 && author<=299){

								RLOverviewRow row = (RLOverviewRow)playView.getParent();
								// The 8000 ms limit counts from here, so the server notice and the
								// preference writes use part of the thumbnail wait.
								long startTime = System.currentTimeMillis();
								long limitTime = 8000;
								FCWAPIClient.notifyServerAnEventFileWatched(row.eventFiles[1].eventFileId);

								FCWAPIClient.saveForceSample(RLSetOverviewActivity.this);
								FCWAPIClient.saveDefaultHeader(RLSetOverviewActivity.this);

								ArrayList<RLEventFile> lsEventFile = seTable.getEventFiles(row);
								SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com", MODE_PRIVATE).edit();
								edit.putBoolean("OFFLINEMODE", true);
								edit.putBoolean("CHAINPLAY", false);
								edit.putBoolean("CONTINUOUSMODE", false);
								edit.putString("PLAYINGVIDEO", "");	
								// All four camera slots are cleared first, so cameras missing from
								// this set do not keep the previous set's values.
								for (int i=1; i<5; i++) {
									edit.putString("CLOUD_link_"+i, "");
									edit.putString("CLOUD_local_"+i, "");
									edit.putString("CLOUD_thumb_"+i, "");
								}
								for (RLEventFile ef : lsEventFile) {
									int cameraId = ef.cameraId;
									edit.putString("CLOUD_local_"+cameraId, ef.localUrl);
									edit.putString("CLOUD_link_"+cameraId, ef.fileLink);
									edit.putString("CLOUD_thumb_"+cameraId, ef.thumbnail);
									edit.putInt("CLOUD_eventFileId_"+cameraId, ef.eventFileId);
								}
								
								edit.putBoolean("IS_COMPLETE", curRLEvent.isComplete);
								
								edit.commit();

								
								try {
									Thread.sleep(400);
								} catch (InterruptedException e2) {
								}

								// Wait for the thumbnails of the set, up to limitTime
								for(int i = 1 ; i < 5;i++){
									// The 8 s budget is shared by all cameras. Example: camera 1
									// is found at 3 s and camera 2 never appears, so the loop
									// waits until 8 s, gives up on it and plays anyway. If the
									// screen is no longer displayed, the thread returns without
									// playing.
									if(row.eventFiles[i] != null){
										File f = new File(row.eventFiles[i].localUrl);
										String thumbPath = MySort.thumbPathForAll(f.getName());
										boolean bFound = false;
										do{
											if(bFound) break;
											File f1 = new File(thumbPath);
											if((bFound = f1.exists())== false){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {}
											}
											if(!isDisplay) return;
											if(System.currentTimeMillis() - startTime > limitTime)
												break;
										} while(true);
									}
								}
								// Launching an activity and changing views must happen on the UI
								// thread.
								runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playFunction();
                                    }
                                });
								return;
							}
							else if(author == 401){
								showRequestRelogin();
								runOnUiThread(new Runnable(){
									public void run(){
										setCanTouch();
									}
								});
							}else {
								showCantConnectToServer();
								runOnUiThread(new Runnable() {
									public void run() {
										setCanTouch();
									}
								});
							}
						}
					});
					check.start();
				}
			}
		}
	}
	
	/**
	 * Used for the status image of for-sale rows; it shows the same purchase text as a play tap.
	 */
	private class NoChangeCamTouch implements OnClickListener{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RLSetOverviewActivity.this);
			dlgAlert.setMessage(mustUpgrade)
			.setPositiveButton("OK", null)
			.setCancelable(true)
			.create().show();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * Starts polling only when the event is incomplete. Each round refreshes the event and its
	 * file list, and counts the camera-1 sets. When the count grew, it blocks touch, waits 800 ms
	 * and rebuilds on the UI thread; getSampleEvents_2 then skips rows that already exist.
	 */
	private void requestNewVideoSetForIncompleteEvent(){
		if(!curRLEvent.isComplete){
			Thread query = new Thread(new Runnable() {
				public void run() {
					// Polls every REQUEST_SLEEP_TIME (5000 ms). It stops when back is pressed, when
					// the screen is destroyed or when the event reports itself complete.
					while(!bStopRequestNewVideoSet){
						// The count is taken before this round's refresh, so it can be compared
						// with the new one.
						int setCount = curRLEvent.numberOfSets;
						RLJSONObject minh = FCWAPIClient.getPath_RLJSONObject("http://api.example/api/Events?EventId=" + curRLEvent.eventId);
						if(minh != null)
						curRLEvent.initWithCoder(minh);
						// Written into the inherited field that the UI runnable below reads later;
						// it uses the same highlight and rated-good filters and the event password
						// as the first load.
						jsonSetOverview = FCWAPIClient.getEventFile(curRLEvent.eventId, ReplayLockerControllerActivity.myInstant.g_highlighted, ReplayLockerControllerActivity.myInstant.g_ratedGood, eventPass);
						curRLEvent.numberOfSets = calSetCount(jsonSetOverview);
						// Ending the loop here still lets this round finish, so a last rebuild can
						// happen after the complete signal is sent.
						if(curRLEvent.isComplete){
							bStopRequestNewVideoSet = true;
							//Send complete signal
							RLMessage.send_mbpsinfo(RLMessage.MSG_CLOUD_COMPLETE);
						}

						
						if(!FCWAPIClient.cancelAllOperations){
							if(jsonSetOverview!=null){
								jsonSetOverview.length();
							}
							
						}
						Log.d("SetOverview", "OldSetCount:" + setCount + " CurSetCount:" + curRLEvent.numberOfSets);
						// Only a higher count rebuilds; an equal or lower count leaves the table
						// unchanged.
						if(setCount < curRLEvent.numberOfSets){
							runOnUiThread(new Runnable() {
								public void run() {
									setNoTouch();
								}
							});
							try {
								Thread.sleep(800);
							} catch (InterruptedException e) {}
							runOnUiThread(new Runnable() {
								public void run() {
									getSampleEvents_2(jsonSetOverview);
									setCanTouch();
								}
							});
						}
						
						try {
							Thread.sleep(REQUEST_SLEEP_TIME);
						} catch (InterruptedException e) {}
					}
					
				}
			});
			query.start();
		}
	}
	
	/**
	 * Pause between polling rounds. A round that rebuilds lasts at least 800 + 5000 ms plus
	 * network time.
	 */
	private static final int REQUEST_SLEEP_TIME = 5000;
	int testingNumber = 0;
	
	/**
	 * Uses the same rule as getSampleEvents_2: one set per camera-1 entry. A null array counts as
	 * 0.
	 */
	private int calSetCount(RLJSONArray g_jsonArr){
		int setCount = 0;
		if (g_jsonArr != null) {
			for (int i=0;i<g_jsonArr.length();i++)
			{
				RLJSONObject jsonE = g_jsonArr.getRLJSONObject(i);
				if(jsonE != null){
					RLEventFile eventFile = new RLEventFile();
					eventFile.initWithCoder(jsonE);
					
					if (eventFile.cameraId== 1)
						setCount += 1;
				}
			}
		}
		return setCount;
	}
	
	/**
	 * Writes one block per row: a blank line, then four camera slots of three lines each (local
	 * path, link, thumbnail), or "-" three times, then "END". getEventFiles must return a
	 * non-empty list in rising cameraId order.
	 */
	private void createListOverviewInCache(){
		String cachePath = RLConst.dataPath + "VIDEO_CACHE"  + "/listOverview.data";
		
		int n = seTable.getChildCount();
		// Creates the VIDEO_CACHE directory if it is missing; FileWriter then replaces any earlier
		// file.
		File f = new File(cachePath).getParentFile();
		if(!f.exists())
			f.mkdirs();
		try {
			FileWriter out = new FileWriter(new File(cachePath));
			for(int i = 0 ; i < n ; i++){
				out.write("\n");
				RLOverviewRow setOverview = (RLOverviewRow)seTable.getChildAt(i);
				ArrayList<RLEventFile> lsEventFile = seTable.getEventFiles(setOverview);
				int k = 0;
				RLEventFile ef = lsEventFile.get(k++);
				for(int j = 1 ; j < 5 ; j++){
					// Example: with files for cameras 1 and 3, slot 1 is written and slot 2 gets
					// dashes. Slot 3 is written, the next get throws and ef stays camera 3, so
					// slot 4 gets dashes.
					if(j == ef.cameraId){
						out.write(ef.localUrl + "\n");
						out.write(ef.fileLink + "\n");
						out.write(ef.thumbnail + "\n");
						try{
							ef = lsEventFile.get(k++); 
						}catch (IndexOutOfBoundsException e) {}
					}else out.write("-\n-\n-\n");
				}
			}
			out.write("END");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Root of the local video cache; onCreate also hands it to MySort.init.
	 */
	String eventsPath = RLConst.dataPath + "VIDEO_CACHE"  + "/";
	private SimpleDateFormat pathFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Builds eventsPath/date/teams/event/seconds_sequence.extension. Example: start time 1500 s,
	 * sequence 7, camera 1 gives "1500_0007.new"; camera 3 gives "1500_0007.3".
	 */
	private void generateLocalUrl(RLEventFile eventFile, RLEvent event){
		String dateString = pathFormatter.format(eventFile.startDate);
		String fileDirectory = eventsPath  + dateString + "/" + event.teamsDescription + "/" + event.eventDescription + "/";
		// The long division drops the milliseconds before the value becomes a double, and "%2.0f"
		// prints it with no decimals.
		double dateSeconds = eventFile.startDate.getTime() / 1000;
		String sDateSeconds = String.format("%2.0f", dateSeconds);
		String s = eventFile.cameraId == 1?".new":"." + eventFile.cameraId;
		String fileName = String.format("%s_%04d", sDateSeconds, eventFile.sequenceNumber);
		String fileUrlString = fileDirectory + fileName + s;
		
		eventFile.localUrl = fileUrlString;
	}
	
	
	/**
	 * The panel is added to boss before the lookups, because findViewById searches only views
	 * already in the activity's window.
	 */
	private void initPurcharInfoScreen(){
		purcharInfoView = (FrameLayout)View.inflate(this, R.layout.view_purchar_info, null);
		purcharInfoView.setVisibility(View.INVISIBLE);
		
		FrameLayout boss = (FrameLayout)findViewById(R.id.boss);
		boss.addView(purcharInfoView);
		
		txtPurcharInfo = (TextView)findViewById(R.id.purcharInfo);
		txtEventDetail = (TextView)findViewById(R.id.eventDetail);
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		edtPass = (EditText)findViewById(R.id.edtPass);
	}
	
	/**
	 * Slides the purchase panel up, which becomes visible only when the animation ends.
	 * Locale.ENGLISH keeps a dot in prices, so 4.5 shows "$4.50".
	 */
	public void displayPurcharInfo(RLSampleRow row, RLSearchTag.RLEvent event){
		Animation a = AnimationUtils.loadAnimation(this, R.anim.animation_in_from_bottom);
		a.setAnimationListener(new AnimationListener(){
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
				purcharInfoView.setVisibility(View.VISIBLE);
			}
		});
		purcharInfoView.startAnimation(a);;
		
		String eventDet = String.format(Locale.ENGLISH,"%s\n%s\nPrice: $%.2f", event.teamsDescription, event.eventDescription, event.fPurchasePrice);
		txtEventDetail.setText(eventDet);
		String purcharInfo = String.format(Locale.ENGLISH,"Paying $%.2f allows you to watch this game on this decive. To watch this game on a second device you must pay again on that device.", event.fPurchasePrice);
		txtPurcharInfo.setText(purcharInfo);
		edtEmail.setText(RLConst.apiUserID);
	}
	
	/**
	 * Shows the progress circle and glass, then sends the purchase from a background thread. Only
	 * the reply "OK" counts as success. Either dialog hides the circle and glass when closed.
	 */
	public void onBuy(View v){
		Toast.makeText(this, "Not implement yet.", 0).show();
		circle.setVisibility(View.VISIBLE);
		glass.setVisibility(View.VISIBLE);
		
		Thread purcharThread = new Thread(new Runnable(){
			public void run(){
				String id = edtEmail.getText().toString();
				String pass = edtPass.getText().toString();
				purcharMessage = FCWAPIClient.purcharEvent(id, pass, curRLEvent.eventId);
				if(purcharMessage.equals("OK")){
					runOnUiThread(new Runnable(){
						public void run(){
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RLSetOverviewActivity.this);
							dlgAlert.setMessage("You successfully purchar this event");
							dlgAlert.setTitle("ReplayLocker");
							dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The panel is still showing, so backFunction slides it out
									// instead of leaving the screen, as long as back is not
									// blocked.
									backFunction();
									setPurchared();
									circle.setVisibility(View.INVISIBLE);
									glass.setVisibility(View.INVISIBLE);
								}
							});
							dlgAlert.setCancelable(false);
							dlgAlert.create().show();
						}
					});
				}else{
					runOnUiThread(new Runnable(){
						public void run(){
							AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(RLSetOverviewActivity.this);
							dlgAlert.setMessage(purcharMessage);
							dlgAlert.setTitle("ReplayLocker - Purchar Fail");
							dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									circle.setVisibility(View.INVISIBLE);
									glass.setVisibility(View.INVISIBLE);
								}
							});
							dlgAlert.setCancelable(false);
							dlgAlert.create().show();
						}
					});
				}
			}
		});
		purcharThread.start();
	}
	
	/**
	 * Only flags the event copy held here; this method does not rebuild the rows.
	 */
	private void setPurchared(){
		curRLEvent.bPurchasedEvent = true;
	}
	/**
	 * Opens the registration page in whichever app handles ACTION_VIEW for that URL.
	 */
	public void onCreateAccount(View v){
		String url = "http://portal.example/account/register";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	/**
	 * Re-enables the Back button and clears the block before the base class runs its own cancel.
	 */
	@Override
	public void onCancel(View v){
		((ImageButton)findViewById(R.id.Back)).setEnabled(true);
		blockBackFunction = false;
		super.onCancel(v);
	}

	/**
	 * Clears the table's isIconClick flag when the connection-failure prompt is clicked.
	 */
	@Override
	protected void onCantConnectToServerClick() {
		((RLOverviewTable)seTable).isIconClick = false;
	}

	/**
	 * Clears the table's isIconClick flag when the log-in-again prompt is clicked.
	 */
	@Override
	protected void onRequestReloginClick() {
		((RLOverviewTable)seTable).isIconClick = false;
	}
}
