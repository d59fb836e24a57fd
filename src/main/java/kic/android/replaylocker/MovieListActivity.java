package kic.android.replaylocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import kic.android.rl.RLConst;
import kic.android.rl.RLDelayedLiveFeed_v2;
import kic.android.rl.RLMessage;
import kic.android.rl.RLTableView;
import kic.android.rl.RLTableView.RLTableRow;

import utility.MySort;
import utility.MyUtility;
import utility.MyUtility.MyOnTouchListener;

/**
 * The static fields are shared by every instance of this screen and read from other classes.
 * eventDirectory is the folder whose files become rows. myInstant points at the live instance
 * between setMyInstant and unsetMyInstant. isPlaying marks that a child screen was started from
 * here and that its stored autoplay choice must be read when it returns.
 */
public class MovieListActivity extends RLBaseActivity {
	
	/**
	 * Handler code whose message carries a ready network name in obj. Code 4000 instead asks
	 * MyUtility for the name itself.
	 */
	private final static int MSG_WIFI_NAME = 4002;
	/**
	 * Title bar height in dp. The phone layouts multiply it by RLConst.screenDensity each time
	 * they rebuild the title's params.
	 */
	private static final int TITLE_BAG_HEIGHT = 45;
	public static final String TAG = "MovieListActivity";
	public static final String REPLAY_MODE_CONST = "REPLAYMODE";
	public static String eventDirectory;
	public static MovieListActivity myInstant;
	/**
	 * Checked once per onResume. When set, a dialog that cannot be cancelled is shown, its only
	 * button leaves the screen, and the flag is cleared so the dialog appears once.
	 */
	public static boolean wrongversion = false;
	private static boolean isPlaying = false;
	
	/**
	 * Cleared at the start of every refreshFileExt_2 call.
	 */
	private static ArrayList<Bitmap> lsBmpMgr = new ArrayList<Bitmap>();
	/**
	 * Set when the multicast PIN screen was requested while this activity was hidden or the live
	 * feed was open. onResume and onBack call launchEnterMulticastPIN again while it stays set.
	 */
	public static boolean gotoMulticastPIN = false;
	
	
	/**
	 * Instance accessors over a static field, so every instance reads and writes the same value.
	 */
	public boolean isPlaying() {
		return isPlaying;
	}




	public void setPlaying(boolean isPlaying) {
		MovieListActivity.isPlaying = isPlaying;
	}




	/**
	 * Turns off the guard that makes backFunction ignore a back press within 1200 ms after
	 * onResume.
	 */
	public void setNoBackDelay() {
		bBtnBackDelay = false;
	}
	

	/**
	 * Ignored while the delayed live feed view is showing. showhideLiveModeCtrl itself only acts
	 * on phones.
	 */
	public void onShitClick(View v) {
		if (DelayedLiveFeedView.isShown()) return;
		showhideLiveModeCtrl();
	}
	
	/**
	 * When true, loadNewFile also stores ShowOffHelpDialog as false after it has added a row.
	 */
	private boolean bCheckDontShowAgain = false;
	
	@Override
	protected void onResultGotoMyLocker () {
		baseGotoMyLocker();
	}
	
	/**
	 * Any result other than FINISH_FROM_INS keeps this screen open and may chain into playing the
	 * top row.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// FINISH_FROM_INS leaves this screen as well; any other result may start the next video.
		if (resultCode == RLConst.FINISH_FROM_INS) {
			backFunction();
		} else {
			// autoPlay stays empty unless a child screen was running, so getFBInfo is read only
			// then. getFBInfo also reloads the replay mode and clears the stored value, so the
			// autoplay request is used at most once.
			String autoPlay = "";
			if (isPlaying) autoPlay = getFBInfo();
			isPlaying = false;
			if (autoPlay.equals("__new_video")) {
				// noHideGlass is raised only when the highlighted row is not row 0, the row about
				// to be played.
				if (scrollArea.highLightedUIIndex != 0) {
					noHideGlass = true;				
				}
				// The 100 ms wait runs on a worker thread, and playback of row 0 is then started
				// through runOnUiThread rather than directly inside this callback.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						runOnUiThread(new Runnable () {
							@Override
							public void run() {
								playNewVideoSet(0, true, false);
							}
						});
					}
				});
				t.start();
			}
		}
	}
	
	/**
	 * Back is swallowed while base_glass is visible. With the live feed open it closes the feed
	 * instead of leaving. Menu toggles the diagnostic labels. Both handled keys return true; any
	 * other key goes to the superclass.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (base_glass != null && base_glass.isShown()) break;
			if (DelayedLiveFeedView.isShown()) {
				onBack(null);
			} else {
				backFunction();
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			showInfo();
			break;
		default: return super.onKeyUp(keyCode, event);
        }
    
        return true;
    }
	
	/**
	 * Leaves the list. Offline it fades out with FINISH_OK. Online it flips with FINISH_FROM_ML,
	 * but a press within 1200 ms of onResume is dropped: with resume at time 0, a press at 900 ms
	 * only hides the spinner and resets the buttons, while a press at 1500 ms clears the guard and
	 * leaves.
	 */
	@Override
	public void backFunction () {
		// The low-memory dialog is dismissed and dropped before the activity starts finishing.
		if (lowMemDialog != null) {
			lowMemDialog.dismiss();
			lowMemDialog = null;
		}		
		
		if (OfflineMode) {
			MovieListActivity.this.offType = RLConst.ST_FADE;		
			setResult(RLConst.FINISH_OK);
		} else {
			
			if (bBtnBackDelay == true) {
				if (System.currentTimeMillis() - lBtnBackDelay <= 1200L) {
					// The back button's click handler made progressCircle visible before calling
					// here, so an ignored press must hide it again.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {							
							progressCircle.setVisibility(View.INVISIBLE);
						}
					});
					initBtnBg();
					return;
				} else {
					bBtnBackDelay = false;
				}
			}
			MovieListActivity.this.offType = RLConst.ST_FLIP;		
			setResult(RLConst.FINISH_FROM_ML);
		}
		
		// unknownStop is cleared because this exit is deliberate; onResume repaints the list only
		// while it is still set.
		unknownStop = false;
		base_glass.setVisibility(View.VISIBLE);
		
		// The spectator stops waiting to launch instructions, because this screen is going away.
		if (ReplayLockerControllerActivity.myInstant.spectator != null) 
			ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
		
		// API 11 and above animate back home with flipBackToHome(3) while the screen is displayed,
		// and finish directly otherwise. Offline mode and older platforms always finish.
		if (OfflineMode) {
			finish();
		} else if (Build.VERSION.SDK_INT >= 11) {
			if (!isDisplay)
				finish();
			else
				flipBackToHome(3);
    	} else {
    		finish();
    	}
	}
	
	/**
	 * Label 1 stands for the state of all four: if it is shown, all four are hidden; otherwise all
	 * four are shown. Only indexes 1 to 4 are used, matching how initDLF fills the array.
	 */
	private void showInfo() {
		int value = diagFpsBitrateLabel[1].isShown() ? View.INVISIBLE : View.VISIBLE; 
		for (int i = 1; i < 5; i++) {
			diagFpsBitrateLabel[i].setVisibility(value);			
		}
	}
	
	
	
	protected void unsetMyInstant() {
		myInstant = null;
	}
	
	protected void setMyInstant() {
		myInstant = this;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterBattery();
		
		if (RLConst.DEBUG) Log.d(TAG, "Destroy");
	}
	
	/**
	 * Saves what must outlive the pause: each row's comment through saveAllCmt, the percent toggle
	 * to config.sav, and the current text of UdpPercentageLabel under UDPPERCENT in ml_sv.com.
	 */
	@Override
	public void onPause() {
		// A pause while isPlaying is set counts as a known stop, so the repaint in onResume does
		// not run for it.
		if (isPlaying) unknownStop = false;
		
		super.onPause();
		
		if (ReplayLockerControllerActivity.myInstant.spectator != null) 
			ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
		
		// scrollArea is null in online mode until loadFiles has built the first table, so the
		// comment save is skipped then.
		if (scrollArea != null) {
			scrollArea.saveAllCmt();			
		}
		
		saveSHPer(isShowPer);
		
		SharedPreferences udpsave = getSharedPreferences("ml_sv.com", 
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor udpEdit = udpsave.edit();
		udpEdit.putString("UDPPERCENT", UdpPercentageLabel.getText()
				.toString());
		udpEdit.commit();
		
		if (RLConst.DEBUG) Log.d(TAG, "Pause");
		
	}
	
	
	@Override
	public void onResume() {
		// After an unexplained stop the list is hidden, invalidated and shown again to force a
		// full redraw.
		if (unknownStop) {
			// force the list to repaint
			mainLayer.setVisibility(View.INVISIBLE);
			mainLayer.invalidate();
			mainLayer.setVisibility(View.VISIBLE);
		}
		
		// Arms the back guard: for 1200 ms from this moment backFunction ignores back presses in
		// online mode. Offline mode never delays.
		MyUtility.showMess = false;
		if (!OfflineMode) {			
			lBtnBackDelay = System.currentTimeMillis();	
			bBtnBackDelay = true;
		} else {
			bBtnBackDelay = false;
		}
		
		updateThumbImage();
		initBtnBg();
		// offType goes back to ST_NOTHING; backFunction and the PIN launchers set it again before
		// leaving.
		offType = RLConst.ST_NOTHING;
		if (hideBtnPNV) flPlayNewVideoPack.setVisibility(View.INVISIBLE);
		else flPlayNewVideoPack.setVisibility(View.VISIBLE);
		
		// SpectatorController.mlac is pointed at this instance on every resume.
		SpectatorController.mlac = this;
		
		if (!OfflineMode) ReplayLockerControllerActivity.myInstant.spectator.LaunchInstructions();
		
		if (scrollArea != null) {
			scrollArea.updateFaveStatus();
		}
		// PLAYINGVIDEO names the file a chained playback ended on. It is removed and committed
		// before use, so it moves the highlight only once. With a phone thumbsHeight of 200 and
		// density 2, RLRowHeight is 202 and RLRowTopMargin is 76, so highlighted index 3 scrolls
		// to 3*202-76 = 530.
		SharedPreferences spPlayFile = getSharedPreferences("ml_sv.com",
				Activity.MODE_PRIVATE);
		String curVideoFile = spPlayFile.getString("PLAYINGVIDEO", "");
		if (curVideoFile != null && !curVideoFile.equals("")) {
			SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com",
					Activity.MODE_PRIVATE).edit();
			edit.remove("PLAYINGVIDEO");
			edit.commit();
			if (scrollArea != null) {
				scrollArea.calUIIndexWhenChainPlay(curVideoFile);
			}

			// Posted to the view, so the scroll runs after this method returns and uses the
			// highlightedUIIndex that calUIIndexWhenChainPlay has just set.
			mainLayer.post(new Runnable() {
				@Override
				public void run() {				
					mainLayer.scrollTo(0,
							scrollArea.highLightedUIIndex * RLRowHeight
									- RLRowTopMargin);
				}
			});
		}
		
		
		
		// onResume already runs on the UI thread, so runOnUiThread runs this stop at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				comm.stopReceiveMess();
			}
		});

		if (!OfflineMode) {
			TextView wifiName = (TextView)findViewById(R.id.wifiLabel);
			if (wifiName != null)
				wifiName.setText(MyUtility.getWifiName(MovieListActivity.this));
		}
		
		// The button clears the back guard first so backFunction leaves at once instead of
		// dropping the press.
		if (wrongversion) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage("You must update this app (FREE) from the App Store to the current version before it can be used to receive new videos");
			dlgAlert.setTitle("Version Out Of Date");
			dlgAlert.setPositiveButton("Back",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bBtnBackDelay = false;
							backFunction();
						}
					});
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
			wrongversion = false;
		}
		
		super.onResume();
		
		if (!OfflineMode){			
			TextView wifiName = (TextView)findViewById(R.id.wifiLabel);
			wifiName.setText(MyUtility.getWifiName(MovieListActivity.this));
						
			// After 800 ms (900 on tablets) the worker checks for ANYWIFI.txt in RLConst.dataPath.
			// Only when that file is absent, the screen is still displayed and the network name
			// fails isValidWifiName does it stop the spectator's wait and post
			// MSG_LAUNCH_INSTRUCTIONS through the handler.
			Thread checkWifiName = new Thread (new Runnable() {			
				@Override
				public void run() {
					int sleepTime = 800;
					if (RLConst.isTablet) sleepTime = 900;
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {						
					}
					File f = new File (RLConst.dataPath + "ANYWIFI.txt");
					if (!f.exists() && isDisplay && !MyUtility.isValidWifiName(MovieListActivity.this)) {
						ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch ();
						LaunchInstructions ();
					}
				}
			});
			checkWifiName.start();
		}
		
		// Returning here counts as seeing the new videos: their notification is cancelled and the
		// spectator's count is reset to 0.
		NotificationManager mNotifyMgr = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(RLConst.NOTI_NEW_VIDEO);
		
		if (ReplayLockerControllerActivity.myInstant.spectator != null){
			ReplayLockerControllerActivity.myInstant.spectator.nNewVideoCount = 0;
		}
		
		// PIN screens requested while this activity was hidden are opened now.
		if (gotoMulticastPIN) {
			launchEnterMulticastPIN();
		}
		
		if (gotoEventPIN) {
			lanchEnterEventPIN();
		}
		
		TextView timer = (TextView) findViewById(R.id.timerLabel);
		java.text.DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
		timer.setText(mTimeFormat.format(new Date()));
		
		// bPlayNewVideo is set by playNewVideo when it was asked to play while hidden, so the
		// deferred playback happens here. Otherwise the new-video button pack is hidden and marked
		// hidden.
		if (bPlayNewVideo) playNewVideo();
		else {
			flPlayNewVideoPack.setVisibility(View.INVISIBLE);
			hideBtnPNV = true;
		}
		
	}
	
	/**
	 * Pixel height of one table row and the offset of the first row below the top, set in
	 * onCreate. The scroll listener maps scrollY to a row index with RLRowHeight, and onResume
	 * uses both to scroll to a row.
	 */
	private int RLRowHeight;
	private int RLRowTopMargin;
	
	
	/**
	 * Loaded from string resources in onCreate. S_WAITING also acts as a marker in handler code
	 * 4000, which leaves the recording label alone while the UDP label still shows it.
	 */
	private String S_OFFLINE = "";
	private String S_WAITING = "";
	
	/**
	 * Used by lanchEnterEventPIN(boolean) to keep this screen open at least 1.5 s after creation.
	 */
	private long createActivityTime = 0L;
	
	/**
	 * Latest time text from code 4000, reset to empty each time the live feed opens.
	 */
	private String timeLabel = "";
	
	/**
	 * Background threads reach the views through this handler.
	 */
	public Handler myUpdateUIListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Looked up for every message, but only codes 4000 and MSG_WIFI_NAME use it.
			TextView wifiName = (TextView)findViewById(R.id.wifiLabel);
			
			switch (msg.what) {
			// obj is a time string. The recording label becomes the UDP label's text, a space,
			// then that time: a UDP label of 87% and a time of 00:12 give "87% 00:12". While the
			// UDP label still reads S_WAITING the recording label keeps its text.
			case 4000:
			{
				timeLabel = (String)msg.obj;
				String fps = UdpPercentageLabel.getText().toString();
				if (!fps.equals(S_WAITING))
					recodingLabel.setText(fps + " " + timeLabel);
				wifiName.setText(MyUtility.getWifiName(MovieListActivity.this));
				break;
			}
			case MSG_WIFI_NAME:
				wifiName.setText((String)msg.obj);
				break;
			// obj is a Bitmap, drawn into the ImageView of the first camera tile.
			case 4001:
				Bitmap uiImage = (Bitmap) msg.obj;
				((ImageView) DLFImage[1].getChildAt(0)).setImageBitmap(uiImage);
				break;
			// Ends either the countdown or the mode 1 display, and is ignored once the button is
			// hidden. In mode 0 it saves comments, then plays the top row unless a reload is
			// running or the table is empty; in mode 1 it slides the button away.
			case RLConst.MSG_END_ALERT:
				if (hideBtnPNV) break;
				if (InstantReplayModeIsOn == SHOW_ALL_NEW_VIDEO) { 
					scrollArea.saveAllCmt ();
					if (SpectatorController.loading || scrollArea.getChildCount() <= 0) break;
					playNewVideo();
				} else if (InstantReplayModeIsOn == 1) {
					hideNewVideoBtn();
				}				
				break;
			// The auto-play countdown runs MSG_START_ALERT (2 s image), then MSG_NEWREPLAY_1S (1 s
			// image), then MSG_NEWREPLAY_0S (0 s image), then MSG_END_ALERT, each one second apart.
			// Playback therefore starts about three seconds after MSG_START_ALERT.
			case RLConst.MSG_NEWREPLAY_0S:
				ivInstantReplay.setImageResource(R.drawable.new_replay_alert_0s);
				Message m = new Message();
				m.what = RLConst.MSG_END_ALERT;
				myUpdateUIListHandler.sendMessageDelayed(m, 1000);
				break;
			case RLConst.MSG_NEWREPLAY_1S:
				ivInstantReplay.setImageResource(R.drawable.new_replay_alert_1s);
				m = new Message ();
				m.what = RLConst.MSG_NEWREPLAY_0S;
				myUpdateUIListHandler.sendMessageDelayed(m, 1000);
				break;
			// Sent 1500 ms after playNewVideoSet starts a row.
			case RLConst.MSG_HIDE_NEWREPLAY:
				hideNewVideoBtn();
				break;
			case RLConst.MSG_UPDATE_UDP_PERCENT:
				String udpText = (String) msg.obj;
				UdpPercentageLabel.setText(udpText);
				break;
			case RLConst.MSG_SHOW_UDP_PERCENT:
				UdpPercentageLabel.setVisibility(View.VISIBLE);
				break;
			case RLConst.MSG_HIDE_UDP_PERCENT:
				UdpPercentageLabel.setVisibility(View.INVISIBLE);
				break;
			// Resets the UDP label to the offline or waiting text that matches the current mode.
			case RLConst.MSG_SHOW_WAITING:
				if (OfflineMode) {
					UdpPercentageLabel.setText(S_OFFLINE);
				} else {
					UdpPercentageLabel.setText(S_WAITING);
				}
				break;
			// MSG_START_RELOAD and MSG_END_RELOAD bracket a reload. The first keeps the scroll
			// position and shows the spinner. The second restores the position and clears
			// SpectatorController.loading, which refreshFiles set.
			case RLConst.MSG_START_RELOAD:
				// The scroll offset is kept here so MSG_END_RELOAD can put the rebuilt table back
				// at the same position.
				scrollValue = mainLayer.getScrollY();
				progressCircle.setVisibility(View.VISIBLE);
				break;
			case RLConst.MSG_END_RELOAD:
				mainLayer.scrollTo(0, scrollValue);
				progressCircle.setVisibility(View.INVISIBLE);
				SpectatorController.loading = false;
				initBtnBg();
				break;
			case RLConst.MSG_DISPLAY_TITLE:
				String strTitle = (String) msg.obj;
				title.setText(strTitle);
				break;
			// isPlaying is set so that onActivityResult reads the stored autoplay choice when
			// MyInstructionsActivity returns. Request code 4.
			case RLConst.MSG_LAUNCH_INSTRUCTIONS:
				isPlaying = true;
				MovieListActivity.this.offType = RLConst.ST_FADE;
				Intent myIntent = new Intent(MovieListActivity.this,
						MyInstructionsActivity.class);
				startActivityForResult(myIntent, 4);
				break;
			// obj is the row and arg1 the camera number, which refresh4ScrIcon parsed from the
			// file extension. A diagnostic string starting with U+FFFD, the replacement character,
			// loses its first two characters. On tablets cameras 2 to 4 write the value plus "%"
			// to their own label; camera 1 has no label here.
			case RLConst.MSG_UPDATE_4SCR_ICON: {
				RLTableRow row = (RLTableRow) msg.obj;
				int cam = msg.arg1;
				String diagMbps = MySort.getDiagnosticPercentUDPReceived(
						row.fileInfo.fileName, cam);
				if (diagMbps.length() > 0 && diagMbps.charAt(0) == '\ufffd')
					diagMbps = diagMbps.substring(2);
				if (RLConst.isTablet) {
					switch (cam) {
					case 2:
						row.per2.setText(diagMbps + "%");
						break;
					case 3:
						row.per3.setText(diagMbps + "%");
						break;
					case 4:
						row.per4.setText(diagMbps + "%");
						break;
					default:
						break;
					}
				}
				row.update4ScrIcon();
				break;
			}
			// Mode 0 raises the glass and starts the countdown. Mode 1 shows the button sliding in
			// and sends MSG_END_ALERT after 4 s, which in that mode hides it again. Mode -1 (not yet
			// chosen) ignores the message.
			case RLConst.MSG_START_ALERT:
				if (InstantReplayModeIsOn == SHOW_ALL_NEW_VIDEO) {
					// In mode 0 base_glass blocks touches on the list during the countdown.
					base_glass.setVisibility(View.VISIBLE);
					showNewVideoBtn();
					ivInstantReplay.setImageResource(R.drawable.new_replay_alert_2s);
					m = new Message ();
					m.what = RLConst.MSG_NEWREPLAY_1S;
					myUpdateUIListHandler.sendMessageDelayed(m, 1000);
				} else if (InstantReplayModeIsOn == 1) {
					showNewVideoBtn();
					m = new Message ();
					m.what = RLConst.MSG_END_ALERT;
					myUpdateUIListHandler.sendMessageDelayed(m, RLConst.AL_TIME_TO_STOP);
				}
				break;
			// Wires the touch listener and comment editor on the table's first child and forces
			// its thumbnail to reload. If that child is not an RLTableRow only the scroll offset
			// is re-applied.
			case RLConst.MSG_ADD_NEW_ROW:
				View v = scrollArea.getChildAt(0);
				if (v instanceof RLTableRow) {
					RLTableRow myRow2 = (RLTableRow) v;
					if (!RLConst.isTablet)
						myRow2._4MiniScreen.setOnTouchListener(onQuadTouchListener);
					myRow2.setCmtEditor(MovieListActivity.this);
					scrollArea.reloadCurrentThumbForce();
				}
				mainLayer.scrollTo(0, mainLayer.getScrollY());
				break;
			case RLConst.MSG_DISPLAY_TIMER:
				TextView timer = (TextView) findViewById(R.id.timerLabel);
				if (timer != null)
					timer.setText((String) msg.obj);
				break;
			// Every code without a case of its own lands here. The freshly built scrollArea
			// replaces whatever mainLayer held, and the previous table is emptied. Each new row
			// gets the comment editor and, on phones, the camera-cycling touch listener. If
			// SpectatorController.forceStopReload is set, the wiring loop stops early and clears
			// the flag.
			default:
				mainLayer.removeAllViews();
				if (preScrollArea != null) {
					preScrollArea.removeAllViews();
				} // let the memory can be GC
				int n = scrollArea.getChildCount();
				for (int i = 0; i < n; i++) {
					if (SpectatorController.forceStopReload == true) {
						SpectatorController.forceStopReload = false;
						break;
					}
					RLTableRow myRow = (RLTableRow) scrollArea.getChildAt(i);
					myRow.setCmtEditor(MovieListActivity.this);
					if (!RLConst.isTablet)
						myRow._4MiniScreen.setOnTouchListener(onQuadTouchListener);
				}
				
				// An empty Faves table gets ReplayLockerControllerActivity.NoList as its only
				// child, while an empty All table stays empty. Other code here checks whether
				// child 0 is an RLTableRow before casting, which covers this placeholder.
				if (scrollArea.getChildCount() == 0) {					
					if (sortText.equals("Faves")) {
						scrollArea.addView(ReplayLockerControllerActivity.NoList);
					}
				}
				mainLayer.addView(scrollArea);
				// Remembered so the next swap empties this table.
				preScrollArea = scrollArea;

				// MSG_END_RELOAD follows 100 ms later, so the new table is laid out before the old
				// scroll position is restored.
				m = new Message();
				m.what = RLConst.MSG_END_RELOAD;
				myUpdateUIListHandler.sendMessageDelayed(m, 100);
				break;
			}
		}
	};
	
	
	/**
	 * The ScrollView built in onCreate. After each swap in the handler's fallback branch it holds
	 * just the current scrollArea.
	 */
	private ScrollView mainLayer;
	/**
	 * Replaced on every loadFiles by a new table built off the UI thread; it reaches the screen
	 * only when the handler's fallback branch attaches it.
	 */
	private RLTableView scrollArea;
	private ImageButton recordButton;
	private ImageButton btnShowPer;
	/**
	 * Either "All" or "Faves". loadNewFile appends rows only in "All", and initBtnBg picks the
	 * sort icon from it.
	 */
	public String sortText = "All";
	public boolean CONTINUOUS_SPORTS_MODE = false;
	public boolean OfflineMode = false;
	/**
	 * Toggled by the sort button and forced back to false when a popup playback starts from the
	 * Faves view; sortFavoritesOnly and sortText are set alongside it.
	 */
	private boolean sortByFave = false;
	/**
	 * Created by loadDelayedLiveFeedVC and dropped by unloadDelayedLiveFeedVC or
	 * cleanDelayedLiveFeedVC. The record methods check it for null before forwarding.
	 */
	public RLDelayedLiveFeed_v2 delayedLiveFeedVC_v2;
	public FrameLayout DelayedLiveFeedView;
	public boolean RunningContinuousSportModeBOOL;
	private ProgressBar progressCircle;
	/**
	 * The table that was on screen before the current reload. The handler's fallback branch
	 * empties it before showing the new one.
	 */
	private LinearLayout preScrollArea;
	private int scrollValue;
	
	private Button btnDelayedLiveFeed;
	private TextView title;
	/**
	 * Set by the first setServerTimeOriginWith call and cleared again in onCreate.
	 */
	private boolean ServerOriginTimeAlreadySet;
	/**
	 * Local wall-clock time and the server's stamp captured together; both are handed to
	 * RLDelayedLiveFeed_v2 when it is created.
	 */
	long serverOriginDate, serverOriginTimeStamp;
	private AlertDialog lowMemDialog;
	/**
	 * Receives numbered commands through MyUtility.ReceiveMessFromSeekVideo; onResume stops it.
	 */
	public MLReceiveMessFromSeekVideo comm = new MLReceiveMessFromSeekVideo();
	
	/**
	 * Maps incoming command numbers onto actions of this screen in handleMess. Numbers other than
	 * the constants below are ignored.
	 */
	public class MLReceiveMessFromSeekVideo extends MyUtility.ReceiveMessFromSeekVideo {
		
		private static final int RECORD_CLICKED = 2019;
		
		private static final int NEW_INTENT_CLOSE_APP = 2020;
		
		private static final int WAKE_UP = 2032;
		private static final int GOTO_SLEEP = 2031;
		
		private static final int RELOGIN_SAMPLE = 2025;
		private static final int RELOGIN_SEARCH = 2026;
		
		
		
		@Override
		public void startReceiveMess() {
			// Stores recordButtonStat + 1 as recordStatus in recordstatus.com before listening:
			// the initial -1 becomes 0, and standby, recording and record-all become 1, 2 and 3.
			SharedPreferences.Editor commSen = 
					getSharedPreferences("recordstatus.com", 
							Activity.MODE_PRIVATE).edit();
			
			commSen.putInt("recordStatus", recordButtonStat + 1);
			commSen.commit();
			
			super.startReceiveMess();
		}
		
		@Override
		protected void handleMess(int mess, String tmpS) {
			switch (mess) {
			case RELOGIN_SAMPLE:
				WebSample_relogin();
				break;
			case RELOGIN_SEARCH:
				WebSearch_relogin();
				break;
			case WAKE_UP:	
				ReplayLockerControllerActivity.aquireWakeLock ();
				break;
			case GOTO_SLEEP:	
				ReplayLockerControllerActivity.releaseWakeLock ();
				break;	
			case RECORD_CLICKED: 
				recordClicked();
				break;
			// Sets bStopReceiveMess, then finishes and calls onResume and onPause directly. Their
			// bodies therefore run right away, including the saving done in onPause.
			case NEW_INTENT_CLOSE_APP:
				bStopReceiveMess = true;				
				MovieListActivity.this.finish();
				MovieListActivity.this.onResume();
				MovieListActivity.this.onPause();
				break;
			default: break;
			}
		}
	}
	
	/**
	 * Only the first call after onCreate counts: it pairs the current local time with the server's
	 * stamp, and later calls are ignored.
	 */
	public void setServerTimeOriginWith(long originTimeStamp) {
		if (!ServerOriginTimeAlreadySet) {
			ServerOriginTimeAlreadySet = true;
			serverOriginDate = System.currentTimeMillis();
			serverOriginTimeStamp = originTimeStamp;
		} 
	}
	
	/**
	 * Can be called from any thread: the text is kept in tmpUdpString and applied on the UI
	 * thread. If a second call comes before the first runnable runs, both runnables show the later
	 * text.
	 */
	public void updateUdpPercentOnscreen(String percentage) {
		tmpUdpString = percentage;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UdpPercentageLabel.setText(tmpUdpString);
			}
		});
	}
	
	/**
	 * Despite its name, this only resets the label's text through MSG_SHOW_WAITING; visibility is
	 * handled by MSG_SHOW_UDP_PERCENT.
	 */
	public void showUdpPercentLabel() {
		Message m = new Message ();
		m.what = RLConst.MSG_SHOW_WAITING;
		myUpdateUIListHandler.sendMessage(m);
	}
	
	/**
	 * True while refreshFiles' worker is running clearAll and loadFiles. playNewVideoSet waits on
	 * it.
	 */
	private boolean lowLoadingFile = false;
	/**
	 * SpectatorController.loading makes this a single-flight reload: a call during a reload
	 * returns at once. The flag is cleared on the UI thread by MSG_END_RELOAD, not when the worker
	 * ends, so the guard also covers the swap into mainLayer.
	 */
	public synchronized void refreshFiles() {
		if (SpectatorController.loading) return;
		SpectatorController.loading = true;		
		lowLoadingFile = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {				
				clearAll();
				loadFiles();
				lowLoadingFile = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						scrollArea.updateFaveStatus();
					}
				});
			}
		});
		t.start();
	}
	
	/**
	 * Points this screen and MySort at the new folder, and stores it as PLAYINGFOLDER once an
	 * instance exists to own the preferences.
	 */
	public static void updateDirectory(String newDir) {
		eventDirectory = newDir;
		MySort.directory = newDir;

		if (myInstant != null) {
			SharedPreferences.Editor edit = myInstant.getSharedPreferences("ml_sv.com",
					Activity.MODE_PRIVATE).edit();
			edit.putString("PLAYINGFOLDER", eventDirectory);
			edit.commit();			
		}
	}
	
	/**
	 * Marks the current table as the one to empty, then posts MSG_START_RELOAD, which saves the
	 * scroll offset and shows the spinner while the new table is built.
	 */
	public void clearAll() {		
		preScrollArea = scrollArea;
		
		Message m = new Message ();
		m.what = RLConst.MSG_START_RELOAD;
		myUpdateUIListHandler.sendMessage(m);
	}
	
	/**
	 * Skipped while the new-video button pack is on screen. The calling thread sleeps in 100 ms
	 * steps until no reload is running, then MSG_START_ALERT starts the countdown or slide-in.
	 */
	public void alertNewFile() {
		if (!flPlayNewVideoPack.isShown()) {
			try {
				while (SpectatorController.loading) 
					Thread.sleep(100);
			} catch (InterruptedException e) {}
			
			Message m = new Message ();
			m.what = RLConst.MSG_START_ALERT;
			myUpdateUIListHandler.sendMessage(m);
		}
	}
	
	/**
	 * Runs on refreshFiles' worker thread. If the event directory cannot be listed (File.list
	 * returns null), no table is built and no message is sent.
	 */
	public void loadFiles() {		
		String thumbDir = eventDirectory + "thumbs/";
		String dataDir = eventDirectory + "data/";
		boolean canRun = true;

		File f = new File(eventDirectory);
		String[] fileList = f.list();

		if (fileList == null) {
			canRun = false;
		} else {
			// Rows are added in sorted file-name order.
			Arrays.sort(fileList);

			createNeededFolder(eventDirectory, thumbDir, dataDir);

			// The highlighted file is handed to RLTableView before the rebuild, so the new table
			// can mark the same file.
			if (scrollArea != null) {
				RLTableView.strUpdateSelected = scrollArea.highLightedFile;
			}
			// The Faves view accepts only .fave files; the All view accepts .1, .fave and .new.
			if (sortFavoritesOnly) {
				String[] allowExt = { "fave" };
				scrollArea = refreshFileExt_2(allowExt, fileList,
						eventDirectory, thumbDir, opt,
						cameraNumberForThumbs, this, isShowPer);
				scrollArea.reloadThumb(0);
			} else {
				String[] allowExt = { "1", "fave", "new" };
				scrollArea = refreshFileExt_2(allowExt, fileList,
						eventDirectory, thumbDir, opt,
						cameraNumberForThumbs, this, isShowPer);
				scrollArea.reloadThumb(0);
			}
			
			// Thumbnails start loading from row 0, and setLoading receives glass as its second
			// argument.
			scrollArea.setLoading(null, glass);
			
			// reinitSHPer changes views, so it runs on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reinitSHPer();
				}
			});			
		}
		if (canRun) {
			// Sent with what left at 0, so it reaches the handler's fallback branch unless a named
			// case shares that value.
			Message m = new Message ();
			myUpdateUIListHandler.sendMessage(m);			
		}
	}

	/**
	 * Adds one row for a newly arrived file without a full rebuild, and only in the All view. The
	 * row work runs on the UI thread, with tmpFN carrying the name there.
	 */
	public void loadNewFile(String fileName) {
		if (!sortText.equals("All")) return;
		MyUtility.showMess = false;
		String thumbDir = eventDirectory + "thumbs/";
		String dataDir = eventDirectory + "data/";

		File f = new File(eventDirectory);
		String[] fileList = f.list();

		if (fileList != null) {
			createNeededFolder(eventDirectory, thumbDir, dataDir);
			
			tmpFN = fileName;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String tmpP = eventDirectory + tmpFN;
					String tmpE = MySort.getFileExtension(tmpP);
					// The new row gets the index one past the highest existing one: a highest
					// index of 4 gives 5. An empty table gives 0 and skips the duplicate check.
					int nFileCount = scrollArea.getMaxIndex() + 1;
					if (nFileCount > 0) {
						// No row is added when the last row already has this path, or when the
						// last child is not an RLTableRow.
						View v = scrollArea.getChildAt(scrollArea.getChildCount() - 1);
						if (v instanceof RLTableRow) {
							RLTableRow r = (RLTableRow) v;
							if (r.fileInfo.path.equals(tmpP)) return;
						} else return;
					}
					// A new row also turns off the help info shown before any video existed, both
					// in the controller and in config.sav.
					if (addRow(scrollArea, tmpFN, tmpP, tmpE, opt,
							cameraNumberForThumbs, nFileCount)) {
						Message m = new Message ();
						m.what = RLConst.MSG_ADD_NEW_ROW;
						myUpdateUIListHandler.sendMessage(m);
						
						ReplayLockerControllerActivity.myInstant.bShowHelpDialog = false;
						SharedPreferences.Editor showHelp = getSharedPreferences("config.sav",
								Activity.MODE_PRIVATE).edit();
						showHelp.putBoolean("ShowHelpInfo",
								false);
						showHelp.commit();
						
						if (bCheckDontShowAgain) {
							showHelp.putBoolean("ShowOffHelpDialog", false);
							showHelp.commit();
						}
					}
				}
			});
		}
	}
	
	private String tmpFN;
	/**
	 * Builds a table for eventDirectory without an instance: camera 1 thumbnails, percent labels
	 * hidden, and the given activity as the row owner. Returns null when the directory cannot be
	 * listed.
	 */
	public static RLTableView firstLoadOffFile (Activity act) {
		String thumbDir = eventDirectory + "thumbs/";
		String dataDir = eventDirectory + "data/";

		File f = new File(eventDirectory);
		String[] fileList = f.list();

		// Full-size decoding in RGB_565, which stores 2 bytes per pixel instead of the 4 of
		// ARGB_8888.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize = 1;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		RLTableView view;
		if (fileList == null) {
			view = null;			
		} else {
			Arrays.sort(fileList);

			createNeededFolder(eventDirectory, thumbDir, dataDir);

			{
				String[] allowExt = { "1", "fave", "new" };
				view = refreshFileExt_2(allowExt, fileList,
						eventDirectory, thumbDir,
						opt, 1, act, false);
			}		
		}
		
		return view;
	}

	
	/**
	 * Full-size RGB_565 decode options for thumbnails, set in init. MySort receives a separate set
	 * that decodes at half size.
	 */
	private BitmapFactory.Options opt;
	/**
	 * Cycled from 1 to 4 by OnQuadTouchListener.
	 */
	public int cameraNumberForThumbs; // we use this value to paint the thumbs
	                                   // that are displayed along with file
	                                   // list
	private SimpleDateFormat simDateFormat;
	private boolean sortFavoritesOnly; // we keep this value that we can select the
	                           // favorite to display only
	
	
	private void initStatic() {
		// Clears the shared folder before onCreate reads EVENTS_DIRECTORY from the intent.
		eventDirectory = "";
	}
	
	private void init() {
		// With no folder from the intent, it falls back to Replay_Locker_Data under the app's file
		// directory and stores it through updateDirectory. Otherwise the title is built from the
		// folder's parents.
		if (MovieListActivity.eventDirectory == null || MovieListActivity.eventDirectory.equals("")) {
			File f = MyUtility.getAppFileDirectory(MovieListActivity.this);
			eventDirectory = f.getAbsolutePath();
			eventDirectory += "/Replay_Locker_Data/";
			updateDirectory(eventDirectory);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DisplayTitleInfo();
				}
			});
		}
				
		// The date format for MySort is pinned to GMT so its output does not shift with the device
		// time zone. "kk" is the 1-24 hour of the day.
		simDateFormat = new SimpleDateFormat("yyyy-MM-dd kk_mm_ss ZZZZ");
		simDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		cameraNumberForThumbs = 1; // default camera1
		sortFavoritesOnly = false;
		opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inSampleSize = 1;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.Options optSort = new BitmapFactory.Options();
		optSort.inPurgeable = true;
		optSort.inInputShareable = true;
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
		optSort.inSampleSize = 2;
		optSort.inPreferredConfig = Bitmap.Config.RGB_565;

		MySort.init(optSort, simDateFormat, eventDirectory);
	}

	/**
	 * Shared by every phone row's four-screen icon; each touch advances the thumbnail camera for
	 * the whole table.
	 */
	public OnQuadTouchListener onQuadTouchListener;

	private ImageButton shCtrl;
	/**
	 * Whether rows show their percent labels. Stored in config.sav by saveSHPer and read by
	 * loadSHPer, which defaults to true.
	 */
	private boolean isShowPer;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Start time for the 1.5 s minimum that lanchEnterEventPIN(boolean) keeps.
		createActivityTime = System.currentTimeMillis();
		
		S_OFFLINE = getResources().getString(R.string.offline);
		S_WAITING = getResources().getString(R.string.waiting);
		
		super.onCreate(savedInstanceState);
		
		// The result stays RESULT_CANCELED unless backFunction or the PIN launchers set another
		// one.
		setResult(RESULT_CANCELED);
		
		// When the controller is flagged to die, this screen finishes and the process exits before
		// anything is set up.
		if (ReplayLockerControllerActivity.mustDie) {			
			finish();
			System.exit(1);
		}
			
		if (RLConst.DEBUG) Log.d(TAG, "Create");
		

		
		setContentView(R.layout.movie_list_view);
		
		registerBattery();
		
		initStatic();
		
		ServerOriginTimeAlreadySet = false;

		// The launching intent must carry extras: OFFLINE_MODE and EVENTS_DIRECTORY come from
		// them.
		Bundle bundle = MovieListActivity.this.getIntent().getExtras();
		OfflineMode = bundle.getBoolean("OFFLINE_MODE");
		eventDirectory = bundle.getString("EVENTS_DIRECTORY");
		RunningContinuousSportModeBOOL = false;
		// A missing controller or spectator shows up as a NullPointerException, which is swallowed
		// so creation continues.
		try {
		 ReplayLockerControllerActivity.myInstant.spectator.oldDirectory = "";
		} catch (NullPointerException nulle) {
			
		}
		
		// glass consumes every touch while it is visible, so showing it blocks the screen beneath.
		glass = (ImageView) findViewById(R.id.protectglass);
		glass.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				return true;
			}
		});
		
		progressCircle = (ProgressBar) findViewById(R.id.ProgressCircle);
		// The scroll listener maps the top offset to a row number and reloads thumbnails only when
		// that number changes. With RLRowHeight 202, a scrollY of 450 gives 450/202+1 = 3. A table
		// whose only child is the placeholder is not reloaded.
		mainLayer = new ScrollView(this) {
			int curIndex = 0; 
			@Override
						
			protected void onScrollChanged(int l, int t, int oldl, int oldt) { 
				int index = t / RLRowHeight + 1;
				
				if (curIndex != (index)) {
					curIndex = index;
					boolean canReload = true;
					if (scrollArea.getChildCount() == 1) {
						View v = scrollArea.getChildAt(0);
						if (!(v instanceof RLTableRow)) 
							canReload = false;
					}
					if (canReload)
						scrollArea.reloadThumb(curIndex);
				}
				super.onScrollChanged(l, t, oldl, oldt);
			}
		};
				
		LinearLayout boss = (LinearLayout) findViewById(R.id.boss);
		LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		fp.gravity = Gravity.TOP | Gravity.LEFT;
		boss.addView(mainLayer, fp);

		onQuadTouchListener = new OnQuadTouchListener();

		ibtnBack = (ImageButton) findViewById(R.id.Back);
		// The spinner is shown first; backFunction hides it again if it ignores this press.
		ibtnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					
    					progressCircle.setVisibility(View.VISIBLE);
    					
    				}
    			});
        		backFunction();
        		
        	}
		});

		btnSort = (ImageButton) findViewById(R.id.Sort);
		// While a reload runs, the button only resets its background. Otherwise it disables itself
		// (initBtnBg re-enables it after MSG_END_RELOAD), saves comments, flips between All and
		// Faves, and reloads. Rows are removed at once only when displayOutOfRam returns false;
		// showMess is off during that call and turned on after it.
		btnSort.setOnTouchListener(new MyOnTouchListener(
										R.drawable.notfave_toolbar, 
										R.drawable.notfave_highlighted) {

					@Override
					protected void myAction(View v, MotionEvent event) {
						if (SpectatorController.loading) {
							v.setBackgroundResource(R.drawable.xml_bg_btn_blue);
							return;
						}
						ImageButton ibtn = (ImageButton)v;
						ibtn.setEnabled(false);
						sortByFave = !sortByFave;
						scrollArea.saveAllCmt();
						MyUtility.showMess = false;
						if (!MyUtility.displayOutOfRam(MovieListActivity.this))
							scrollArea.removeAllViews();
						MyUtility.showMess = true;
						if (!sortByFave) {
							sortText = "All";
							sortFavoritesOnly = false;
							normal = R.drawable.notfave_toolbar;
						} else {
							sortText = "Faves";
							sortFavoritesOnly = true;
							normal = R.drawable.fave;
						}
						refreshFiles();
					}
				});
		
		
		// Overwritten by initSHPer below, so this value only lasts until then.
		isShowPer = true;
		btnShowPer = (ImageButton) findViewById(R.id.ShowPer);
		// Phones drop the percent button from its parent, leaving btnShowPer null; reinitSHPer
		// only touches it on tablets.
		if (!RLConst.isTablet) {
			LinearLayout ln = (LinearLayout)btnShowPer.getParent();
			ln.removeView(btnShowPer);
			btnShowPer = null;
		} else {
		
			btnShowPer.setOnTouchListener(new MyOnTouchListener(
						-1, 
						-1) {
				@Override
				protected void myAction(View v, MotionEvent event) {
					// Flips the percent labels on every row. When the first child is the
					// placeholder, only the button icon changes.
					isShowPer = !isShowPer;
					int n = scrollArea.getChildCount();
					if (isShowPer) {
						btnShowPer.setImageResource(R.drawable.percent_toggle_on);						
					} else {
						btnShowPer.setImageResource(R.drawable.percent_toggle_off);
					}
					if (n > 0) {
						View tmpV = scrollArea.getChildAt(0);
						if (!(tmpV instanceof RLTableRow)) return;
					}				
					scrollArea.isShowPer = isShowPer;
					RLTableRow row;
					for (int i = 0; i < n; i++) {
						row = (RLTableRow)scrollArea.getChildAt(i);
						row.showhidePer();
					}
				}				
			});
		}
		ivInstantReplay = (ImageView) findViewById(R.id.NewVideoAutoPlay);
		
		flPlayNewVideoPack = (FrameLayout)findViewById(R.id.NewVideoButtonPack);
		// Starts from whether the pack is showing right after setContentView.
		hideBtnPNV = !flPlayNewVideoPack.isShown();
		
		btnCancelNewVideo = (ImageButton)findViewById(R.id.NewVideoButtonCancel);
		btnPlayNewVideo = (ImageView) findViewById(R.id.NewVideoButton);
		// Plays only when no reload runs and the table has rows. PLAYONE is stored as true before
		// playing, and the pack is hidden afterwards.
		btnPlayNewVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
				scrollArea.saveAllCmt ();
				if (!SpectatorController.loading && scrollArea.getChildCount() > 0) {
					SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com",
							Activity.MODE_PRIVATE).edit();
					edit.putBoolean("PLAYONE", true);
					edit.commit();					
					playNewVideoSet (0, true, false);
					
					flPlayNewVideoPack.setVisibility(View.INVISIBLE);
					hideBtnPNV = true;
				}
			}
		});
		
		// The dialog is asked online only. setInstantReplayMode(-1) hides all the new-video views
		// until a choice is made.
		showInstantReplayModeAlert();
		setInstantReplayMode(InstantReplayModeIsOn);
		
		title = (TextView) findViewById(R.id.title2);
				
		wifiLabel = (TextView)findViewById(R.id.wifiLabel);
		
		init();
		initSHPer();
		
		checkFullMemomry();
		
		// Online, the list is loaded from disk in the background. Offline, the table that
		// OfflineSpectatorActivity built is reused, and the activity finishes if there is none.
		if (!OfflineMode){
			isShowPer = loadSHPer();
			refreshFiles();			
		} else {		
			CONTINUOUS_SPORTS_MODE = false;
			scrollArea = OfflineSpectatorActivity.videoList;
			if (scrollArea == null) { 
				finish();
				return;
			}
			scrollArea.reloadThumb(0);
			scrollArea.setCurActivity(this);
			scrollArea.setLoading(null, glass);
			scrollArea.isShowPer = isShowPer;
			// A message with no code attaches the reused table through the handler's fallback
			// branch, the same path an online reload ends with.
			myUpdateUIListHandler.sendMessage(new Message());
		}
		
		
		
		// PLAYONE is cleared on every creation, so a one-shot play request does not carry over to
		// a new list.
		SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com",
				Activity.MODE_PRIVATE).edit();
		edit.putString("PLAYINGFOLDER", eventDirectory);
		edit.remove("PLAYONE");
		edit.commit();
		
		initDLF();

		// Worked tablet example: thumbsHeight 300 and density 2 give a row height of 300+110+2 =
		// 412 px and a top margin of 144 px.
		if (RLConst.isTablet) {
			RLRowHeight = RLConst.thumbsHeight + (int)(55 * RLConst.screenDensity) + (2);
			RLRowTopMargin = (int)(72 * RLConst.screenDensity);
		} else {
			RLRowHeight = RLConst.thumbsHeight + (2);
			RLRowTopMargin = (int)(38 * RLConst.screenDensity);
		}
		
		base_glass = glass;
		
		// The status bar is taken as 25 dp: at density 1.5 that is ceil(37.5) = 38 px, and mlBoss
		// gets the screen height minus that.
		int statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);
		
		UdpPercentageLabel = (TextView) findViewById(R.id.UdpPercentLabel);
		if (OfflineMode)
			UdpPercentageLabel.setText(S_OFFLINE);
		else 
			UdpPercentageLabel.setText(S_WAITING);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				RLConst.deviceScreenHeight - statusBarHeight);
				
		lp.gravity = Gravity.BOTTOM;
		mlBoss.setLayoutParams(lp);
		
		// The network name label sits at the top right, 26 dp tall, between the screen centre plus
		// 45 dp and a right margin of 110 dp on tablets or 92 dp on phones.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, (int)(26 * RLConst.screenDensity));
		
		if (RLConst.isTablet) {
			lp1.gravity = Gravity.TOP | Gravity.RIGHT;
			lp1.rightMargin = (int)(110 * RLConst.screenDensity);
			lp1.leftMargin = RLConst.deviceScreenWidth/2 + (int)(45 * RLConst.screenDensity);
		} else {
			lp1.gravity = Gravity.TOP | Gravity.RIGHT;
			lp1.rightMargin = (int)(92 * RLConst.screenDensity);
			lp1.leftMargin = RLConst.deviceScreenWidth/2 + (int)(45 * RLConst.screenDensity);
			wifiLabel.setTextSize(15);
		}
			
		wifiLabel.setLayoutParams(lp1);
		
		// The offline help overlay is shown once, then its flag is cleared on the offline
		// activity.
		if (OfflineMode && OfflineSpectatorActivity.myInstant.bShowMovieListHelp) {
			generateIntructionView();
			OfflineSpectatorActivity.myInstant.bShowMovieListHelp = false;
		}
	}
	
	/**
	 * Builds a new table for one folder: every listed regular file whose extension is in ext
	 * becomes a row, numbered 0, 1, 2 in list order. Nothing is added when the folder is
	 * RLConst.dataPath itself. If forceStopReload is seen, the flag is cleared and the rows added
	 * so far are returned.
	 */
	private static RLTableView 
		refreshFileExt_2(String[] ext, String[] fileList, String directory,
			String thumbDir, BitmapFactory.Options opt, int cameraView,
			Activity act, boolean showPer) { //showing the percent	
		lsBmpMgr.clear();
		RLTableView myTable = new RLTableView(act, 
				MovieListActivity.class, cameraView, 
				ReplayLockerControllerActivity.myInstant.blankThumb);
		myTable.isShowPer = showPer;
		String fileName, fileExtension, path;
		int nFileCount = 0;
		boolean bFound;
		File file;
		
		if (!directory.equals(RLConst.dataPath)) {			
			for (int i=0; i < fileList.length; i++) {
				if (SpectatorController.forceStopReload == true) {
					SpectatorController.forceStopReload = false;
					return myTable;
				}
				fileName = fileList[i];
				path = directory + fileName;

				// check file extension
				file = new File(path);
				// A name that makes getFileExtension throw IndexOutOfBoundsException gets an empty
				// extension, which matches no allowed one.
				fileExtension = "";
				try {
					fileExtension = MySort.getFileExtension(path);
				} catch (java.lang.IndexOutOfBoundsException e) {
					fileExtension = "";
				}

				// see if matches one of our allow file extensions
				if (file.exists() && !file.isDirectory()) {
					bFound = false;
					for (String s : ext) {
						if (fileExtension.equals(s)) {
							bFound = true;
							break;
						}
					}
					
					if (bFound) {
						// Existence is checked again after removeRedundantVideo, and the row is
						// added only if the file is still there.
						MyUtility.removeRedundantVideo(path);
						if (file.exists()) {
							nFileCount++;
							addRow(myTable, fileName, path, fileExtension, opt,
									cameraView, nFileCount-1);
						}
					}
				}
			} // end for loop: fileList
		}
		
		return myTable;
	}


	/**
	 * Fills thumbImagePath slot 0 for the main file and slots 1 to 3 for cameras 2 to 4. Missing
	 * thumbnails are written as JPEG at quality 20, and existing ones that fail to decode are
	 * deleted. A slot becomes empty when no image can be made, and stays as passed in when that
	 * camera's file is absent.
	 */
	private static void createThumbImage(String fileName,
			String[] thumbImagePath, BitmapFactory.Options opt) {
		// creates the missing thumb images of a set's camera files in the
		// 'thumbs' folder
		String fileNameWithNoExt = MySort.deleteFileExtension(fileName);

		// A name containing .1, .fave or .new is used as it is. Any other name, such as one ending
		// in .2, is swapped for the set's .1, then .fave, then .new file, whichever exists first,
		// and kept if none does.
		if (!(fileName.contains(".1") || fileName.contains(".fave") || fileName
				.contains(".new"))) { // not the main file: look up the set's
										// .1, .fave or .new file
			File f = new File(eventDirectory + fileNameWithNoExt + ".1");
			if (f.exists())
				fileName = f.getName();
			else {
				File f1 = new File(eventDirectory + fileNameWithNoExt + ".fave");
				if (f1.exists())
					fileName = f1.getName();
				else {
					File f2 = new File(eventDirectory + fileNameWithNoExt
							+ ".new");
					if (f2.exists())
						fileName = f2.getName();
				}
			}
		}

		thumbImagePath[0] = MySort.thumbPathForMain(fileName);
		if (!MySort.thumbExistsForMain(fileName)) {
			// create thumb image

			Bitmap b = MySort.getThumbImage(fileName);
			if (b == null) {
				thumbImagePath[0] = "";
			} else {
				// save thumb image
				try {
					FileOutputStream fos = new FileOutputStream(new File(
							thumbImagePath[0]));
					DataOutputStream dos = new DataOutputStream(fos);
					b.compress(Bitmap.CompressFormat.JPEG, 20, dos);
					dos.close();
					fos.close();
				} catch (FileNotFoundException e) {

				} catch (IOException e) {

				}
			}
		} else {
			// the thumb image exists; delete it if it can't be decoded
			Bitmap tmpB = BitmapFactory.decodeFile(thumbImagePath[0], opt);
			// The unreadable thumbnail is deleted; the slot keeps its path.
			if (tmpB == null) {
				tmpB = MySort.getThumbImage(fileName);
				File ftmp = new File(thumbImagePath[0]);
				ftmp.delete();
			}
		}

		// create thumb for .4 file
		fileName = fileNameWithNoExt + ".4";
		// Cameras 4, 3 and 2 follow the same steps as the main file, writing into slots 3, 2 and 1
		// respectively.
		if (MySort.dotSfileExists(fileName)) {
			String dotSfileName = MySort.dotSname(fileName);
			thumbImagePath[3] = MySort.thumbPathForDotS(dotSfileName);
			if (!MySort.thumbExistsForDotS(dotSfileName)) {
				Bitmap b4 = MySort.getThumbImage(dotSfileName);
				if (b4 == null) {
					thumbImagePath[3] = "";
				} else {
					// save thumb image
					try {
						FileOutputStream fos = new FileOutputStream(new File(
								thumbImagePath[3]));
						DataOutputStream dos = new DataOutputStream(fos);
						b4.compress(Bitmap.CompressFormat.JPEG, 20, dos);
						dos.close();
						fos.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {

					}
				}
			} else {
				// the thumb image exists; delete it if it can't be decoded
				Bitmap tmpB = BitmapFactory.decodeFile(thumbImagePath[3], opt);
				if (tmpB == null) {
					tmpB = MySort.getThumbImage(fileName);
					File ftmp = new File(thumbImagePath[3]);
					ftmp.delete();
				}
			}
		}

		// create thumb for .3 file
		fileName = fileNameWithNoExt + ".3";
		if (MySort.dot3fileExists(fileName)) {
			String dot3fileName = MySort.dot3name(fileName);
			thumbImagePath[2] = MySort.thumbPathForDot3(dot3fileName);
			if (!MySort.thumbExistsForDot3(dot3fileName)) {
				Bitmap b3 = MySort.getThumbImage(dot3fileName);
				if (b3 == null) {
					thumbImagePath[2] = "";
				} else {
					// save thumb image
					try {
						FileOutputStream fos = new FileOutputStream(new File(
								thumbImagePath[2]));
						DataOutputStream dos = new DataOutputStream(fos);
						b3.compress(Bitmap.CompressFormat.JPEG, 20, dos);
						dos.close();
						fos.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {

					}
				}
			} else {
				// the thumb image exists; delete it if it can't be decoded
				Bitmap tmpB = BitmapFactory.decodeFile(thumbImagePath[2], opt);
				if (tmpB == null) {
					tmpB = MySort.getThumbImage(fileName);
					File ftmp = new File(thumbImagePath[2]);
					ftmp.delete();
				}
			}
		}

		// create thumb for .2 file
		fileName = fileNameWithNoExt + ".2";
		if (MySort.dot2fileExists(fileName)) {
			String dot2fileName = MySort.dot2name(fileName);
			thumbImagePath[1] = MySort.thumbPathForDot2(dot2fileName);
			if (!MySort.thumbExistsForDot2(dot2fileName)) {
				Bitmap b2 = MySort.getThumbImage(dot2fileName);
				if (b2 == null) {
					thumbImagePath[1] = "";
				} else {
					// save thumb image
					try {
						FileOutputStream fos = new FileOutputStream(new File(
								thumbImagePath[1]));
						DataOutputStream dos = new DataOutputStream(fos);
						b2.compress(Bitmap.CompressFormat.JPEG, 20, dos);
						dos.close();
						fos.close();
					} catch (FileNotFoundException e) {

					} catch (IOException e) {

					}
				}
			} else {
				// the thumb image exists; delete it if it can't be decoded
				Bitmap tmpB = BitmapFactory.decodeFile(thumbImagePath[1], opt);
				if (tmpB == null) {
					tmpB = MySort.getThumbImage(fileName);
					File ftmp = new File(thumbImagePath[1]);
					ftmp.delete();
				}
			}
		}
	}
	
	/**
	 * Gathers the play time, the set size in MB and the length in ms from MySort, fills the
	 * thumbnail paths, and adds the row with blankThumb for every image: four on tablets, one on
	 * phones. Returns RLTableView.addRow's result.
	 */
	private static boolean 
		addRow(RLTableView myTable, String fileName, String path, String fileExtension, 
			BitmapFactory.Options opt, int cameraView, int nFileCount) {

		// add the row here
		String playTime = MySort.getPlayTime(fileName);
		float MB = MySort.sizeOfSetInMB(fileName);
		int playLength = MySort.getPlayLengthInMiliSeconds(fileName);

		// holds paths for the different camera thumb images
		String[] thumbImagePath = new String[] { "", "", "", "" };

		// An OutOfMemoryError while making thumbnails is swallowed, keeping whatever paths were
		// filled before it.
		try {
			createThumbImage(fileName, thumbImagePath, opt);
		} catch (OutOfMemoryError oom) {
		}

		// check if "fave"
		int fave = 0;
		// fave is 1 for .fave, -1 for .new and 0 otherwise.
		if (fileExtension.equals("fave"))
			fave = 1;
		if (fileExtension.equals("new"))
			fave = -1;
		
		Bitmap tmpB = ReplayLockerControllerActivity.myInstant.blankThumb;
		boolean r;
		if (RLConst.isTablet)
			r = 
				myTable.addRow(path, "", fileName, thumbImagePath,
						MB, playLength, playTime, nFileCount, false, fave,
						tmpB, tmpB,
						tmpB, tmpB);
		else {
			r = 
			myTable.addRow(path, "", fileName, thumbImagePath,						
					MB, playLength, playTime, nFileCount, false, fave,
					tmpB);
		}
		
		return r;
	}
	
	private String tmpUdpString = "";
	public FrameLayout[] DLFImage = new FrameLayout[5];
	
	private TextView UdpPercentageLabel;	
	private ImageButton btnSort, ibtnBack;
	private Button btnDLFBack;
	private TextView RecordAllLabel;
	private ToggleButton RecordAllSwitch;
	private ImageView ivBatteryStatus, btnCancelNewVideo;
	private TextView lblBatteryStatus;
	private PowerConnectionReceiver pcr;
	private FrameLayout backFrame;
	
	private boolean bBtnBackDelay;
	public long lBtnBackDelay;
	private ImageView ivInstantReplay, blackBg, btnPlayNewVideo;
	private FrameLayout blackBand;
	private boolean hideBtnPNV;
	private boolean bPlayNewVideo;
	private FrameLayout flPlayNewVideoPack;
	
	/**
	 * Phone-only state of the side band: true while the list leaves room for it.
	 */
	private boolean LMCtrlShown = true;
	
	/**
	 * Phones only. Hiding pushes the 125 dp band 90 dp past the right edge and lets the list and
	 * title take the full width; showing brings it back and gives them a 90 dp right margin. At
	 * density 2 the band is 250 px wide with -180 px, leaving 70 px visible.
	 */
	private void showhideLiveModeCtrl () {
		if (!RLConst.isTablet) {
			FrameLayout.LayoutParams lp;
			LinearLayout.LayoutParams ll;
			if (LMCtrlShown) {
				lp = new FrameLayout.LayoutParams(
						(int)(125 * RLConst.screenDensity),
						FrameLayout.LayoutParams.FILL_PARENT);
				lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				lp.rightMargin = (int)(-90 * RLConst.screenDensity);
				blackBand.setLayoutParams(lp);
				
				ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				mainLayer.setLayoutParams(ll);
				
				
				FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
				ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						(int) (TITLE_BAG_HEIGHT * RLConst.screenDensity));
				ll.gravity = Gravity.TOP | Gravity.LEFT;
				flTitle.setLayoutParams(ll);
			} else {
				lp = new FrameLayout.LayoutParams(
						(int)(125 * RLConst.screenDensity),
						FrameLayout.LayoutParams.FILL_PARENT);	
				lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				lp.topMargin = (int)(25 * RLConst.screenDensity);
				blackBand.setLayoutParams(lp);
				
				ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				ll.rightMargin = (int)(RLConst.screenDensity * 90);
				mainLayer.setLayoutParams(ll);
				
				FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
				ll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						(int) (TITLE_BAG_HEIGHT * RLConst.screenDensity));
				ll.gravity = Gravity.TOP | Gravity.LEFT;
				ll.rightMargin = (int)(RLConst.screenDensity * 90);
				flTitle.setLayoutParams(ll);
			}
			LMCtrlShown = !LMCtrlShown;
		}
	}
	
	/**
	 * Restores the back icon for the mode, re-enables the sort button the sort action disabled,
	 * and picks the sort icon from sortText.
	 */
	private void initBtnBg() {
		if (OfflineMode) {
			ibtnBack.setImageResource(R.drawable.xml_back_button);
		} else {
			ibtnBack.setImageResource(R.drawable.xml_home_button);
		}
		
		btnSort.setEnabled(true);
		if (sortText.equals("All")) {
			btnSort.setImageResource(R.drawable.notfave_toolbar);
		} else {
			btnSort.setImageResource(R.drawable.fave);
		}
	}
	
	/**
	 * The path's extension must parse as an integer camera number: for a name ending in .fave,
	 * parseInt throws NumberFormatException before the row is used. The thumbnails are rebuilt
	 * into the row's own path array, then MSG_UPDATE_4SCR_ICON refreshes it on the UI thread.
	 */
	public void refresh4ScrIcon(String path) {
		RLTableRow row = scrollArea.getRowFromString(path);
		int cam = Integer.parseInt(MySort.getFileExtension(path));
		if (row != null) {
			createThumbImage(new File(path).getName(), row.fileInfo.thumbPath, opt);
			Message m = new Message ();
			m.what = RLConst.MSG_UPDATE_4SCR_ICON;
			m.obj = row;
			m.arg1 = cam;
			myUpdateUIListHandler.sendMessage(m);
		}
	}

	/**
	 * Paired with unregisterBattery in onDestroy. ACTION_BATTERY_CHANGED is a sticky broadcast, so
	 * the receiver also gets the current state soon after registering.
	 */
	private void registerBattery() {
		pcr = new PowerConnectionReceiver();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(pcr, ifilter);
		
		lblBatteryStatus = (TextView) MovieListActivity.this
				.findViewById(R.id.lblBattery);
		ivBatteryStatus = (ImageView) MovieListActivity.this
				.findViewById(R.id.ivBattery);
		
		if (!RLConst.isTablet) {
			lblBatteryStatus.setTextSize(15);
		}
	}
	
	private void unregisterBattery() {
		unregisterReceiver(pcr);
	}
	
	/**
	 * Filled at indexes 1 to 4 by initDLF, one per camera tile.
	 */
	public TextView[] diagFpsBitrateLabel = new TextView[5];
	
	private TextView recordButtonClockLabel;
	/**
	 * -1 before initRecordButtons, then 0 standby, 1 recording, 2 record-all. Each sync method
	 * changes it only when it differs.
	 */
	public int recordButtonStat = -1;

	private LinearLayout mlBoss;
	private int cameraVW;
	private int cameraVH;
	private ImageView glass;
	private GestureDetector mGestureDetector;

	private TextView wifiLabel;

	public void onCancelNewMess (View v) {
		hideNewVideoBtn ();
	}
	
	/**
	 * Online only. The positive button, labelled No, picks mode 1; the negative button, labelled
	 * Yes, picks SHOW_ALL_NEW_VIDEO. The dialog cannot be cancelled, and until a choice is made
	 * the mode stays -1.
	 */
	public void showInstantReplayModeAlert() {
		if (!OfflineMode) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);				
			TextView title = new TextView (this);
			title.setText("Plays new videos\n automatically?");
			title.setPadding(10, 25, 10, 25);                    
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			title.setTextSize(18.0f);
			dlgAlert.setCustomTitle(title);				
			dlgAlert.setPositiveButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setInstantReplayMode (1);
					}
				});
			dlgAlert.setNegativeButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setInstantReplayMode (SHOW_ALL_NEW_VIDEO);
					}
				});
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
		}			
	}
	
	/**
	 * -1 until chosen, 0 plays new videos after a countdown, 1 offers a play button that slides
	 * in.
	 */
	public int InstantReplayModeIsOn = -1;
	private static final int SHOW_ALL_NEW_VIDEO = 0;
	
	/**
	 * Mode 0 lets the pack fill the screen for the countdown image. Mode 1 makes a 960:84 banner
	 * at the top centre: a 1280 px phone width gives 1280*84/960 = 112 px high, and a tablet at
	 * density 2 gives 88 px high and 88*960/84 = 1005 px wide.
	 */
	private void setInstantReplayMode (int isOn) {
		InstantReplayModeIsOn = isOn;
		FrameLayout.LayoutParams lp = null;
		if (InstantReplayModeIsOn == -1) {
			btnPlayNewVideo.setVisibility(View.INVISIBLE);
			btnCancelNewVideo.setVisibility(View.INVISIBLE);
			ivInstantReplay.setVisibility(View.INVISIBLE);
		} else if (InstantReplayModeIsOn == SHOW_ALL_NEW_VIDEO) {
			btnPlayNewVideo.setVisibility(View.INVISIBLE);
			btnCancelNewVideo.setVisibility(View.INVISIBLE);
			ivInstantReplay.setVisibility(View.VISIBLE);
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			btnPlayNewVideo.setVisibility(View.VISIBLE);
			btnCancelNewVideo.setVisibility(View.VISIBLE);
			ivInstantReplay.setVisibility(View.INVISIBLE);
			int h, w;
			if (RLConst.isTablet) {
				h = (int)(44 * RLConst.screenDensity);
				w = h * 960/84; 
			} else {
				w = RLConst.deviceScreenWidth;
				h = w * 84/960;
			}
			lp = new FrameLayout.LayoutParams(w, h);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		if (lp != null)
			flPlayNewVideoPack.setLayoutParams(lp);
	}
	
	/**
	 * While hidden, it only records the request; onResume plays it later.
	 */
	private void playNewVideo() {
		if (isDisplay) {
			bPlayNewVideo = false;
			SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com",
					Activity.MODE_PRIVATE).edit();
			edit.putBoolean("PLAYONE", true);
			edit.commit();
			playNewVideoSet(0, true, false);
		} else {
			// play it once the activity is displayed again
			bPlayNewVideo = true;
		}
	}
	
	/**
	 * Playing from the popup while the Faves view is showing first reloads the All view, so index
	 * 0 comes from the full list. The call then waits for that reload and always returns true.
	 * A reload already running ends with message 101 on this thread, so the call is posted again
	 * until it has ended.
	 */
	private boolean playNewVideoSet(int index, boolean playFromPopup, boolean chainPlay) {
		// A running reload re-posts this call every 100 ms until loading is cleared.
		if (SpectatorController.loading) {
			myUpdateUIListHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playNewVideoSet(index, playFromPopup, chainPlay);
				}
			}, 100);
			return true;
		}
		if (playFromPopup && sortByFave) {
			sortByFave = !sortByFave;
			sortText = "All";
			sortFavoritesOnly = false;
			refreshFiles();
		}
		// Waits in 10 ms steps until refreshFiles' worker has finished loadFiles, so scrollArea is
		// the table that worker built.
		while (lowLoadingFile) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		int n = scrollArea.getChildCount();
		// An index outside 0 to n-1, or an empty table, plays nothing but still returns true.
		if (n > 0 && index < n && index >= 0) {
			RLTableRow myR = (RLTableRow) scrollArea.getChildAt(index);
			if (myR != null) {
				myR.play(playFromPopup, chainPlay);
				Message m = new Message ();
				m.what = RLConst.MSG_HIDE_NEWREPLAY;
				myUpdateUIListHandler.sendMessageDelayed(m, 1500);
			}
		}
		return true;
	}
	
	private void attachAnimation(View v, Animation slide) {
		v.startAnimation(slide);
	}
	
	/**
	 * Lays out the four camera tiles as a 2x2 grid: 1 top left, 2 top right, 3 bottom left, 4
	 * bottom right. Tablets leave 90 dp at the bottom for the dock. A phone 720 px high gives
	 * tiles 360 px high and 360*480/320 = 540 px wide.
	 */
	private void initDLF() {
		DelayedLiveFeedView = (FrameLayout) findViewById(R.id.DelayedLiveFeedView);
		DelayedLiveFeedView.setOnTouchListener(new OnTouchListener () {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
				
		mlBoss = (LinearLayout) findViewById(R.id.boss);
			
		DLFImage[1] = (FrameLayout) findViewById(R.id.DLFImage1);
		((ImageView)DLFImage[1].getChildAt(0)).setDrawingCacheEnabled(true);
		DLFImage[2] = (FrameLayout) findViewById(R.id.DLFImage2);
		DLFImage[3] = (FrameLayout) findViewById(R.id.DLFImage3);
		DLFImage[4] = (FrameLayout) findViewById(R.id.DLFImage4);

		if (RLConst.isTablet) {
			cameraVH = (RLConst.deviceScreenHeight - (int)(90 * RLConst.screenDensity))/2;
		} else {
			cameraVH = RLConst.deviceScreenHeight/2;
		}
		cameraVW = cameraVH * 480/320;

		FrameLayout.LayoutParams lpl = new FrameLayout.LayoutParams(
				cameraVW, cameraVH);
		lpl.gravity = Gravity.BOTTOM
				| Gravity.RIGHT;
		lpl.bottomMargin = cameraVH;
		if (RLConst.isTablet) lpl.bottomMargin += (int)(90 * RLConst.screenDensity);
		lpl.rightMargin = RLConst.deviceScreenWidth/2;
		DLFImage[1].setLayoutParams(lpl);

		FrameLayout.LayoutParams lpl2 = new FrameLayout.LayoutParams(
				cameraVW, cameraVH);
		lpl2.gravity = Gravity.BOTTOM
				| Gravity.LEFT;
		lpl2.bottomMargin = cameraVH;
		if (RLConst.isTablet) lpl2.bottomMargin += (int)(90 * RLConst.screenDensity);
		lpl2.leftMargin = RLConst.deviceScreenWidth/2 + 1;
		DLFImage[2].setLayoutParams(lpl2);

		FrameLayout.LayoutParams lpl3 = new FrameLayout.LayoutParams(
				cameraVW, cameraVH); 
		lpl3.gravity = Gravity.BOTTOM
				| Gravity.RIGHT;
		lpl3.rightMargin = RLConst.deviceScreenWidth/2;
		lpl3.bottomMargin = -1;
		if (RLConst.isTablet) lpl3.bottomMargin += (int)(90 * RLConst.screenDensity);
		DLFImage[3].setLayoutParams(lpl3);

		FrameLayout.LayoutParams lpl4 = new FrameLayout.LayoutParams(
				cameraVW, cameraVH);
		lpl4.gravity = Gravity.BOTTOM
				| Gravity.LEFT;
		lpl4.leftMargin = RLConst.deviceScreenWidth/2 + 1;
		lpl4.bottomMargin = -1;
		if (RLConst.isTablet) lpl4.bottomMargin += (int)(90 * RLConst.screenDensity);
		DLFImage[4].setLayoutParams(lpl4);

		// Each tile's listener knows its own index, for tap-to-enlarge.
		for (int i = 1; i < 5; i++) {
			DLFImage[i].setOnTouchListener(new ScreenOnTouchListener (i));
		}

		RecordAllLabel = (TextView) findViewById(R.id.RecordAllLabel);

		recordButtonClockLabel = (TextView) findViewById(R.id.recordButtonClockLabel);
		recodingLabel = (TextView) findViewById(R.id.recordingLabel);

		recordButton = (ImageButton) findViewById(R.id.recordButton);
		
		// The touch listener reads its normal image from the record state, which initRecordButtons
		// and the sync methods keep updated.
		recordButtonTouchListener = new MyOnTouchListener(
				-1, -1) {

			@Override
			protected void myAction(View v, MotionEvent event) {
				ImageButton ib = (ImageButton)v; 
				ib.setImageResource(normal);				
				recordClicked ();
			}
		};
		recordButton.setOnTouchListener(recordButtonTouchListener);
		
		initRecordButtons();
		
		RecordAllSwitch = (ToggleButton) findViewById(R.id.RecordAllSwitch);
		RecordAllSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						RecordAllSwitchChanged(isChecked);
					}
				});

		btnDelayedLiveFeed = (Button) findViewById(R.id.DelayedLiveFeed);
		FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
				(int)( 80 * RLConst.screenDensity),
				(int)(  43 * RLConst.screenDensity));
		lp4.gravity = Gravity.RIGHT | Gravity.TOP;
		lp4.topMargin = (int)( 2 * RLConst.screenDensity);
		lp4.rightMargin = (int)( RLConst.screenDensity * 5);
		btnDelayedLiveFeed.setLayoutParams(lp4);
		btnDelayedLiveFeed.setOnTouchListener(new MyOnTouchListener(
				R.drawable.delayed_live_feed_button, 
				R.drawable.delayed_live_feed_button_highlighted) {
			@Override
			protected void myAction (View v, MotionEvent event) {
				onDelayedLiveFeedClick(v);
			}
		});

		btnDLFBack = (Button) findViewById(R.id.back);
		btnDLFBack.setOnTouchListener(new MyOnTouchListener(
				R.drawable.tableview_back_button, 
				R.drawable.tableview_back_button_highlighted) {
			@Override
			protected void myAction (View v, MotionEvent event) {
				v.setBackgroundResource(normal);
				onBack(v);
			}
		});
		
		blackBand = (FrameLayout) findViewById(R.id.black_band);
		blackBg = (ImageView) findViewById(R.id.black_bg);
		
		if (RLConst.isTablet) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					(int)(125 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			blackBand.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					(int)(90 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			blackBg.setLayoutParams(lp);
			
			blackBg.setImageResource(R.drawable.tablet_delayed_live_feed_dock);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 80 * RLConst.screenDensity),
					(int)(  43 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.bottomMargin = (int)( 25 * RLConst.screenDensity);
			lp.rightMargin = (int)(  15 * RLConst.screenDensity);
			btnDLFBack.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 80 * RLConst.screenDensity),
					(int)(  43 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.bottomMargin = (int)( 25 * RLConst.screenDensity);
			lp.rightMargin = (int)(  10 * RLConst.screenDensity);
			btnDelayedLiveFeed.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.bottomMargin = (int)( 5 * RLConst.screenDensity);

			recordButton.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 90 * RLConst.screenDensity),
					(int)(  60 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp.leftMargin = RLConst.deviceScreenWidth/2 - 
					(int)(10 * RLConst.screenDensity);
			lp.bottomMargin = (int)(15 * RLConst.screenDensity);
			
			recordButtonClockLabel.setLayoutParams(lp);
			recordButtonClockLabel.setBackgroundResource(R.drawable.seconds_left_to_record_dock);
			recordButtonClockLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			recordButtonClockLabel.setPadding(0, 0, (int)( 8* RLConst.screenDensity), 0);
						
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp.bottomMargin = (int) (60 * RLConst.screenDensity);
			lp.leftMargin = (int) (10 * RLConst.screenDensity);
			RecordAllLabel.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp.bottomMargin = (int) (10 * RLConst.screenDensity);
			RecordAllSwitch.setLayoutParams(lp);
			
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int)( 80 * RLConst.screenDensity),
					(int)(  43 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.bottomMargin = RLConst.deviceScreenHeight 
					- (int)( 70 * RLConst.screenDensity);
			lp.rightMargin = (int)(  RLConst.screenDensity * 5);
			btnDLFBack.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 80 * RLConst.screenDensity),
					(int)(  43 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.bottomMargin = RLConst.deviceScreenHeight 
					- (int)( 70 * RLConst.screenDensity);
			lp.rightMargin = (int)(  RLConst.screenDensity * 5);
			btnDelayedLiveFeed.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 125 * RLConst.screenDensity),
					FrameLayout.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.topMargin = (int)( 25 * RLConst.screenDensity);
			blackBand.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 90 * RLConst.screenDensity),
					FrameLayout.LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			blackBg.setLayoutParams(lp);
			
			blackBg.setImageResource(R.drawable.phone_delayed_live_feed_dock);
			
			lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);			
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.rightMargin = (int)(  RLConst.screenDensity * 5);						
			lp.bottomMargin = RLConst.deviceScreenHeight / 2
					- (int)( 50 * RLConst.screenDensity);
			recordButton.setLayoutParams(lp);
			
			lp = new FrameLayout.LayoutParams(
					(int)( 52 * RLConst.screenDensity),
					(int)(  78 * RLConst.screenDensity));
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.rightMargin = (int)( 19 * RLConst.screenDensity);
			lp.bottomMargin = RLConst.deviceScreenHeight / 2
					- (int)( 10 * RLConst.screenDensity);
			
			recordButtonClockLabel.setLayoutParams(lp);			
		}
		
		diagFpsBitrateLabel[1] = (TextView) findViewById(R.id.fps_bitrate1);
		diagFpsBitrateLabel[2] = (TextView) findViewById(R.id.fps_bitrate2);
		diagFpsBitrateLabel[3] = (TextView) findViewById(R.id.fps_bitrate3);
		diagFpsBitrateLabel[4] = (TextView) findViewById(R.id.fps_bitrate4);
		
		
		
		
		shCtrl = (ImageButton) findViewById(R.id.livemode_ctrl);		
		if (RLConst.isTablet) {
			FrameLayout far = (FrameLayout)shCtrl.getParent();
			far.removeView(shCtrl);
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(int)( 27 * RLConst.screenDensity),
					(int)( 50 * RLConst.screenDensity));		
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.rightMargin = (int)( RLConst.screenDensity * 90);
			lp.bottomMargin = (int)( RLConst.deviceScreenHeight / 2 - 35 * RLConst.screenDensity);
			shCtrl.setLayoutParams(lp);
			
			shCtrl.setOnTouchListener(new MyOnTouchListener(R.drawable.grabber, R.drawable.grabber_highlighted) {
				@Override
				protected void myAction(View v, MotionEvent event) {
					ImageButton ib = (ImageButton)v; 
					ib.setImageResource(normal);
					showhideLiveModeCtrl ();					
				}
			});
		}
		
		
		// The outline covers the whole grid, two tiles wide and two high.
		ImageView stroke = (ImageView)findViewById(R.id.plusStroke);		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				cameraVW * 2, cameraVH * 2);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		if (RLConst.isTablet) lp.bottomMargin = (int)(RLConst.screenDensity * 90);
		stroke.setLayoutParams(lp);
				
		// Fed every touch event by the tiles' listeners so flings can move between tiles.
		mGestureDetector = new GestureDetector(this, new MySimpleOnGestureLintener ());
		
		initAnimation ();
	}
	
	/**
	 * Mode 0 hides the pack at once. Mode 1 slides it up by a fifth of the screen height over 400
	 * ms and hides it when the animation ends: a 720 px screen moves it 144 px.
	 */
	private void hideNewVideoBtn() {
		if (InstantReplayModeIsOn == SHOW_ALL_NEW_VIDEO) {
			flPlayNewVideoPack.setVisibility(View.INVISIBLE);
			hideBtnPNV = true;
		} else if (InstantReplayModeIsOn == 1) {
			TranslateAnimation slUp = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, (-RLConst.deviceScreenHeight)/5);
			slUp.setDuration(400);
			
			slUp.setAnimationListener(new AnimationListener () {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					flPlayNewVideoPack.setVisibility(View.INVISIBLE);	
					hideBtnPNV = true;
				}
			});
			
			attachAnimation(flPlayNewVideoPack, slUp);
		}
	}
	
	/**
	 * The mirror of hideNewVideoBtn: mode 1 slides the pack down from a fifth of the screen height
	 * over 400 ms, then marks it shown.
	 */
	private void showNewVideoBtn(){
		if (InstantReplayModeIsOn == SHOW_ALL_NEW_VIDEO) {
			flPlayNewVideoPack.setVisibility(View.VISIBLE);
			hideBtnPNV = false;
		} else if (InstantReplayModeIsOn == 1) {
			TranslateAnimation slDown = new TranslateAnimation(
					Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, (-RLConst.deviceScreenHeight)/5, 
					Animation.ABSOLUTE, 0);
			
			slDown.setDuration(400);
			slDown.setAnimationListener(new AnimationListener () {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					flPlayNewVideoPack.setVisibility(View.VISIBLE);	
					hideBtnPNV = false;
				}
			});
			attachAnimation(flPlayNewVideoPack, slDown);
		}
	}
		
	private void clearAutoPlay () {
		SharedPreferences.Editor fb = getSharedPreferences("ml_sv.com", 
				Activity.MODE_PRIVATE)
				.edit();
		fb.putString("autoplay", "");
		fb.commit();
	}
	
	/**
	 * Reads REPLAYMODE (default 1) and applies it, then returns the stored autoplay value and
	 * clears it, so each request is used once.
	 */
	private String getFBInfo () {
		SharedPreferences fb = getSharedPreferences("ml_sv.com", 
				Activity.MODE_PRIVATE);
		InstantReplayModeIsOn = fb.getInt(REPLAY_MODE_CONST, 1);
		setInstantReplayMode(InstantReplayModeIsOn);
		
		String autoPlay = fb.getString("autoplay", "");
		clearAutoPlay ();
		return autoPlay;
	}
	
	/**
	 * THUMB_CHANGE is a one-shot flag: it is reset before the current thumbnails are forced to
	 * reload.
	 */
	private void updateThumbImage() {
		SharedPreferences spChg = getSharedPreferences("thumb_change.com",
				Activity.MODE_PRIVATE);
		boolean isThumbChange = spChg.getBoolean("THUMB_CHANGE", false);
		if (isThumbChange) {
			SharedPreferences.Editor edit = getSharedPreferences(
					"thumb_change.com", Activity.MODE_PRIVATE).edit();
			edit.putBoolean("THUMB_CHANGE", false);
			edit.commit();
			scrollArea.reloadCurrentThumbForce();			
		}
	}
	
	private TextView recodingLabel;

	public MyOnTouchListener recordButtonTouchListener;
	/**
	 * A tap is a release within 300 ms of the press that moved less than 30 px on each axis. A
	 * press at (100,100) released 250 ms later at (120,110) is a tap and enlarges or shrinks the
	 * tile. Returning true keeps the later events of the gesture coming.
	 */
	private class ScreenOnTouchListener implements View.OnTouchListener {
		private int selfIndex = 0;
		private long downTime;
		private float oldX, oldY, newX, newY;
		
		public ScreenOnTouchListener (int index) {
			selfIndex = index;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				oldX = event.getRawX();
				oldY = event.getRawY();
				
				downTime = event.getEventTime();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				long curTime = event.getEventTime();
				newX = event.getRawX();
				newY = event.getRawY();
				// a short tap toggles between the single and the four screen view
				if (curTime - downTime < 300 && Math.abs(newX - oldX) < 30 && Math.abs(newY - oldY) < 30)
					resizeTap (selfIndex);
			}		
			return true;
		}		
	}
	
	/**
	 * Opens the live feed over the list with every tile set to the off-air image. On phones the
	 * dock is dimmed, and the diagnostic labels are hidden if they were showing.
	 */
	public void onDelayedLiveFeedClick(View view) {
		if (DelayedLiveFeedView.isShown()) return;
		
		DelayedLiveFeedView.setVisibility(View.VISIBLE);
		mlBoss.setVisibility(View.INVISIBLE);
		for (int i = 1; i < 5; i++) {
			((ImageView)DLFImage[i].getChildAt(0)).setImageResource(R.drawable.replay_locker_off_air);
		}
		
		btnDelayedLiveFeed.setVisibility(View.INVISIBLE);
		btnDLFBack.setVisibility(View.VISIBLE);
		
		if (!RLConst.isTablet) {
			blackBg.setBackgroundResource(R.drawable.hide_helayed_live_feed_zone);
			blackBg.setAlpha(80);
		}
		shCtrl.setAlpha(128);
		
		if (diagFpsBitrateLabel[1].isShown()) showInfo ();
		
		timeLabel = "";		
		// The feed, the band and then glass are raised in that order, so glass ends on top.
		DelayedLiveFeedView.bringToFront();
		blackBand.bringToFront();
		glass.bringToFront();
	}
	
	/**
	 * Puts the record button into standby. It sets recordButtonStat to 0 directly, without the
	 * check and message the sync methods use.
	 */
	public void initRecordButtons() {

		recordButtonStat = 0;		
		recordButton.setEnabled(true);
		recordButton.setAlpha(255);
		recordButton.setImageResource(R.drawable.camera_record_live_feed);		
		recordButtonTouchListener.normal = R.drawable.camera_record_live_feed;
		recordButtonTouchListener.hightlighted = R.drawable.camera_record_highlighted_5;
		recordButtonClockLabel.setText("");
	}

	
	/**
	 * Closes the feed and shows the list again. An enlarged tile is returned to the grid by
	 * calling resizeTap with its index, and a pending multicast PIN request is run afterwards.
	 */
	public void onBack(View v) {
		if (DelayedLiveFeedView.isShown()) {
			
			DelayedLiveFeedView.setVisibility(View.INVISIBLE);
			mlBoss.setVisibility(View.VISIBLE);
			
			btnDelayedLiveFeed.setBackgroundResource(R.drawable.delayed_live_feed_button);
			btnDelayedLiveFeed.setVisibility(View.VISIBLE);
			btnDLFBack.setVisibility(View.INVISIBLE);
			
			blackBg.setAlpha(255);
			shCtrl.setAlpha(255);
			
			if (curScreenIndex != -1) resizeTap (curScreenIndex);
			flPlayNewVideoPack.bringToFront();
			glass.bringToFront();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run () {
					if (gotoMulticastPIN) launchEnterMulticastPIN ();
				}
			});
		}
	}

	/**
	 * Creates the live feed controller only once and returns true only on the call that creates
	 * it. The mode flag is set either way.
	 */
	public boolean loadDelayedLiveFeedVC() {
		boolean retval = false;
		if (delayedLiveFeedVC_v2 == null) {
			delayedLiveFeedVC_v2 = new RLDelayedLiveFeed_v2(this);
			delayedLiveFeedVC_v2.delegate = this;
			delayedLiveFeedVC_v2.setServerOriginTimeStamp(serverOriginTimeStamp, serverOriginDate);
			delayedLiveFeedVC_v2.eventDirectory = eventDirectory;
			delayedLiveFeedVC_v2.launchLiveViewQueue();
			retval = true;
		}
		RunningContinuousSportModeBOOL = true;
		return retval;
	}

	/**
	 * Stops the controller; cleanDelayedLiveFeedVC calls cleanup instead and leaves
	 * RunningContinuousSportModeBOOL unchanged.
	 */
	public void unloadDelayedLiveFeedVC() {
		if (delayedLiveFeedVC_v2 != null) {
			delayedLiveFeedVC_v2.stop();
			delayedLiveFeedVC_v2.delegate = null;
			delayedLiveFeedVC_v2 = null;
		}
		RunningContinuousSportModeBOOL = false;
	}

	public void cleanDelayedLiveFeedVC() {
		if (delayedLiveFeedVC_v2 != null) {
			delayedLiveFeedVC_v2.cleanup();
			delayedLiveFeedVC_v2.delegate = null;
			delayedLiveFeedVC_v2 = null;
		}
	}

	/**
	 * The tablet list gets a 90 dp bottom margin for the dock; on phones the list and title get a
	 * 90 dp right margin.
	 */
	public void continuemodeUIOn() {
		// Callable from a worker thread; the layout change runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				blackBand.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				int rightMgn = 0, btmMgn = 0;
				if (RLConst.isTablet) {
					btmMgn = (int) (RLConst.screenDensity * 90);
				} else {
					rightMgn = (int) (RLConst.screenDensity * 90);
				}
				ln.rightMargin = rightMgn;
				ln.bottomMargin = btmMgn;
				mainLayer.setLayoutParams(ln);
				if (!RLConst.isTablet)
				{
					FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
					ln = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (TITLE_BAG_HEIGHT * RLConst.screenDensity));
					ln.gravity = Gravity.TOP | Gravity.LEFT;
					ln.rightMargin = rightMgn;
					flTitle.setLayoutParams(ln);
				}
			}
		});
	}

	/**
	 * Closes the feed view first, then hides the band and gives the list and title their full
	 * width again.
	 */
	public void continuemodeUIOff() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onBack(null);
				blackBand.setVisibility(View.INVISIBLE);
				LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				mainLayer.setLayoutParams(ln);
				if (!RLConst.isTablet)
				{
					FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
					ln = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (TITLE_BAG_HEIGHT * RLConst.screenDensity));
					ln.gravity = Gravity.TOP | Gravity.LEFT;
					flTitle.setLayoutParams(ln);
				}
			}
		});
	}

	private String setVal;

	/**
	 * A negative count clears the clock. One digit gets a trailing space: 7 becomes "7 " and 12
	 * stays "12". The same text is sent through RLMessage after "2015_".
	 */
	public void SetRecordLiveFeedButtonFaceValue(int seconds) {
		setVal = "";
		if (seconds >= 0) {
			setVal = seconds + "";
			if (seconds < 10)
				setVal += " ";
		}
		RLMessage.send_mbpsinfo("2015_" + setVal);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (recordButtonClockLabel != null)
					recordButtonClockLabel.setText(setVal);
			}
		});
	}

	/**
	 * The three sync methods each switch to one state only when it is not already set. While the
	 * screen is not displayed they also send the state through RLMessage, then update the button
	 * on the UI thread.
	 */
	public void syncRecordButtonsToStandby() {
		if (recordButtonStat != 0) {
			recordButtonStat = 0;
			if (!isDisplay) 
				RLMessage.send_mbpsinfo(RLMessage.MSG_RECORD_STANDBY);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordButton.setEnabled(true);
					recordButton.setAlpha(255);
					recordButton.setImageResource(R.drawable.camera_record_live_feed);
					recordButtonTouchListener.normal = R.drawable.camera_record_live_feed;
					recordButtonTouchListener.hightlighted = R.drawable.camera_record_highlighted_5;
					recordButtonClockLabel.setText("");		
				}
			});
		}
	}

	public void syncRecordButtonsToRecording() {
		if (recordButtonStat != 1) {
			recordButtonStat = 1;
			if (!isDisplay) 
				RLMessage.send_mbpsinfo(RLMessage.MSG_RECORD_RECORDING);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordButton.setEnabled(true);
					recordButton.setAlpha(255);
					recordButton.setImageResource(R.drawable.camera_add_sec_record_live_feed);
					recordButtonTouchListener.normal = R.drawable.camera_add_sec_record_live_feed;
					recordButtonTouchListener.hightlighted = R.drawable.camera_add_sec_record_live_feed_highlighted;
				}
			});
		}
	}
	
	public void syncRecordButtonsToRecordAllState() {
		if (recordButtonStat != 2) {
			recordButtonStat = 2;
			if (!isDisplay) 
				RLMessage.send_mbpsinfo(RLMessage.MSG_RECORD_RECORDALL);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Record-all disables the button, so presses do nothing until another state
					// re-enables it.
					recordButton.setEnabled(false);
					recordButton.setAlpha(255);
					recordButton.setImageResource(R.drawable.camera_add_sec_record_live_feed);
					recordButtonTouchListener.normal = R.drawable.camera_add_sec_record_live_feed;
					recordButtonTouchListener.hightlighted = R.drawable.camera_add_sec_record_live_feed_highlighted;
				}
			});
		}
	}

	/**
	 * Turning the switch off only informs the controller; the button keeps its current state.
	 */
	private void RecordAllSwitchChanged(boolean isOn) {
		if (delayedLiveFeedVC_v2 != null) {
			delayedLiveFeedVC_v2.RecordAllSwitchChanged(isOn);
		}
		if (isOn) {
			syncRecordButtonsToRecordAllState();
		}
	}

	private void recordClicked() {
		syncRecordButtonsToRecording();
		if (delayedLiveFeedVC_v2 != null) {
			delayedLiveFeedVC_v2.recordClicked();
		}
	}
	
	/**
	 * Builds the title from the folder's parent and grandparent names: for /a/b/c/ it shows "b
	 * a". A missing parent at either level leaves the title unchanged.
	 */
	public void DisplayTitleInfo() {
		File dir = new File(eventDirectory);
		File eventTeamsDir = dir.getParentFile();
		if (eventTeamsDir == null) return;
		File dateDir = eventTeamsDir.getParentFile();
		if (dateDir == null) return;
		String dateStr = dateDir.getName();
		String eventTeamsStr = eventTeamsDir.getName();
		String strTitle = String.format("%s  %s", eventTeamsStr, dateStr); 
		Message m = new Message ();
		m.obj = strTitle;
		m.what = RLConst.MSG_DISPLAY_TITLE;
		myUpdateUIListHandler.sendMessage(m);
	}
	
	public void MySetTitle(String strTitle) {
		Message m = new Message ();
		m.obj = strTitle;
		m.what = RLConst.MSG_DISPLAY_TITLE;
		myUpdateUIListHandler.sendMessage(m);
	}
	
	/**
	 * Lays a dimmed overlay of help images over the whole screen. The back button is moved into
	 * the overlay so it stays above the dimming. A click anywhere on the overlay moves the button
	 * back to the title bar and removes the overlay.
	 */
	private void generateIntructionView () {
		FrameLayout boss = (FrameLayout)findViewById(R.id.bigboss);		
		
		FrameLayout instruction = new FrameLayout (this);
		instruction.setBackgroundColor(Color.argb(128, 0, 0, 0));
		instruction.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				backFrame.removeView(ibtnBack);
				FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
				flTitle.addView(ibtnBack);
				FrameLayout parent = (FrameLayout) v.getParent();
				parent.removeView(v);
			}
		});		
		ImageView back = new ImageView (this); // mli_back
		ImageView showfave = new ImageView (this);
		ImageView fave = new ImageView (this);
		ImageView play = new ImageView (this);
		ImageView cmt = new ImageView (this);
		
		int graleft = Gravity.TOP | Gravity.LEFT;
		int graright = Gravity.TOP | Gravity.RIGHT;
		
		backFrame = new FrameLayout (this);
		
		FrameLayout.LayoutParams fl;
		
		// Tablets show a percent-toggle hint; phones show a camera-change hint and place the
		// others from the thumbnail size.
		if (RLConst.isTablet) { 
			ImageView percent = new ImageView (this);
			
			back.setImageResource(R.drawable.mli_back_tablet);			
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graleft;
			fl.topMargin = (int)(65 * RLConst.screenDensity);
			fl.leftMargin = (int)(70 * RLConst.screenDensity);
			back.setLayoutParams(fl);
			
			percent.setImageResource(R.drawable.mli_per_tablet);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(10 * RLConst.screenDensity);
			fl.rightMargin = (int)(110 * RLConst.screenDensity);
			percent.setLayoutParams(fl);
			
			showfave.setImageResource(R.drawable.mli_show_fave_tablet);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(65 * RLConst.screenDensity);
			fl.rightMargin = (int)(50 * RLConst.screenDensity);
			showfave.setLayoutParams(fl);
			
			fave.setImageResource(R.drawable.mli_fave_tablet);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graleft;
			fl.topMargin = (int)(57 * RLConst.screenDensity) 
					+ scrollArea.thumbsHeight;
			fl.leftMargin = (int)(45 * RLConst.screenDensity);
			fave.setLayoutParams(fl);
			
			cmt.setImageResource(R.drawable.mli_cmt_tablet);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(55 * RLConst.screenDensity) 
					+ scrollArea.thumbsHeight;
			fl.rightMargin = (int)(50 * RLConst.screenDensity);			
			cmt.setLayoutParams(fl);
			
			instruction.addView(percent);
		} else {
			ImageView change_cam = new ImageView (this);
			
			back.setImageResource(R.drawable.mli_back);			
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graleft;
			fl.topMargin = (int)(55 * RLConst.screenDensity);
			fl.leftMargin = (int)(70 * RLConst.screenDensity);
			back.setLayoutParams(fl);
			
			showfave.setImageResource(R.drawable.mli_show_fave);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(65 * RLConst.screenDensity);
			fl.rightMargin = (int)(50 * RLConst.screenDensity);
			showfave.setLayoutParams(fl);
			
			fave.setImageResource(R.drawable.mli_fave);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graleft;
			fl.topMargin = (int)(65 * RLConst.screenDensity) 
					+ RLConst.thumbsHeight/4;
			fl.leftMargin = RLConst.thumbsWidth
					- (int)(155 * RLConst.screenDensity);
			fave.setLayoutParams(fl);
			
			play.setImageResource(R.drawable.mli_play);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(48 * RLConst.screenDensity) 
					+ RLConst.thumbsHeight/2;
			fl.rightMargin = (int)(75 * RLConst.screenDensity);
			play.setLayoutParams(fl);
			
			cmt.setImageResource(R.drawable.mli_cmt);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graright;
			fl.topMargin = (int)(65 * RLConst.screenDensity) 
					+ RLConst.thumbsHeight * 2 / 3;
			fl.rightMargin = (int)(50 * RLConst.screenDensity);			
			cmt.setLayoutParams(fl);
			
			change_cam.setImageResource(R.drawable.mli_change_cam);				
			fl = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			fl.gravity = graleft;
			fl.topMargin =  (int)(65 * RLConst.screenDensity)
					+ RLConst.thumbsHeight * 2 / 3;
			fl.leftMargin = (int)(30 * RLConst.screenDensity);
			change_cam.setLayoutParams(fl);
			
			instruction.addView(change_cam);
		}
		
		fl = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int)(45 * RLConst.screenDensity) + 1);
		fl.gravity = Gravity.TOP | Gravity.LEFT;
		fl.topMargin = (int)(25 * RLConst.screenDensity) + 1;
		backFrame.setLayoutParams(fl);
		
		FrameLayout flTitle = (FrameLayout)findViewById(R.id.title);
		flTitle.removeView(ibtnBack);
		backFrame.addView(ibtnBack);
		instruction.addView(backFrame);
		
		instruction.addView(back);
		instruction.addView(showfave);
		instruction.addView(fave);
		instruction.addView(play);
		instruction.addView(cmt);
		
		boss.addView(instruction);
	}

	/**
	 * Creates the thumbs and data folders only when they are missing and the folder is not
	 * RLConst.dataPath.
	 */
	public static void createNeededFolder(String directory, String thumbDir, String dataDir) {
		File thumbFolder = new File(thumbDir);
		if (!thumbFolder.exists() && !directory.equals(RLConst.dataPath))
			thumbFolder.mkdirs();

		File dataFolder = new File(dataDir);
		if (!dataFolder.exists() && !directory.equals(RLConst.dataPath))
			dataFolder.mkdirs();
	}

	/**
	 * Posts rather than starting the activity directly, so worker threads such as the network
	 * check in onResume can call it.
	 */
	public void LaunchInstructions() {		
		Message m = new Message ();
		m.what = RLConst.MSG_LAUNCH_INSTRUCTIONS;
		myUpdateUIListHandler.sendMessage(m);
	}
	
	public boolean gotoEventPIN = false;
	private boolean bFreeEvent = false;
	private long sleepDelay = 0L;
	
	/**
	 * Opens the multicast PIN screen by finishing with result 123456, but only when the screen is
	 * displayed and the feed is closed; otherwise the request is kept in gotoMulticastPIN. The
	 * spectator is stopped either way.
	 */
	public void launchEnterMulticastPIN() {
		if (isDisplay && !DelayedLiveFeedView.isShown()) {
			gotoMulticastPIN = false;
			offType = RLConst.ST_FLIP;
			setResult(123456);
			unknownStop = false;
			if (ReplayLockerControllerActivity.myInstant.spectator != null) {
				ReplayLockerControllerActivity.myInstant.spectator.stopRunning();
				ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
			}
			finish();
		} else {
			// launched once the activity is shown again
			gotoMulticastPIN = true;
			if (ReplayLockerControllerActivity.myInstant.spectator != null) {
				ReplayLockerControllerActivity.myInstant.spectator.stopRunning();
				ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
			}
		}
	}
	
	/**
	 * Finishes with one of two controller result codes, chosen by bFreeEvent, after stopping the
	 * spectator.
	 */
	public void lanchEnterEventPIN() {
		gotoEventPIN = false;
		offType = RLConst.ST_SLIDE_DOWN_2;
		if (bFreeEvent) {
			ReplayLockerControllerActivity.myInstant.myResultCode = 5723;
		} else {
			ReplayLockerControllerActivity.myInstant.myResultCode = 3275;
		}
		unknownStop = false;
		if (ReplayLockerControllerActivity.myInstant.spectator != null) {
			ReplayLockerControllerActivity.myInstant.spectator.stopRunning();
			ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
		}
		finish();
	}
	
	/**
	 * The delay is what remains of 1.5 s since onCreate: after 600 ms it waits 900 ms, and after
	 * 2000 ms the value is negative and the screen leaves at once. While hidden, the request waits
	 * in gotoEventPIN for onResume.
	 */
	public void lanchEnterEventPIN(boolean freeEvent) {
		// keep the activity open at least 1.5 seconds after its creation
		sleepDelay = 1500L - (System.currentTimeMillis() - createActivityTime);
		bFreeEvent = freeEvent;
		if (isDisplay) {
			if (sleepDelay > 0L) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(sleepDelay);
						} catch (InterruptedException e) {
						}
						lanchEnterEventPIN();
					}
				});
				t.start();
			} else {
				lanchEnterEventPIN();
			}
		} else {
			gotoEventPIN = true;
			if (ReplayLockerControllerActivity.myInstant.spectator != null) {
				ReplayLockerControllerActivity.myInstant.spectator.stopRunning();
				ReplayLockerControllerActivity.myInstant.spectator.StopWaitForLaunch();
			}
		}
	}
	
	
	/**
	 * Looks up the row on the UI thread and deletes it if one matches.
	 */
	public void removeVideoWithPrefix(String prefix) {
		final String sPrefix = prefix;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RLTableRow row = scrollArea.getRowFromString(sPrefix);
				if (row != null) row.deleteRow();
			}
		});
	}
	
	/**
	 * A fling over 120 px along its dominant axis moves an enlarged tile to its neighbour in the
	 * grid: left from 1 or 3 to the next index, right from 2 or 4 to the previous one, down from 3
	 * or 4 up two, and up from 1 or 2 down two. Nothing happens in grid view or at an edge.
	 */
	private class MySimpleOnGestureLintener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean f = false;
			if (e1 == null || e2 == null) return f;
			int dx = (int) (e2.getX() - e1.getX());
			int dy = (int) (e2.getY() - e1.getY());
			
			if (curScreenIndex == -1) return f;
			
			int preScreenIndex = curScreenIndex;
			
			if (dx < -120 && (Math.abs(velocityX) > Math.abs(velocityY))) {
				// go right
				if (curScreenIndex % 2 == 1) {
					// curScreenIndex is set to -1 so resizeTap takes its enlarge branch for the
					// new tile. Afterwards the field holds the new index, which swip slides in
					// while the old tile slides out.
					curScreenIndex = -1;
					resizeTap (preScreenIndex + 1);
					swip (curScreenIndex, preScreenIndex, 0); 
					f = true;
				}
			} else if (dx > 120 && (Math.abs(velocityX) > Math.abs(velocityY))) {
				// go left
				if (curScreenIndex % 2 == 0) {
					curScreenIndex = -1;
					resizeTap (preScreenIndex - 1);
					swip (curScreenIndex, preScreenIndex, 1);
					f = true;
				}
			} else if (dy > 120 && (Math.abs(velocityX) < Math.abs(velocityY))) {
				// go down
				if (curScreenIndex > 2) {
					curScreenIndex = -1;
					resizeTap (preScreenIndex - 2);
					swip (curScreenIndex, preScreenIndex, 2);
					f = true;
				}
			} else if (dy < -120 && (Math.abs(velocityX) < Math.abs(velocityY))) {
				// go up
				if (curScreenIndex < 3) {
					curScreenIndex = -1;
					resizeTap (preScreenIndex + 2);
					swip (curScreenIndex, preScreenIndex, 3);
					f = true;
				}
			}
			return f;
		}	
	}
	
	/**
	 * -1 while all four tiles show; 1 to 4 while that tile fills the grid area.
	 */
	private int curScreenIndex = -1;
	private TranslateAnimation[] swipCur = new TranslateAnimation[4];
	private TranslateAnimation[] swipPre = new TranslateAnimation[4];
	
	/**
	 * Index 0 brings the new tile in from the right while the old one leaves left, 1 is the
	 * reverse, 2 enters from above and 3 from below. Each move lasts 200 ms, and glass stays up
	 * until the incoming animation ends.
	 */
	private void initAnimation () {
		swipCur[0] = new TranslateAnimation(cameraVW*2, 0, 0, 0); 
		swipCur[1] = new TranslateAnimation(-cameraVW*2, 0, 0, 0); 
		swipCur[2] = new TranslateAnimation(0, 0, -cameraVH*2, 0); 
		swipCur[3] = new TranslateAnimation(0, 0, cameraVH*2, 0); 		
		swipPre[0] = new TranslateAnimation(0, -cameraVW*2, 0, 0); 
		swipPre[1] = new TranslateAnimation(0, cameraVW*2, 0, 0); 
		swipPre[2] = new TranslateAnimation(0, 0, 0, cameraVH*2); 
		swipPre[3] = new TranslateAnimation(0, 0, 0, -cameraVH*2);
		
		final int swipTime = 200;
		
		for (int i = 1; i < 5; i++) {
			swipCur[i-1].setDuration(swipTime);
			swipCur[i-1].setAnimationListener(new AnimationListener () {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					glass.setVisibility(View.INVISIBLE);
				}
			});
			swipPre[i-1].setDuration(swipTime);
		}
	}
	
	private void swip (int curScreenIndex, int preScreenIndex, int transType) {
		glass.setVisibility(View.VISIBLE);
		attachAnimation (DLFImage[preScreenIndex], swipPre[transType]);
		attachAnimation (DLFImage[curScreenIndex], swipCur[transType]);
	}
	
	
	/**
	 * From the grid, the tapped tile grows to twice the size at the bottom centre, the others
	 * hide, and frames decode at inSampleSize 2. From a single tile, all four return to the grid
	 * and decode at 4. With 540x360 tiles the enlarged one is 1080x720.
	 */
	private void resizeTap (int index) {
	if (curScreenIndex == -1) {
			delayedLiveFeedVC_v2.opt.inSampleSize = 2;
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					cameraVW*2, cameraVH*2);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			if (RLConst.isTablet) lp.bottomMargin = (int)(90 * RLConst.screenDensity);
			DLFImage[index].setLayoutParams(lp);
			switch (index) {
			case 1: 
				DLFImage[1].setVisibility(View.VISIBLE);
				DLFImage[2].setVisibility(View.INVISIBLE);
				DLFImage[3].setVisibility(View.INVISIBLE);
				DLFImage[4].setVisibility(View.INVISIBLE);
				break;
			case 2:
				DLFImage[1].setVisibility(View.INVISIBLE);
				DLFImage[2].setVisibility(View.VISIBLE);
				DLFImage[3].setVisibility(View.INVISIBLE);
				DLFImage[4].setVisibility(View.INVISIBLE);
				break;
			case 3:
				DLFImage[1].setVisibility(View.INVISIBLE);
				DLFImage[2].setVisibility(View.INVISIBLE);
				DLFImage[3].setVisibility(View.VISIBLE);
				DLFImage[4].setVisibility(View.INVISIBLE);
				break;
			case 4:
				DLFImage[1].setVisibility(View.INVISIBLE);
				DLFImage[2].setVisibility(View.INVISIBLE);
				DLFImage[3].setVisibility(View.INVISIBLE);
				DLFImage[4].setVisibility(View.VISIBLE);
				break;
			}
			
			curScreenIndex = index;
		} else {
			delayedLiveFeedVC_v2.opt.inSampleSize = 4;
			
			FrameLayout.LayoutParams lpl = new FrameLayout.LayoutParams(
					cameraVW, cameraVH);
			lpl.gravity = Gravity.BOTTOM
					| Gravity.RIGHT;
			lpl.bottomMargin = cameraVH;
			if (RLConst.isTablet) lpl.bottomMargin += (int)(90 * RLConst.screenDensity);
			lpl.rightMargin = RLConst.deviceScreenWidth/2;
			DLFImage[1].setLayoutParams(lpl);

			FrameLayout.LayoutParams lpl2 = new FrameLayout.LayoutParams(
					cameraVW, cameraVH);
			lpl2.gravity = Gravity.BOTTOM
					| Gravity.LEFT;
			lpl2.bottomMargin = cameraVH;
			if (RLConst.isTablet) lpl2.bottomMargin += (int)(90 * RLConst.screenDensity);
			lpl2.leftMargin = RLConst.deviceScreenWidth/2 + 1;
			DLFImage[2].setLayoutParams(lpl2);

			FrameLayout.LayoutParams lpl3 = new FrameLayout.LayoutParams(
					cameraVW, cameraVH);
			lpl3.gravity = Gravity.BOTTOM
					| Gravity.RIGHT;
			lpl3.rightMargin = RLConst.deviceScreenWidth/2;
			lpl3.bottomMargin = -1;
			if (RLConst.isTablet) lpl3.bottomMargin += (int)(90 * RLConst.screenDensity);
			DLFImage[3].setLayoutParams(lpl3);

			FrameLayout.LayoutParams lpl4 = new FrameLayout.LayoutParams(
					cameraVW, cameraVH);
			lpl4.gravity = Gravity.BOTTOM
					| Gravity.LEFT;
			lpl4.leftMargin = RLConst.deviceScreenWidth/2 + 1;
			lpl4.bottomMargin = -1;
			if (RLConst.isTablet) lpl4.bottomMargin += (int)(90 * RLConst.screenDensity);
			DLFImage[4].setLayoutParams(lpl4);
			
			DLFImage[1].setVisibility(View.VISIBLE);
			DLFImage[2].setVisibility(View.VISIBLE);
			DLFImage[3].setVisibility(View.VISIBLE);
			DLFImage[4].setVisibility(View.VISIBLE);
			
			curScreenIndex = -1;
		}
		// The controller's copy of the index is kept in step with this one.
		delayedLiveFeedVC_v2.curScreenIndex = curScreenIndex;
	}
	
	/**
	 * Tablets only. The icon follows isShowPer, and when labels are hidden each row is told to
	 * toggle them; a placeholder first child stops that walk.
	 */
	private void reinitSHPer() {
		if (RLConst.isTablet) {
			if (isShowPer) {
				btnShowPer.setImageResource(R.drawable.percent_toggle_on);
			} else {
				btnShowPer.setImageResource(R.drawable.percent_toggle_off);
			}
			if (!isShowPer && scrollArea != null) {
				int n = scrollArea.getChildCount();
				if (n > 0) {
					View tmpV = scrollArea.getChildAt(0);
					if (!(tmpV instanceof RLTableRow)) return;
				}
				RLTableRow row;
				for (int i = 0; i < n; i++) {
					row = (RLTableRow)scrollArea.getChildAt(i);
					row.showhidePer();
				}
			}
		}
	}
	
	private void initSHPer() {
		isShowPer = loadSHPer();
		reinitSHPer();
	}
	
	private void saveSHPer(boolean isShow) {
		SharedPreferences.Editor edit = getSharedPreferences("config.sav",
				Activity.MODE_PRIVATE).edit();
		edit.putBoolean("ShowHidePercent", isShow);
		edit.commit();
	}
	
	/**
	 * Defaults to showing percentages when nothing is stored.
	 */
	private boolean loadSHPer() {
		return getSharedPreferences("config.sav", Activity.MODE_PRIVATE)
				.getBoolean("ShowHidePercent", true);
	}
	
	/**
	 * Each touch advances the thumbnail camera 1, 2, 3, 4 and back to 1 for every row, then
	 * redraws each row's icon.
	 */
	private class OnQuadTouchListener extends MyUtility.MyOnTouchListener {
		public OnQuadTouchListener() {
			super(-1, -1);
		}

		@Override
		protected void myAction(View v, MotionEvent event) {
			// switch the thumbs to the next camera
			int n = scrollArea.getChildCount();
			cameraNumberForThumbs++;
			if (cameraNumberForThumbs > 4)
				cameraNumberForThumbs = 1;
			scrollArea.cameraNumberForThumbs = cameraNumberForThumbs;
			for (int i = 0; i < n; i++) {
				RLTableRow row = (RLTableRow) scrollArea.getChildAt(i);
				row.update4ScrIcon();
			}
		}
	}
	
	public class PowerConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A plugged value of 0 means running on battery. Levels 75 and above show four bars,
			// 50-74 three, 25-49 two, and anything lower one, including -1 when the level extra is
			// missing. For example, 60 while unplugged shows battery_three.
			int chargePlug = intent.getIntExtra("plugged", -1);
			int level = intent.getIntExtra("level", -1);
			lblBatteryStatus.setText(level + "%");
			if (chargePlug == 0) {
				if (level >= 75) {
					ivBatteryStatus.setImageResource(R.drawable.battery_four);
				} else if (level < 75 && level >= 50) {
					ivBatteryStatus.setImageResource(R.drawable.battery_three);
				} else if (level < 50 && level >= 25) {
					ivBatteryStatus.setImageResource(R.drawable.battery_two);
				} else {
					ivBatteryStatus.setImageResource(R.drawable.battery_one);
				}
			} else if (level >= 75) {
				ivBatteryStatus.setImageResource(R.drawable.battery_four_charging);
			} else if (level < 75 && level >= 50) {
				ivBatteryStatus.setImageResource(R.drawable.battery_three_charging);
			} else if (level < 50 && level >= 25) {
				ivBatteryStatus.setImageResource(R.drawable.battery_two_charging);
			} else {
				ivBatteryStatus.setImageResource(R.drawable.battery_one_charging);
			}
		}
	}
}
