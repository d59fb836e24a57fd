/*
 * Plays back a set of up to four camera recordings that share one clock. The set can be shown as a
 * quad grid or as one camera full screen, with a seek bar, direction and speed controls, looping
 * through a folder, thumbnail capture and a hand-off to a video conversion screen. onCreate reads
 * the stored settings and the file list, lays out the views, creates the four VideoManager readers
 * and calls launchVideo, which opens the files on a worker thread and then resets the UI. A
 * playing thread advances CurrentTime and tmpTimeProgress every sleepTime milliseconds and posts
 * frames to myAllScreenHandler, and a diagnostics thread refreshes the rate labels every two
 * seconds. A loopback socket reader started in onResume receives newline-separated messages that
 * drive the new-video alert, the record buttons and the status labels, while shared preferences
 * carry the playing video, speed, replay mode and the one-time help flag between launches.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import kic.android.rl.RLConst;
import kic.android.rl.RLMessage;

import utility.MySort;
import utility.MyUtility;
import utility.MyUtility.MyOnTouchListener;
import utility.VerticalSeekBar;
import utility.VideoManager;

public class SeekVideoManagerActivity extends RLWebBaseActivity {
	/**
	 * Static handle to the current instance, set by setMyInstant and cleared by unsetMyInstant; it
	 * is null whenever neither has run or the instance was unset.
	 */
	public static SeekVideoManagerActivity myInstant = null;
	/**
	 * Checked by scaleToSmall and scaleToLarge: while true they switch the layout at once instead
	 * of running the per-corner scale animations.
	 */
	private boolean NO_ANIMATION_SCALE = true;

	protected boolean isAutoChainPlay = false;
	private final String TAG = "SeekVideoManageViewActivity";
	protected static final int WEEDOUT_NUMERATOR = 0;	//tu so
	protected static final int WEEDOUT_DENOMINATOR = 2;	//mau so
	/**
	 * Camera file paths, filled by getNextVideo_Offline or getNextVideo_Live; indexes 1 to 4 are
	 * the cameras, and getInitInfo_2 resets them to empty strings first.
	 */
	protected String[] file_ = new String[5];
	protected boolean oneScreenMode = false;
	protected boolean PlayCameraOneEvenIfThereAreOtherCameraViews = false;
	protected boolean PlayFromBtnPlayNew = false;
	protected static final int LIVE_THREAD_PRIORITY = 16;
	protected static final int NUMBER_TIMES_SHOW_INSTRUCTIONS = 20;
	private ServerSocket mbps_receiver;
	public boolean stopReceiveUdp;
	private TextView UdpPercentageLabel;
	/**
	 * True for a camera whose file opened in readVideoFile; LoadNewVideosFromArrayFileNames looks
	 * again on disk for the false entries to see whether more cameras have appeared since.
	 */
	protected boolean[] arrayAvaiableFile = new boolean[5];
	/**
	 * Seek bar range: progress 0..1,000,000 maps linearly onto StartTime..EndTime, so each unit is
	 * one millionth of the set's length whatever its duration.
	 */
	private final int SEEK_SLIDER_MAX_VALUE = 1000000;
	protected TextView timeLbl;
	protected String initUdpPer = "";
	protected Bitmap logoBmp;
	protected boolean IsPlaying;
	private boolean IsPlayingAt1x;
	private float PlaySpeedFactor = 1.0f;
	/**
	 * In the 1x band the elapsed time is scaled by 1.01 instead of 1.0, so 100 ms of wall time
	 * moves the video 101 ms, while 30 ms gives (int)30.3 = 30.
	 */
	private static final float PLAYBACK_1X_SPEED_FACTOR = 1.01f;
	private boolean PlayingForwardDirection;
	protected boolean OFFLINEMODE = false;
	protected String playingFolder = "";
	protected String playingVideo = "";
	private int playingVideoIndex = 0;
	/**
	 * Times are in milliseconds (CurrentTime / 1000 is shown as a seconds timestamp); StartTime
	 * and EndTime come only from camera 1 in readVideoFile.
	 */
	protected long StartTime;
	protected long EndTime;
	protected long CurrentTime;
	protected ImageButton btnPlay;
	protected SeekBar seekSlider;
	/**
	 * One reader per camera at indexes 1..4; the playing thread and the seek bar write the shared
	 * CurrentTime into each reader before asking it for a frame.
	 */
	public VideoManager[] vm = new VideoManager[5];
	protected ImageButton btnBack;
	/**
	 * Switch-strip buttons for cameras 1..4; index 0 is never assigned, so chooseBlue must get a
	 * value from 1 to 4.
	 */
	protected ImageView[] btnScreen = new ImageView[5];
	private VerticalSeekBar speedSlider;
	private ImageButton btnDirection;
	/**
	 * 1 shows the forward icon and is the forward state, 0 the reverse state; the direction button
	 * branches on it.
	 */
	private int controlDirectionButtonState = 1;
	/**
	 * Cleared when setFileNames throws; onResume then skips the socket reader, the forced stop and
	 * the conversion result messages.
	 */
	private boolean validVideoSet = true;
	protected String autoPlay = "";
	private TextView[] diagFpsBitrateLabel = new TextView[5];
	/**
	 * Frames counted per camera since the last diagnostics pass; the display methods increment
	 * them and the diagnostics thread reads and zeroes them every 2 s.
	 */
	protected int[] diagFpsBitrateLabelFrameCounter = new int[5];
	/**
	 * Frame bytes reported by each reader since the last diagnostics pass, summed by the playing
	 * thread for the mbps figure.
	 */
	private int[] diagFpsBitrateLabelByteCounter = new int[5];
	private long diagFpsBitrateLabelOriginTime;
	private int[] widthJpegImage = new int[5];
	private int[] heightJpegImage = new int[5];
	private int[] weedoutFrameCounter = new int[5];
	/**
	 * Set by backFunction; once true, onConvert no longer starts a conversion.
	 */
	protected boolean callBackFunc = false;
	private boolean showTestInfo = false;
	protected boolean isCreate = false;
	private String timeLabel = "";
	private boolean bPower = true;
	
	/**
	 * Created on the thread that builds the activity, so other threads post here to reach the
	 * views: the socket reader for the alert, the playing thread for MSG_DISPLAY_A_SCREEN.
	 */
	private Handler myAllScreenHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// In mode 0 a countdown image changes every second (MSG_START_ALERT, MSG_NEWREPLAY_1S,
				// MSG_NEWREPLAY_0S). At MSG_END_ALERT the new video plays unless the bar was dismissed
				// or a load is running. In mode 1 the bar slides in and is hidden 4 s later.
				// MSG_END_ALERT acts only if the bar is still shown.
				case RLConst.MSG_START_ALERT:
					// Mode 0 countdown: START at t=0 shows the 2 s image, NEWREPLAY_1S at t=1 s,
					// NEWREPLAY_0S at t=2 s and END_ALERT at t=3 s. The glass stays visible to
					// block touches meanwhile.
					if(InstantReplayModeIsOn == 0) {
						base_glass.setVisibility(View.VISIBLE);
						showNewVideoBtn();
						ivInstantReplay.setImageResource(R.drawable.new_replay_alert_2s);
						Message m = new Message();
						m.what = RLConst.MSG_NEWREPLAY_1S;
						myAllScreenHandler.sendMessageDelayed(m, 1000);
					} else if(InstantReplayModeIsOn == 1) {
						showNewVideoBtn();
						Message m = new Message();
						m.what = RLConst.MSG_END_ALERT;
						// Mode 1 has no countdown images; one delayed END_ALERT after
						// RLConst.AL_TIME_TO_STOP slides the bar away.
						myAllScreenHandler.sendMessageDelayed(m, RLConst.AL_TIME_TO_STOP);
					}
					break;
				case RLConst.MSG_NEWREPLAY_1S:
					ivInstantReplay.setImageResource(R.drawable.new_replay_alert_1s);
					Message m = new Message();
					m.what = RLConst.MSG_NEWREPLAY_0S;
					myAllScreenHandler.sendMessageDelayed(m, 1000);
					break;
				case RLConst.MSG_NEWREPLAY_0S:
					ivInstantReplay.setImageResource(R.drawable.new_replay_alert_0s);
					m = new Message();
					m.what = RLConst.MSG_END_ALERT;
					myAllScreenHandler.sendMessageDelayed(m, 1000);
					break;
				case RLConst.MSG_END_ALERT:
					// If the user dismissed the banner through onCancelNewMess, it is no longer
					// shown, so neither playback nor a second hide happens.
					if(flPlayNewVideoPack.isShown()) {
						if(InstantReplayModeIsOn == 0) {
							if(!SpectatorController.loading) {
								playNewVideo();
							}
						} else if(InstantReplayModeIsOn == 1) {
							hideNewVideoBtn();
						}
					}
					break;
				case RLConst.MSG_SHOW_UDP_PERCENT:
					UdpPercentageLabel.setVisibility(View.VISIBLE);
					break;
				case RLConst.MSG_HIDE_UDP_PERCENT:
					UdpPercentageLabel.setVisibility(View.INVISIBLE);
					break;
				case RLConst.MSG_DISPLAY_A_SCREEN:
					// A frame message that arrives after playback was paused is dropped, so it
					// cannot overwrite the image a seek or swipe just drew.
					if(IsPlaying) {
						int index = msg.arg1;
						Bitmap bmp = (Bitmap) msg.obj;
						displayUIImage_2(bmp, index);
					}
					break;
			}
		}
	};
	/**
	 * Pause in milliseconds between playing-thread ticks; the thread sleeps this long even while
	 * paused.
	 */
	private int sleepTime = 15;
	protected Bitmap[] bmp = new Bitmap[5];
	protected FrameLayout[] playerFrame = new FrameLayout[5];
	protected ImageView[] playerView = new ImageView[5];
	private GestureDetector mGestureDetector;
	private FrameLayout flPlayNewVideoPack;
	private ImageView btnPlayNewVideo;
	private ImageButton btnCancelNewVideo;
	private ImageButton btnSetting;
	private ImageView ivInstantReplay;
	/**
	 * -1 hides every banner part, 0 uses the full-size countdown image that then plays the new
	 * video on its own, 1 uses the slide-in bar with play and cancel buttons. getInitInfo_2 loads
	 * it (default 1) and onPause saves it.
	 */
	private int InstantReplayModeIsOn = -1;
	/**
	 * -1 shows the quad grid; 1..4 shows that camera in playerView[0]. The playing thread,
	 * capture, conversion and gestures all branch on it.
	 */
	protected int fullScreenIndex = -1;
	private boolean ControlsHidden;
	protected FrameLayout flControl;
	private FrameLayout imbtnChange;
	/**
	 * Last bitmap counted per camera, so redrawing the same frame does not raise the FPS count
	 * twice.
	 */
	protected Bitmap[] preBitmap = new Bitmap[5];
	protected boolean loadingVideo;
	/**
	 * Number of camera files that opened in the latest setFileNames, compared against the files on
	 * disk by LoadNewVideosFromArrayFileNames.
	 */
	protected int NumberOfVideosAtSetFileNameTime;
	/**
	 * Set when playNewVideo runs while isDisplay is false; onResume retries playNewVideo while it
	 * is set.
	 */
	private boolean bPlayNewVideo;
	private LinearLayout extraSetting;
	private ImageButton btnCapture;
	protected boolean isFour = true;
	private boolean continuousMode;
	private InputStream is;
	private FrameLayout helpPack;
	private FrameLayout helpPack2;
	private ImageView imgHelp2;
	private TranslateAnimation fakePlayNewVideo;
	/**
	 * The four-slot translate arrays are indexed by fling direction as onFling numbers it: 0
	 * finger left, 1 right, 2 down, 3 up.
	 */
	private TranslateAnimation[] fakeSwipePre = new TranslateAnimation[4];
	private TranslateAnimation[] fakeSwipeCur = new TranslateAnimation[4];
	private TranslateAnimation[] swipeCur = new TranslateAnimation[4];
	private TranslateAnimation[] swipePre = new TranslateAnimation[4];
	/**
	 * Indexed by camera 1..4, each scaled about that camera's outer corner.
	 */
	private ScaleAnimation[] fakeFullScreen = new ScaleAnimation[5];
	/**
	 * True while zoomIn or zoomOut runs; toggleControls ignores requests then so the hidden flag
	 * cannot get out of step with the animation.
	 */
	private boolean isSliding = false;
	/**
	 * False while a zoom or scale animation runs; the back button does nothing then.
	 */
	private boolean bPowBtn = true;
	private ImageButton btnHelp;
	/**
	 * True while the settings menu is animating; scaleShow and scaleHide ignore calls until its
	 * 200 ms animation ends.
	 */
	private boolean isScaleSH = false;
	/**
	 * Camera chosen for full screen, kept so the end handler of the scale animation can apply it.
	 */
	protected int scaleIndex = 0;
	protected ImageButton btnContinuousPlayback;
	protected ImageView helpDim;
	private ImageView helpQuadView;
	private String tmpUdpString = "";
	private TextView recordButtonClockLabel;
	private ImageButton recordButton;
	public MyOnTouchListener recordButtonTouchListener;
	/**
	 * ControlsHidden as it was when showBlackMembrance ran; launchVideo restores it after loading.
	 */
	private boolean saveControlsHidden = false;
	/**
	 * True while the loading overlay is up; the zoom end handlers then leave the glass visible.
	 */
	private boolean showBM = false;
	/**
	 * checkNumOfScreen code for the camera files present when the set was launched; onEndVideoSet
	 * compares a fresh code against it.
	 */
	protected int NumVideoStat = 0;
	/**
	 * Sorted full paths of the files in playingFolder whose extension is 1, fave or new, rebuilt
	 * by getListVideo.
	 */
	private ArrayList<String> listVideoPath = new ArrayList<String>();
	
	private String setVal = "";
	
	/**
	 * Seek position in slider units, written by the playing thread and copied to the seek bar on
	 * the UI thread; playClicked seeds it from the bar.
	 */
	protected int tmpTimeProgress;
	/**
	 * Written as the camera value into the converter preferences by onConvert.
	 */
	protected int convertCamId = -1;
	protected boolean isConvert = false;
	/**
	 * True below API level 11; the setSettingBg methods then use the alternate menu backgrounds.
	 */
	private boolean osbug;
	/**
	 * fullScreenIndex captured by onCapture (-1 for all four); onContextItemSelected uses it to
	 * pick which thumbnails to write.
	 */
	private int quadMode = 0;
	/**
	 * Per-camera RGB_565 copies of the shown frames and their paths, taken by onCapture for the
	 * thumbnail menu.
	 */
	private Bitmap[] thumbImage = new Bitmap[5];
	private String[] video_path = new String[5];
	/**
	 * Time of the last accepted capture; it blocks a second capture within 1 s, and onEndVideoSet
	 * skips chaining to the next set within 1 s of it.
	 */
	private long captureTime = 0;
	/**
	 * -1 until the first record sync, then 0 standby, 1 recording, 2 record-all; each sync method
	 * returns early when the state is unchanged.
	 */
	public int recordButtonStat = -1;
	
	/**
	 * Appended to the conversion output name, including in the check for an existing file.
	 */
	public static String VIDEO_FORMAT = ".mp4";
	
	@Override
	protected void unsetMyInstant() {
		myInstant = null;
	}
	
	@Override
	protected void setMyInstant() {
		myInstant = this;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FINISH_FROM_CHILD is 0, the same as RESULT_CANCELED, which a child also returns when it
		// ends without setting a result. Either way this activity finishes and the process ends.
		if(resultCode == RLConst.FINISH_FROM_CHILD) {
			ConvertToVideoActivity.setConvertStat(this, ConvertToVideoActivity.DO_NOTHING_YET);
			finish();
			System.exit(1);
			if(RLConst.DEBUG) Log.d("SeekVideoManageViewActivity", "finish from child");
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Menu key toggles the diagnostics labels and reports the event as handled; other keys
		// go to the base class.
		boolean retval = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			showInfo();
			break;
		default:
			retval = super.onKeyUp(keyCode, event);
		}
		return retval;
	}

	@Override
	public void backFunction() {
		// Closing the stream and the server socket makes the reader thread's blocked accept or
		// read throw, which ends that thread.
		try {
			is.close();
		} catch (Exception e) {}
		try {
			mbps_receiver.close();
		} catch (Exception e) {}
		hideExtraMenu();
		// While the converter is open, back only closes the reader and the menu.
		if(!isConvert) {
			offType = RLConst.ST_SLIDE_DOWN_2;
			callBackFunc = true;
			unknownStop = false;
			// Holds the marker value that onDestroy compares against, so finishing this way ends
			// the process.
			autoPlay = "___________";
			setResult(RLConst.FINISH_OK);
			finish();
		}
	}
	
	private void showInfo() {
		// The current state is read from label 1 in the grid or label 0 full screen. All five
		// labels are then set to the opposite state, which showTestInfo records for the scale and
		// display code.
		boolean show = false;
		if(fullScreenIndex == -1 && diagFpsBitrateLabel[1].isShown()) {
			show = true;
		} else if(fullScreenIndex != -1 && diagFpsBitrateLabel[0].isShown()) {
			show = true;
		}
		int value = View.INVISIBLE;
		if(show) {
			value = View.INVISIBLE;
			showTestInfo = false;
		} else {
			value = View.VISIBLE;
			showTestInfo = true;
		}
		for(int i = 0; i < 5; i++) {
			diagFpsBitrateLabel[i].setVisibility(value);
		}
	}

	@Override
	public void onDestroy() {
		// After the base onDestroy, the process exits if autoPlay still holds the marker that
		// onResume and backFunction set; paths that play a new video replace it first.
		stopReceiveUdp = true;
		super.onDestroy();
		unknownStop = autoPlay.equals("___________");
		if(unknownStop) System.exit(0);
	}

	@Override
	public void onPause() {
		// Clears the class-name entry that onResume writes.
		SharedPreferences seekStatus = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE);
		seekStatus.edit().putString("CurDisplayVideoProcess", null).commit();
		stopReceiveUdp = true;
		// Setting the flag ends the playing thread's loop and the diagnostics loop at their next
		// check.
		stopPlayingThread();
		if(unknownStop) RLMessage.send_toML(RLMessage.MSG_RELEASE_WAKELOCK);
		controlForceStop();
		// Saved so loadSpeedSliderFromFile restores the same speed in the next initPlayerView.
		saveSpeedSliderToFile(speedSlider.getProgress());
		// A conversion in progress keeps the stored autoplay value and replay mode as they were.
		if(!isConvert) {
			SharedPreferences.Editor fb = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit();
			fb.putString("autoplay", autoPlay);
			fb.putInt("REPLAYMODE", InstantReplayModeIsOn);
			fb.commit();
		}
		// Any autoPlay value other than the marker clears unknownStop. If it is still set, the
		// stored playing video is removed, so the next getListVideo finds no match and playback
		// starts from the first file.
		if(!autoPlay.equals("___________")) unknownStop = false;
		if(unknownStop) {
			SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit();
			edit.remove("PLAYINGVIDEO");
			edit.commit();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		SharedPreferences seekStatus = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE);
		// The class name is written here on every resume and set to null in onPause.
		seekStatus.edit().putString("CurDisplayVideoProcess", this.getClass().toString()).commit();
		// Only the first resume after onCreate runs the base onResume with noHideGlass held true.
		if(isCreate) {
			isCreate = false;
			noHideGlass = true;
			super.onResume();
			noHideGlass = false;
		} else {
			super.onResume();
		}
		// The wake lock asked for here is released in onPause when unknownStop is set.
		RLMessage.send_toML(RLMessage.MSG_AQUIRE_WAKELOCK);
		// A new playing thread on each resume, since onPause stopped the previous one.
		startPlayingThread();
		
		isConvert = false;
		// Reset to the marker on each resume; unless something replaces it, onDestroy ends the
		// process.
		autoPlay = "___________";
		if(validVideoSet) {
			// Restarts the socket reader and leaves playback paused after a resume.
			getMbpsInfo();
			controlForceStop();
			if(bPlayNewVideo) playNewVideo();
			// Handles the status left by a conversion started in onConvert. STARTED and FINISHED
			// show a message, and the status is then set to DO_NOTHING_YET so the message appears
			// once.
			switch(ConvertToVideoActivity.getConvertStat(this)) {
			case ConvertToVideoActivity.STARTED:
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
				dlgAlert.setTitle("Support convert to video");
				dlgAlert.setMessage("Your device's NOT supported to convert to video.");
				dlgAlert.setPositiveButton("OK", null);
				dlgAlert.setCancelable(false);
				dlgAlert.create().show();
				break;
			case ConvertToVideoActivity.FINISHED:
				AlertDialog.Builder dlgAlert1 = new AlertDialog.Builder(this);
				dlgAlert1.setTitle("Saved Successfully");
				dlgAlert1.setMessage("Video Saved to Camera Roll");
				dlgAlert1.setPositiveButton("OK", null);
				dlgAlert1.setCancelable(false);
				dlgAlert1.create().show();
				break;
			}
			ConvertToVideoActivity.setConvertStat(this, ConvertToVideoActivity.DO_NOTHING_YET);
			((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RLConst.NOTI_NEW_VIDEO);
		}
	}
	
	protected void setPriorityOffline() {
		// Linux nice values, where lower runs sooner. THREAD_PRIORITY_VIDEO (-10) is above the
		// default 0; LIVE_THREAD_PRIORITY (16) is below THREAD_PRIORITY_BACKGROUND (10).
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
	}

	/**
	 * The steps run in a fixed order. setContentView comes first because getInitInfo_2 looks up
	 * the record views. getInitInfo_2 must run before initPlayerView, which reads file_[1] and
	 * InstantReplayModeIsOn. newVM needs the logo that initPlayerView decodes, and initAnimation
	 * needs appWidth and appHeight.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the first onResume takes the noHideGlass path.
		isCreate = true;
		osbug = (Build.VERSION.SDK_INT < 11);
        super.onCreate(savedInstanceState);
        // Result stays RESULT_CANCELED unless an exit path sets FINISH_OK.
        setResult(RESULT_CANCELED);
		this.setContentView(R.layout.seek_video_view);
		offType = RLConst.ST_SLIDE_DOWN_2;
		
		File f = MyUtility.getAppFileDirectory(this);
		String directory = f.getAbsolutePath();
		// Stored in a static shared with the other RL classes.
		RLConst.dataPath = directory + "/Replay_Locker_Data/" ;
		
		getInitInfo_2();
		// Sets the priority of the UI thread itself; the playing thread sets its own the same way.
		if(OFFLINEMODE) setPriorityOffline();
		else android.os.Process.setThreadPriority(LIVE_THREAD_PRIORITY);
		base_glass = (ImageView) findViewById(R.id.protectglass);
		// The glass consumes every touch, so views under it ignore input while it is visible.
		base_glass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Starting point for the first diagnostics interval.
		diagFpsBitrateLabelOriginTime = System.currentTimeMillis();
		initPlayerView();
		newVM();
		UdpPercentageLabel.setText(initUdpPer);
		flControl.setVisibility(View.VISIBLE);
		imbtnChange.setVisibility(View.INVISIBLE);
		if(RLConst.isTablet) {
			LayoutParams fl = new LayoutParams((int)(75*RLConst.screenDensity), (int)(75*RLConst.screenDensity));
			fl.gravity = Gravity.TOP|Gravity.RIGHT;
			fl.topMargin = (int)(10*RLConst.screenDensity);
			fl.rightMargin = (int)(10*RLConst.screenDensity);
			imbtnChange.setLayoutParams(fl);
		}
		ControlsHidden = false;
		// Fed by MyScreenTouchListener on every touch of a player view, so flings work in
		// full-screen mode.
		mGestureDetector = new GestureDetector(this, new MySimpleOnGestureLintener());
		// Every 2 s this takes each camera's frame and byte counters, zeroes them, measures the
		// time since the previous pass and posts the figures to the UI. It loops until
		// DoStopPlayingThread turns true.
		Thread diagFpsBitrateLabelQ = new Thread(new Runnable() {
			@Override
			public void run() {
				while(!DoStopPlayingThread) {
					long nowtime = System.currentTimeMillis();
					float diagtimespan = nowtime - diagFpsBitrateLabelOriginTime;
					diagFpsBitrateLabelOriginTime = nowtime;
					float[] fdiagFpsBitrateLabelFrameCounter = new float[5];
					float[] fdiagFpsBitrateLabelByteCounter = new float[5];
					for(int i = 1; i < 5; i++) {
						fdiagFpsBitrateLabelFrameCounter[i] = diagFpsBitrateLabelFrameCounter[i];
						fdiagFpsBitrateLabelByteCounter[i] = diagFpsBitrateLabelByteCounter[i];
						diagFpsBitrateLabelFrameCounter[i] = 0;
						diagFpsBitrateLabelByteCounter[i] = 0;
					}
					runOnUiThread(new FPSDisplayRunnable(fdiagFpsBitrateLabelFrameCounter, fdiagFpsBitrateLabelByteCounter, diagtimespan));
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {}
				}
			}
		});
		diagFpsBitrateLabelQ.start();
		// Animation distances come from the appWidth and appHeight that initPlayerView computed.
		initAnimation();
		ConvertToVideoActivity.setConvertStat(this, ConvertToVideoActivity.DO_NOTHING_YET);
		if(RLConst.DEBUG) Log.d(TAG, "Create");
		initAction();
		// Raised so the new-video banner draws above the player frames and controls.
		flPlayNewVideoPack.bringToFront();
	}
	
	/**
	 * Loads the current set, then wires the record button.
	 */
	protected void initAction() {
		launchVideo();
		onInitDLF();
	}
	
	public void onCancelNewMess(View v) {
		hideNewVideoBtn();
	}
	
	/**
	 * While the screen is displayed, it finishes with FINISH_OK and sets PLAYONE, so the next
	 * instance opens camera 1 full screen. Replacing autoPlay keeps onDestroy from ending the
	 * process.
	 */
	private void playNewVideo() {
		if(isDisplay) {
			bPlayNewVideo = false;
			setResult(RLConst.FINISH_OK);
			finish();
			autoPlay = "__new_video";
			unknownStop = false;
			offType = RLConst.ST_SLIDE_DOWN_2;
			SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit();
			edit.putBoolean("PLAYONE", true);
			edit.commit();
		} else {
			bPlayNewVideo = true;
		}
	}
	
	/**
	 * Called on the UI thread when forward playback reaches the end of the bar. In loop mode it
	 * advances to the next set, unless a capture was accepted within the last second.
	 */
	protected void onEndVideoSet() {
		long cur = System.currentTimeMillis();
		if(isAutoChainPlay && (cur - captureTime > 1000)) {
			controlForceStop();
			if(!isConvert) {
				playNextVideo();
				return;
			}
		}
		// Parks the bar at the end, paused, with the direction reset to forward.
		seekSlider.setProgress(SEEK_SLIDER_MAX_VALUE);
		controlForceStop();
		controlDirectionButtonState = 1;
		btnDirection.setImageResource(R.drawable.control_button_forward);
		if(isAutoChainPlay) {
			return;
		}
		// A camera count that changed since launch resets to the grid and reloads. For example,
		// only camera 1 at launch gives 1000; a camera 3 file appearing later gives 1010, which
		// differs. A PLAYONE start in multi-camera mode also triggers the reset.
		int curVideoStat = checkNumOfScreen();
		if(NumVideoStat != curVideoStat || (!oneScreenMode && PlayFromBtnPlayNew)) {
			NumVideoStat = curVideoStat;
			fullScreenIndex = -1;
			full2Small(fullScreenIndex);
			FrameLayout bigboss = (FrameLayout)findViewById(R.id.big_boss);
			bigboss.startAnimation(fakePlayNewVideo);
			seekSlider.setProgress(0);
			controlForceStop();
			// Relaunches only if more camera files exist now than were opened.
			LoadNewVideosFromArrayFileNames();
			displayHelpOnce();
		}
		PlayFromBtnPlayNew = false;
	}
	
	/**
	 * In the grid the frame goes to its own cell; full screen, only the selected camera's frame is
	 * drawn, into playerView[0]. A null frame is replaced by the logo.
	 */
	private void displayUIImage_2(Bitmap bmp, int index) {
		if (bmp == null)
			bmp = logoBmp;
		switch (fullScreenIndex) {
		case -1:
			playerView[index].setImageBitmap(bmp);
			break;
		case 1:
			if(index == fullScreenIndex) playerView[0].setImageBitmap(bmp);
			break;
		case 2:
			if(index == fullScreenIndex) playerView[0].setImageBitmap(bmp);
			break;
		case 3:
			if(index == fullScreenIndex) playerView[0].setImageBitmap(bmp);
			break;
		case 4:
			if(index == fullScreenIndex) playerView[0].setImageBitmap(bmp);
			break;
		}
		// Counts a frame only when it differs from the last counted one and is not the logo.
		if (!bmp.equals(preBitmap[index]) && !bmp.equals(logoBmp)) {
			preBitmap[index] = bmp;
			diagFpsBitrateLabelFrameCounter[index]++;
		}
	}
	
	private void initPlayerView() {
		// Width and height are taken as the long and short sides, so the result does not depend on
		// orientation.
		RLConst.isTablet = ReplayLockerControllerActivity.isTablet(this);
		DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        RLConst.deviceScreenWidth = Math.max(dm.widthPixels, dm.heightPixels);
        RLConst.deviceScreenHeight = Math.min(dm.widthPixels, dm.heightPixels);
        RLConst.screenDensity = dm.density;
        
        float standardRatio = 1.50f;
        float zoomRatio;
        boolean bTooLong;
        // Sides wider than 1.5 are bound by height. At 800x480 the ratio is 1.667, so appHeight is
        // 480 and appWidth is STANDARD_WIDTH*480/STANDARD_HEIGHT. At 1024x768 the ratio is 1.333,
        // so appWidth is 1024 and appHeight is scaled from it.
        float screenRatio = (float) RLConst.deviceScreenWidth / RLConst.deviceScreenHeight;
        if (screenRatio > standardRatio) {// 480x320
            zoomRatio = (float) RLConst.STANDARD_HEIGHT / RLConst.deviceScreenHeight;
            bTooLong = true;
        } else {
            zoomRatio = (float) RLConst.STANDARD_WIDTH / RLConst.deviceScreenWidth;
            bTooLong = false;
        }
        if (bTooLong) {
            RLConst.appWidth = (int)(RLConst.STANDARD_WIDTH / zoomRatio);
            RLConst.appHeight = RLConst.deviceScreenHeight;
        } else {
            RLConst.appWidth = RLConst.deviceScreenWidth;
            RLConst.appHeight = (int)(RLConst.STANDARD_HEIGHT / zoomRatio);
        }
        // Tablets give up 75 dp of height (150 px at density 2) for the controls; the width is
        // then recomputed from the height in the standard proportion, with integer division.
        if(RLConst.isTablet) {
        	RLConst.appHeight -= (int)(75*RLConst.screenDensity);
        	RLConst.appWidth = RLConst.appHeight * RLConst.STANDARD_WIDTH / RLConst.STANDARD_HEIGHT;
        	logoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.replay_locker_off_air);
        } else {
        	logoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.replay_locker_off_air);
        }
        FrameLayout boss = (FrameLayout) findViewById(R.id.boss);
		// The player box uses the computed app size, anchored to the bottom centre.
		LayoutParams lp = new LayoutParams(RLConst.appWidth, RLConst.appHeight);
		if(RLConst.isTablet) {
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.bottomMargin = (int)(50*RLConst.screenDensity);
		} else {
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
		boss.setLayoutParams(lp);
		UdpPercentageLabel = (TextView) findViewById(R.id.UdpPercentLabel);
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.TOP | Gravity.LEFT;
		UdpPercentageLabel.setLayoutParams(lp1);
		UdpPercentageLabel.setPadding(0, 0, 0, 0);
		timeLbl = (TextView) findViewById(R.id.TimeLabel);
		LayoutParams lp2 = new LayoutParams(RLConst.appWidth*55/100, LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.RIGHT | Gravity.TOP;
		timeLbl.setLayoutParams(lp2);
		// The time label starts from what MySort.getPlayTime derives from camera 1's path, before
		// any file is open.
		timeLbl.setText(MySort.getPlayTime(file_[1]));
		btnPlayNewVideo = (ImageView) findViewById(R.id.NewVideoButton);
		// Does the same as playNewVideo but skips its isDisplay check, and ignores taps while
		// SpectatorController.loading is set.
		btnPlayNewVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!SpectatorController.loading) {
					setResult(RLConst.FINISH_OK);
					finish();
					autoPlay = "__new_video";
					unknownStop = false;
					offType = RLConst.ST_SLIDE_DOWN_2;
					SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit();
					edit.putBoolean("PLAYONE", true);
					edit.commit();
					flPlayNewVideoPack.setVisibility(View.INVISIBLE);
				}
			}
		});
		ivInstantReplay = (ImageView) findViewById(R.id.NewVideoAutoPlay);
		flPlayNewVideoPack = (FrameLayout) findViewById(R.id.NewVideoButtonPack);
		btnCancelNewVideo = (ImageButton) findViewById(R.id.NewVideoButtonCancel);
		// Applied only after the banner views are found, since it sets their visibility and
		// layout.
		setInstantReplayMode(InstantReplayModeIsOn);
		int i1;
		// Diagnostics labels are half the app width and 25 dp high, 35 dp below the top of their
		// frame.
		int w = RLConst.appWidth/2;
		playerFrame[1] = (FrameLayout) findViewById(R.id.FrameImage1);
		playerView[1] = (ImageView) findViewById(R.id.VideoView1);
		diagFpsBitrateLabel[1] = (TextView) findViewById(R.id.fps_bitrate1);
		LayoutParams lp3 = new LayoutParams(w, (int)(25*RLConst.screenDensity));
		lp3.gravity = Gravity.TOP | Gravity.LEFT;
		lp3.topMargin = (int)(35*RLConst.screenDensity);
		diagFpsBitrateLabel[1].setLayoutParams(lp3);
		playerFrame[2] = (FrameLayout) findViewById(R.id.FrameImage2);
		playerView[2] = (ImageView) findViewById(R.id.VideoView2);
		diagFpsBitrateLabel[2] = (TextView) findViewById(R.id.fps_bitrate2);
		LayoutParams lp4 = new LayoutParams(w, (int)(25*RLConst.screenDensity));
		lp4.gravity = Gravity.TOP | Gravity.LEFT;
		lp4.topMargin = (int)(35*RLConst.screenDensity);
		diagFpsBitrateLabel[2].setLayoutParams(lp4);
		playerFrame[3] = (FrameLayout) findViewById(R.id.FrameImage3);
		playerView[3] = (ImageView) findViewById(R.id.VideoView3);
		diagFpsBitrateLabel[3] = (TextView) findViewById(R.id.fps_bitrate3);
		LayoutParams lp5 = new LayoutParams(w, (int)(25*RLConst.screenDensity));
		lp5.gravity = Gravity.TOP | Gravity.LEFT;
		lp5.topMargin = (int)(35*RLConst.screenDensity);
		diagFpsBitrateLabel[3].setLayoutParams(lp5);
		playerFrame[4] = (FrameLayout) findViewById(R.id.FrameImage4);
		playerView[4] = (ImageView) findViewById(R.id.VideoView4);
		diagFpsBitrateLabel[4] = (TextView) findViewById(R.id.fps_bitrate4);
		LayoutParams lp6 = new LayoutParams(w, (int)(25*RLConst.screenDensity));
		lp6.gravity = Gravity.TOP | Gravity.LEFT;
		lp6.topMargin = (int)(35*RLConst.screenDensity);
		diagFpsBitrateLabel[4].setLayoutParams(lp6);
		playerFrame[0] = (FrameLayout) findViewById(R.id.FrameImageFull);
		playerView[0] = (ImageView) findViewById(R.id.VideoViewFull);
		diagFpsBitrateLabel[0] = (TextView) findViewById(R.id.fps_bitrate_full);
		LayoutParams lp7 = new LayoutParams(w, (int)(25*RLConst.screenDensity));
		lp7.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		lp7.topMargin = (int)(35*RLConst.screenDensity);
		diagFpsBitrateLabel[0].setLayoutParams(lp7);
		for(i1 = 0; i1 < 5; i1++) {
			diagFpsBitrateLabel[i1].setGravity(Gravity.CENTER);
			diagFpsBitrateLabel[i1].setVisibility(View.INVISIBLE);
		}
		for(i1 = 1; i1 < 5; i1++) {
			playerView[i1].setBackgroundColor(0xff000000); 
			playerView[i1].setOnTouchListener(new MyScreenTouchListener(i1));
			playerFrame[i1].setVisibility(View.VISIBLE);
		}
		playerView[0].setBackgroundColor(0xff000000); 
		// The full-screen view passes -1, so a tap there skips the check for the camera having
		// files.
		playerView[0].setOnTouchListener(new MyScreenTouchListener(-1));
		playerFrame[0].setVisibility(View.INVISIBLE);
		// Sizes the four cells to a quarter of the box and the full view to the whole box.
		miniScreen(2);
		
		flControl = (FrameLayout) findViewById(R.id.ControlFrame);
		btnBack = (ImageButton) findViewById(R.id.BtnBack);
		btnBack.setImageResource(R.drawable.back_button);
		btnBack.setAlpha(190);
		// Back is ignored while bPowBtn is false, meaning during zoom and scale animations.
		btnBack.setOnTouchListener(new MyOnTouchListener(R.drawable.back_button, R.drawable.back_button_highlighted) {
			@Override
			protected void myAction(View v, MotionEvent event) {
				if(bPowBtn) backFunction();
			}
		});
		btnPlay = (ImageButton) findViewById(R.id.PlayButton);
		btnPlay.setImageResource(R.drawable.control_button_play);
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraMenu();
				showHelpPack(false);
				turnOffLoopMode();
				// Play is ignored while launchVideo is still loading the set.
				if(!loadingVideo) controlPlayButtonClicked();
			}
		});
		seekSlider = (SeekBar) findViewById(R.id.sldTimeBar);
		seekSlider.setProgress(0);
		seekSlider.setMax(SEEK_SLIDER_MAX_VALUE);
		// userTouch is true only between the start and stop of a drag, so the playing thread's
		// setProgress calls do not trigger a seek.
		seekSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private boolean userTouch = false;
			private long TimeSetByUser = 0;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (userTouch) {
					// Reaching either end by drag resets the direction to forward.
					if(progress == 0 || progress == SEEK_SLIDER_MAX_VALUE) forwardClicked();
					// For example, progress 250,000 with StartTime 10,000 and EndTime 70,000 gives
					// 10,000 + 0.25*60,000 = 25,000 ms. The readers are then rewound and asked for
					// frames at once, so the image follows the thumb.
					TimeSetByUser = CurrentTime = StartTime + (int) ((progress / (float) SEEK_SLIDER_MAX_VALUE) * (EndTime - StartTime));
					vm[1].currentTime = CurrentTime;
					vm[2].currentTime = CurrentTime;
					vm[3].currentTime = CurrentTime;
					vm[4].currentTime = CurrentTime;
					myResetIndex();
					myGetNextFrame();
					displayUIImage(bmp[1], bmp[2], bmp[3], bmp[4]);
					final int vidtimestamp = (int) (CurrentTime/1000);
					timeLabel = MySort.playTimeToString(vidtimestamp, vm[1].tzSecondsFromGMT);
					timeLbl.setText(timeLabel);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				userTouch = true;
				// A drag pauses playback; the play button must be pressed to resume.
				controlForceStop();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				userTouch = false;
				// Commits the last value set during the drag.
				CurrentTime = TimeSetByUser;
			}

		});
		seekSlider.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideExtraMenu();
				turnOffLoopMode();
				// Returns false so the SeekBar still handles the touch itself.
				return false;
			}
		});
		btnDirection = (ImageButton) findViewById(R.id.DirectionButton);
		btnDirection.setImageResource(R.drawable.control_button_forward);
		// In reverse state (0) the press switches to forward. In forward state (1) at the start it
		// only toggles play. Otherwise it switches to reverse, and at the end it also starts
		// playing, so reverse runs back from there.
		btnDirection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraMenu();
				showHelpPack(false);
				turnOffLoopMode();
				if(!loadingVideo) {
					switch (controlDirectionButtonState) {
					case 0:
						forwardClicked();
						break;
					case 1:
						if(seekSlider.getProgress() == 0) {
							controlPlayButtonClicked();
							break;
						}
						reverseClicked();
						if(seekSlider.getProgress() == SEEK_SLIDER_MAX_VALUE)
							controlPlayButtonClicked();
						break;
					}
				}
			}
		});
		speedSlider = (VerticalSeekBar) findViewById(R.id.SpeedSlilder);
		// The speed range is 0..1000 and is applied only when the user releases the thumb.
		speedSlider.setMax(1000);
		speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				speedSliderChanged(seekBar.getProgress());
			}
		});
		// The saved speed, 500 (the 1x band) by default, is restored both on the thumb and in the
		// speed factor.
		int speedLoaded = loadSpeedSliderFromFile();
		speedSlider.mySetProgress(speedLoaded);
		speedSliderChanged(speedLoaded);
		speedSlider.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideExtraMenu();
				showHelpPack(false);
				return false;
			}
		});
		btnSetting = (ImageButton) findViewById(R.id.setting);
		btnSetting.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Turns loop mode off on release; returning false lets the view's own click
				// handling still run.
				if(arg1.getAction() == MotionEvent.ACTION_UP) {
					turnOffLoopMode();
				}
				return false;
			}
		});
		setSettingBg_mini();
		extraSetting = (LinearLayout) findViewById(R.id.extraSetting);
		extraSetting.setDrawingCacheEnabled(true);
		setSettingBg_normal();
		btnCapture = (ImageButton) findViewById(R.id.capture);
		// The capture button's context menu is opened by onCapture once its frames are copied.
		registerForContextMenu(btnCapture);
		imbtnChange = (FrameLayout) findViewById(R.id.ChangeScreen);
		btnScreen[1] = (ImageView) findViewById(R.id.Screen1);
		btnScreen[1].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setToScreen(1);
			}
		});
		btnScreen[2] = (ImageView) findViewById(R.id.Screen2);
		btnScreen[2].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setToScreen(2);
			}
		});
		btnScreen[3] = (ImageView) findViewById(R.id.Screen3);
		btnScreen[3].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setToScreen(3);
			}
		});
		btnScreen[4] = (ImageView) findViewById(R.id.Screen4);
		btnScreen[4].setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setToScreen(4);
			}
		});
		btnContinuousPlayback = (ImageButton) findViewById(R.id.autoChainPlay);
		if (isAutoChainPlay)
			btnContinuousPlayback.setImageResource(R.drawable.loop_on);
		else
			btnContinuousPlayback.setImageResource(R.drawable.loop_off);
		// Turning loop off also pauses. Turning it on forces forward and starts playback if
		// paused. extraAction runs in both cases.
		btnContinuousPlayback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraMenu();
				showHelpPack(false);
				isAutoChainPlay = !isAutoChainPlay;
				if (!isAutoChainPlay) {
					controlForceStop();
					((ImageView) v).setImageResource(R.drawable.loop_off);
				} else {
					forwardNextPlayClick();
					((ImageView) v).setImageResource(R.drawable.loop_on);
				}
				extraAction();
			}
		});
        // On tablets the top label, play, seek and loop controls move into big_boss, outside the
        // player box. They are offset by the side margin (deviceScreenWidth-appWidth)/2, for
        // example (1280-1000)/2 = 140 px.
        if(RLConst.isTablet) {
        	FrameLayout bigboss = (FrameLayout) findViewById(R.id.big_boss);
            FrameLayout toplabel = (FrameLayout) findViewById(R.id.top_label);
            flControl.removeView(toplabel);
            LayoutParams lp8 = new LayoutParams(RLConst.appWidth,LayoutParams.WRAP_CONTENT);
            lp8.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The bottom margin of screen height minus 25 dp pins the label to the top of the
            // screen.
            lp8.bottomMargin = RLConst.deviceScreenHeight - (int)(25*RLConst.screenDensity);
            bigboss.addView(toplabel,0, lp8);
               
            flControl.removeView(btnPlay);
            LayoutParams lp9 = new LayoutParams((int)(60*RLConst.screenDensity),(int) (50*RLConst.screenDensity));
            lp9.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp9.leftMargin = (RLConst.deviceScreenWidth-RLConst.appWidth)/2;
            bigboss.addView(btnPlay, lp9);
               
            flControl.removeView(seekSlider);
            LayoutParams lp10 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lp10.bottomMargin = (int)(8*RLConst.screenDensity);
            lp10.leftMargin = (int)(60*RLConst.screenDensity) + (RLConst.deviceScreenWidth-RLConst.appWidth)/2;
            lp10.rightMargin = (int)(85*RLConst.screenDensity) + (RLConst.deviceScreenWidth-RLConst.appWidth)/2;

            lp10.gravity = Gravity.BOTTOM | Gravity.LEFT;
            bigboss.addView(seekSlider, lp10);
               
            flControl.removeView(btnContinuousPlayback);
            LayoutParams lp11 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp11.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp11.bottomMargin = (int)(10*RLConst.screenDensity);
            lp11.rightMargin = (int)(15*RLConst.screenDensity) + (RLConst.deviceScreenWidth-RLConst.appWidth)/2;
            bigboss.addView(btnContinuousPlayback, lp11);
               
            LayoutParams lp12 = new LayoutParams((int)(80*RLConst.screenDensity),(int) (50*RLConst.screenDensity));
            lp12.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp12.bottomMargin = (int)(5*RLConst.screenDensity);
            lp12.leftMargin = (int)(-10*RLConst.screenDensity);
            btnDirection.setLayoutParams(lp12);
               
            LayoutParams lp13 = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(180*RLConst.screenDensity));
            lp13.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp13.bottomMargin = (int)(45*RLConst.screenDensity);
            lp13.leftMargin = (int)(-10*RLConst.screenDensity);
            lp13.topMargin = (int)(100*RLConst.screenDensity);
            speedSlider.setLayoutParams(lp13);
               
            LayoutParams lp14 = new LayoutParams((int)(85*RLConst.screenDensity), (int)(45*RLConst.screenDensity));
            lp14.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp14.bottomMargin = (int)(15*RLConst.screenDensity);
            btnSetting.setLayoutParams(lp14);
               
            LayoutParams lp15 = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(45*RLConst.screenDensity));
            lp15.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp15.bottomMargin = (int)(15*RLConst.screenDensity);
            lp15.rightMargin = (int)(85*RLConst.screenDensity);
            extraSetting.setLayoutParams(lp15);
               
            FrameLayout.LayoutParams lp16 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp16.gravity = Gravity.TOP | Gravity.LEFT;
            btnBack.setLayoutParams(lp16);
               
            // Removing and re-adding the glass makes it the last child, so it draws above the
            // moved controls and can still block them.
            bigboss.removeView(base_glass);
            bigboss.addView(base_glass);
        } else {
            // On phones the controls stay in the control frame and are only resized and anchored.
            LayoutParams lp8 = new LayoutParams((int)(60*RLConst.screenDensity), (int)(50*RLConst.screenDensity));
            lp8.gravity = Gravity.BOTTOM | Gravity.LEFT;
            btnPlay.setLayoutParams(lp8);
            LayoutParams lp9 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lp9.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp9.bottomMargin = (int)(8*RLConst.screenDensity);
            lp9.leftMargin = (int)(60*RLConst.screenDensity);
            lp9.rightMargin = (int)(85*RLConst.screenDensity);
            seekSlider.setLayoutParams(lp9);
            LayoutParams lp10 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp10.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp10.bottomMargin = (int)(10*RLConst.screenDensity);
            lp10.rightMargin = (int)(15*RLConst.screenDensity);
            btnContinuousPlayback.setLayoutParams(lp10);
            LayoutParams lp11 = new LayoutParams((int)(80*RLConst.screenDensity),(int) (50*RLConst.screenDensity));
            lp11.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp11.bottomMargin = (int)(50*RLConst.screenDensity);
            lp11.leftMargin = (int)(-10*RLConst.screenDensity);
            btnDirection.setLayoutParams(lp11);
            LayoutParams lp12 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            lp12.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp12.bottomMargin = (int)(90*RLConst.screenDensity);
            lp12.leftMargin = (int)(-10*RLConst.screenDensity);
            lp12.topMargin = (int)(55*RLConst.screenDensity);
            speedSlider.setLayoutParams(lp12);
            LayoutParams lp13 = new LayoutParams((int)(85*RLConst.screenDensity), (int)(45*RLConst.screenDensity));
            lp13.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp13.bottomMargin = (int)(60*RLConst.screenDensity);
            btnSetting.setLayoutParams(lp13);
            LayoutParams lp14 = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(45*RLConst.screenDensity));
            lp14.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            lp14.bottomMargin = (int)(60*RLConst.screenDensity);
            lp14.rightMargin = (int)(85*RLConst.screenDensity);
            extraSetting.setLayoutParams(lp14);
            
            LayoutParams lp15 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp15.gravity = Gravity.TOP | Gravity.LEFT;
            lp15.topMargin = (int)(25*RLConst.screenDensity);
            btnBack.setLayoutParams(lp15);
        }
        
        // Stays true until the first onResume's create path clears it.
        noHideGlass = true;
        btnHelp = (ImageButton) findViewById(R.id.help);
        helpPack = (FrameLayout) findViewById(R.id.helpPack);
        helpDim = (ImageView) findViewById(R.id.helpDim);
        // A tap on the dimmed layer closes both help pages on tablets; on phones it moves on to
        // the second page.
        helpDim.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(RLConst.isTablet) {
					showHelpPack(false);
					showHelpPack2(false);
				} else {
					changeToPack2();
				}
				return true;
			}
		});
        helpPack2 = (FrameLayout) findViewById(R.id.helpPack2);
        helpPack2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				showHelpPack2(false);
				return true;
			}
		});
        ImageView helpBack = (ImageView) findViewById(R.id.helpBack);
        ImageView helpLoop = (ImageView) findViewById(R.id.helpLoop);
        ImageView helpPause = (ImageView) findViewById(R.id.helpPause);
        helpQuadView = (ImageView) findViewById(R.id.helpQuadView);
        ImageView helpReverse = (ImageView) findViewById(R.id.helpReverse);
        ImageView helpSaveVideo = (ImageView) findViewById(R.id.helpSaveVideo);
        ImageView helpSetThumb = (ImageView) findViewById(R.id.helpSetThumb);
        ImageView helpSpeedSlider = (ImageView) findViewById(R.id.helpSpeedSlider);
        ImageView helpHelp = (ImageView) findViewById(R.id.helpHelp);
        // On tablets the second help image is moved into the first pack, so one page shows
        // everything.
        if(RLConst.isTablet) {
	        LayoutParams fl = new LayoutParams(RLConst.appWidth, RLConst.appHeight + (int)(50*RLConst.screenDensity));
	        fl.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
	        helpPack.setLayoutParams(fl);
	        FrameLayout.LayoutParams fl1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl1.gravity = Gravity.TOP | Gravity.LEFT;
	        fl1.leftMargin = (int)(70*RLConst.screenDensity);
	        fl1.topMargin = (int)(40*RLConst.screenDensity);
	        helpBack.setLayoutParams(fl1);
	        FrameLayout.LayoutParams fl2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        fl2.rightMargin = (int)(50*RLConst.screenDensity);
	        fl2.bottomMargin = (int)(30*RLConst.screenDensity);
	        helpLoop.setLayoutParams(fl2);
	        FrameLayout.LayoutParams fl3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl3.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        fl3.leftMargin = (int)(40*RLConst.screenDensity);
	        fl3.bottomMargin = (int)(40*RLConst.screenDensity);
	        helpPause.setLayoutParams(fl3);
	        FrameLayout.LayoutParams fl4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl4.gravity = Gravity.TOP | Gravity.RIGHT;
	        fl4.rightMargin = (int)(35*RLConst.screenDensity);
	        fl4.topMargin = (int)(35*RLConst.screenDensity);
	        helpQuadView.setLayoutParams(fl4);
	        FrameLayout.LayoutParams fl5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl5.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        fl5.leftMargin = (int)(55*RLConst.screenDensity);
	        fl5.bottomMargin = (int)(80*RLConst.screenDensity);
	        helpReverse.setLayoutParams(fl5);
	        FrameLayout.LayoutParams fl6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl6.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        fl6.rightMargin = (int)(240*RLConst.screenDensity);
	        fl6.bottomMargin = (int)(90*RLConst.screenDensity);
	        helpHelp.setLayoutParams(fl6);
	        FrameLayout.LayoutParams fl7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl7.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        fl7.rightMargin = (int)(175*RLConst.screenDensity);
	        fl7.bottomMargin = (int)(105*RLConst.screenDensity);
	        helpSaveVideo.setLayoutParams(fl7);
	        FrameLayout.LayoutParams fl8 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl8.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        fl8.rightMargin = (int)(35*RLConst.screenDensity);
	        fl8.bottomMargin = (int)(108*RLConst.screenDensity);
	        helpSetThumb.setLayoutParams(fl8);
	        FrameLayout.LayoutParams fl9 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        fl9.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        fl9.leftMargin = (int)(45*RLConst.screenDensity);
	        fl9.bottomMargin = (int)(115*RLConst.screenDensity);
	        helpSpeedSlider.setLayoutParams(fl9);
	        imgHelp2 = (ImageView) findViewById(R.id.helpFullScreen);
	        helpPack2.removeView(imgHelp2);
	        helpPack.addView(imgHelp2);
        } else {
        	LayoutParams fl = new LayoutParams(RLConst.appWidth, RLConst.appHeight);
            fl.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            helpPack.setLayoutParams(fl);
            
            FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl1.gravity = Gravity.TOP | Gravity.LEFT;
            fl1.leftMargin = (int)(70*RLConst.screenDensity);
            fl1.topMargin = (int)(62*RLConst.screenDensity);
            helpBack.setLayoutParams(fl1);
            
            FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fl2.rightMargin = (int)(50*RLConst.screenDensity);
            fl2.bottomMargin = (int)(30*RLConst.screenDensity);
            helpLoop.setLayoutParams(fl2);
            
            FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl3.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fl3.leftMargin = (int)(40*RLConst.screenDensity);
            fl3.bottomMargin = (int)(40*RLConst.screenDensity);
            helpPause.setLayoutParams(fl3);
            
            FrameLayout.LayoutParams fl4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl4.gravity = Gravity.TOP | Gravity.RIGHT;
            fl4.rightMargin = (int)(25*RLConst.screenDensity);
            fl4.topMargin = (int)(43*RLConst.screenDensity);
            helpQuadView.setLayoutParams(fl4);
            
            FrameLayout.LayoutParams fl5 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl5.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fl5.leftMargin = (int)(55*RLConst.screenDensity);
            fl5.bottomMargin = (int)(77*RLConst.screenDensity);
            helpReverse.setLayoutParams(fl5);
            
            FrameLayout.LayoutParams fl6 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl6.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fl6.rightMargin = (int)(240*RLConst.screenDensity);
            fl6.bottomMargin = (int)(70*RLConst.screenDensity);
            helpHelp.setLayoutParams(fl6);
            
            FrameLayout.LayoutParams fl7 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl7.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fl7.rightMargin = (int)(185*RLConst.screenDensity);
            fl7.bottomMargin = (int)(97*RLConst.screenDensity);
            helpSaveVideo.setLayoutParams(fl7);
            
            FrameLayout.LayoutParams fl8 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl8.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            fl8.rightMargin = (int)(35*RLConst.screenDensity);
            fl8.bottomMargin = (int)(103*RLConst.screenDensity);
            helpSetThumb.setLayoutParams(fl8);
            
            // The speed-slider help is sized to the free height at the 321:289 image ratio. At
            // appHeight 480 and density 1.5, (480-217)*85/100 = 223 high and 223*321/289 = 247
            // wide.
            int h = (RLConst.appHeight-(int)(145*RLConst.screenDensity))*85/100;
            int w1 = h*321/289;
            FrameLayout.LayoutParams fl9 = new FrameLayout.LayoutParams(w1, h);
            fl9.gravity = Gravity.BOTTOM | Gravity.LEFT;
            fl9.leftMargin = (int)(45*RLConst.screenDensity);
            fl9.bottomMargin = (int)(103.5*RLConst.screenDensity);
            helpSpeedSlider.setLayoutParams(fl9);
        }
        // Switch buttons are 31 dp, anchored to their corners; the margin is half the gap to 32
        // dp, for example (64-62)/2 = 1 px at density 2.
        int normal = (int)(31*RLConst.screenDensity);
        int hightLight = (int)(32*RLConst.screenDensity);
        int margin = (hightLight-normal)/2;
        int[] gra = new int[5];
        gra[1] = Gravity.TOP | Gravity.LEFT;
        gra[2] = Gravity.TOP | Gravity.RIGHT;
        gra[3] = Gravity.BOTTOM | Gravity.LEFT;
        gra[4] = Gravity.BOTTOM | Gravity.RIGHT;
        for(i1 = 1; i1 < 5; i1++) {
        	LayoutParams fl = new LayoutParams(normal, normal);
        	fl.gravity = gra[i1];
        	fl.topMargin = margin;
        	fl.leftMargin = margin;
            btnScreen[i1].setLayoutParams(fl);
            weedoutFrameCounter[i1] = 0;
        }
	}
	
	/**
	 * Shows the parts the mode uses and sizes the banner. Mode 0 fills the screen. Mode 1 is a top
	 * strip in a 960:84 ratio: 1280*84/960 = 112 px high on a 1280-wide phone, or 88 px high and
	 * 88*960/84 = 1005 px wide on a tablet at density 2. Mode -1 keeps the old layout.
	 */
	private void setInstantReplayMode(int isOn) {
		InstantReplayModeIsOn = isOn;
		LayoutParams lp = null;
		if(InstantReplayModeIsOn == -1) {
			btnPlayNewVideo.setVisibility(View.INVISIBLE);
			btnCancelNewVideo.setVisibility(View.INVISIBLE);
			ivInstantReplay.setVisibility(View.INVISIBLE);
		} else if(InstantReplayModeIsOn == 0) {
			btnPlayNewVideo.setVisibility(View.INVISIBLE);
			btnCancelNewVideo.setVisibility(View.INVISIBLE);
			ivInstantReplay.setVisibility(View.VISIBLE);
			lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		} else {
			btnPlayNewVideo.setVisibility(View.VISIBLE);
			btnCancelNewVideo.setVisibility(View.VISIBLE);
			ivInstantReplay.setVisibility(View.INVISIBLE);
			int w;
			int h;
			if(RLConst.isTablet) {
				h = (int)(44*RLConst.screenDensity);
				w = h*960/84;
			} else {
				w = RLConst.deviceScreenWidth;
				h = w*84/960;
			}
			lp = new LayoutParams(w, h);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		if(lp != null) flPlayNewVideoPack.setLayoutParams(lp);
	}
	
	/**
	 * Runs on launchVideo's worker thread. StartTime starts at 4294967295 and EndTime at 0, so
	 * camera 1's range replaces both. Playback is stopped and set to forward before the files
	 * open.
	 */
	private void setFileNames() throws IndexOutOfBoundsException {
		StartTime = 4294967295L;
		EndTime = 0;
		CurrentTime = 0;
		NumberOfVideosAtSetFileNameTime = 0;
		IsPlaying = false;
		PlayingForwardDirection = true;
		// Resets the playing thread's clock so its first tick measures from here.
		origin = System.currentTimeMillis();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) { }
		// Each camera is assumed present until readVideoFile fails to open it.
		arrayAvaiableFile[4] = arrayAvaiableFile[3] = arrayAvaiableFile[2] = arrayAvaiableFile[1] = true;
		readVideoFile();

		CurrentTime = StartTime;
		for (int i = 1; i < 5; i++) {
			vm[i].currentTime = CurrentTime;
			vm[i].playingForwardDirection = PlayingForwardDirection;
		}
		// One opened camera switches to one-screen mode; nothing here clears it, though
		// checkNumOfScreen can.
		if(NumberOfVideosAtSetFileNameTime == 1) oneScreenMode = true;
	}
	
	/**
	 * Only camera 1 defines the time range; cameras 2 to 4 are just opened and counted.
	 */
	protected void readVideoFile() {
		if (!vm[1].openVideoFile(file_[1])) {
			if(RLConst.DEBUG) Log.d(TAG, "file 1 not found");
			arrayAvaiableFile[1] = false;
		} else {
			NumberOfVideosAtSetFileNameTime++;
			if (vm[1].startTime < StartTime)
				StartTime = vm[1].startTime;
			if (vm[1].endTime > EndTime)
				EndTime = vm[1].endTime;
		}
		for(int i = 2; i < 5; i++) {
			if(!vm[i].openVideoFile(file_[i])) {
				arrayAvaiableFile[i] = false;
			} else {
				NumberOfVideosAtSetFileNameTime++;
			}
		}
	}
	
	/**
	 * The flag is cleared before the thread starts, so its loop runs.
	 */
	private void startPlayingThread() {
		DoStopPlayingThread = false;
		Thread thrd = new Thread(new MyPlayingThread());
		thrd.start();
	}

	private void stopPlayingThread() {
		DoStopPlayingThread = true;
	}
	
	/**
	 * Stops both the playing thread and the diagnostics loop; it is read from those threads and
	 * written from the UI thread.
	 */
	public boolean DoStopPlayingThread;
	
	private class MyPlayingThread implements Runnable {
		@Override
		public void run() {
			// The same priority choice as in onCreate, applied to this thread.
			if(OFFLINEMODE) setPriorityOffline();
			else android.os.Process.setThreadPriority(LIVE_THREAD_PRIORITY);
			while (!DoStopPlayingThread) {
				if (IsPlaying) {
					vm[1].currentTime = CurrentTime;
					vm[2].currentTime = CurrentTime;
					vm[3].currentTime = CurrentTime;
					vm[4].currentTime = CurrentTime;
					// fullScreenIndex is snapshotted so one tick does not mix grid and full-screen
					// decisions.
					int index = fullScreenIndex;
					for (int i = 1; i < 5; i++) {
						if (index == -1 || index == i) {
							Bitmap tmpBmp = getImageFromVM(vm[i]);
							// A logo frame from the reader keeps the last real frame in bmp.
							if (tmpBmp!=null && !tmpBmp.equals(logoBmp)) bmp[i] = tmpBmp;
							widthJpegImage[i] = vm[i].widthJpegImage;
							heightJpegImage[i] = vm[i].heightJpegImage;
							// A frame is posted and its bytes counted only when the reader reports
							// a non-zero size.
							if (vm[i].currentSize > 0) {
								diagFpsBitrateLabelByteCounter[i] += vm[i].currentSize;
								Message m = Message.obtain(myAllScreenHandler, RLConst.MSG_DISPLAY_A_SCREEN, i, 0, bmp[i]); // what,arg1,arg2,obj
								myAllScreenHandler.sendMessage(m);
							}
						}
					}
					int deltatime = 0;
					long now = System.currentTimeMillis();
					int ti = (int) (now - origin);
					origin = now;
					// Gaps of 0 ms or less, or 500 ms or more, add nothing. After a pause, origin
					// still holds the last playing tick, so resuming 10 s later gives ti = 10,000,
					// which is dropped.
					if (ti > 0 && ti < 500) {
						deltatime = ti;
					}
					// For example, 20 ms at factor 3.2 becomes 64 ms, and 20 ms at 1x becomes
					// (int)20.2 = 20.
					if (!IsPlayingAt1x) {
						deltatime = (int)(deltatime * PlaySpeedFactor);
					} else {
						deltatime = (int)(deltatime * PLAYBACK_1X_SPEED_FACTOR);
					}
					// Converts the advance to slider units. 64 ms over a 60,000 ms set is
					// 64/60,000*1,000,000 = 1,066.67, truncated to 1,066. Over a one-hour set, 15
					// ms gives 4.17, truncated to 4.
					final float transNumber = (float)(deltatime) / (EndTime - StartTime) * SEEK_SLIDER_MAX_VALUE;
					if(PlayingForwardDirection) {
						// A set with no length jumps straight to the end going forward, or to the
						// start in reverse.
						if (EndTime == StartTime) tmpTimeProgress = seekSlider.getMax();
						else tmpTimeProgress += (int) (transNumber);
					} else {
						if (EndTime == StartTime) tmpTimeProgress = 0;
						else tmpTimeProgress -= (int) (transNumber);
					}
					// CurrentTime is recomputed from the progress, so the readers and the bar
					// agree.
					CurrentTime = (long) (StartTime + (tmpTimeProgress / (float) SEEK_SLIDER_MAX_VALUE)
							* (EndTime - StartTime));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The bar clamps progress past its limits. Forward reaching the
							// maximum ends the set; reverse reaching zero stops and switches back
							// to forward.
							if (IsPlaying) {
								int curProg = seekSlider.getProgress();
								if (curProg != tmpTimeProgress) {
									seekSlider.setProgress(tmpTimeProgress);
								}
								if (seekSlider.getProgress() >= SEEK_SLIDER_MAX_VALUE && PlayingForwardDirection) {
									onEndVideoSet();
								}
								if (seekSlider.getProgress() <= 0 && !PlayingForwardDirection) {
									seekSlider.setProgress(0);
									controlForceStop();
									forwardClicked();
								}
								int vidtimestamp = (int)(CurrentTime/1000);
								String tmpTL = MySort.playTimeToString(vidtimestamp, vm[1].tzSecondsFromGMT);
								// The label text is replaced only when the formatted time changes.
								if(!tmpTL.equals(timeLabel)) {
									timeLabel = tmpTL;
									timeLbl.setText(timeLabel);
								}
							}
						}
					});
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Wall-clock time of the last playing tick, read and written by the playing thread and reset
	 * by setFileNames.
	 */
	private long origin;
	
	/**
	 * value 2 makes each cell half the box wide and high, anchored to its corner. The right and
	 * bottom cells get a -1 margin, placing them one pixel past the box edge.
	 */
	private void miniScreen(int value) {
		LayoutParams params = new LayoutParams(RLConst.appWidth / value, RLConst.appHeight / value);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		playerFrame[1].setLayoutParams(params);
		LayoutParams params1 = new LayoutParams(RLConst.appWidth / value, RLConst.appHeight / value);
		params1.gravity = Gravity.TOP | Gravity.RIGHT;
		if(value == 2) params1.rightMargin = -1;
		playerFrame[2].setLayoutParams(params1);
		LayoutParams params2 = new LayoutParams(RLConst.appWidth / value, RLConst.appHeight / value);
		params2.gravity = Gravity.BOTTOM | Gravity.LEFT;
		if(value == 2) params2.bottomMargin = -1;
		playerFrame[3].setLayoutParams(params2);
		LayoutParams params3 = new LayoutParams(RLConst.appWidth / value, RLConst.appHeight / value);
		params3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		if(value == 2) {
			params3.rightMargin = -1;
			params3.bottomMargin = -1;
		}
		playerFrame[4].setLayoutParams(params3);
		LayoutParams params4 = new LayoutParams(RLConst.appWidth, RLConst.appHeight);
		params4.gravity = Gravity.CENTER;
		playerFrame[0].setLayoutParams(params4);
	}
	
	/**
	 * Fetches fresh frames for every camera, shows the four cells and hides the full view.
	 */
	private void showAll() {
		myGetNextFrame();
		for(int i = 1; i < 5; i++) {
			Bitmap tmpB = bmp[i];
			if(tmpB!=null) playerView[i].setImageBitmap(tmpB);
			if(playerFrame[i] != null) {
				playerFrame[i].setVisibility(View.VISIBLE);
				if(i > 0 && showTestInfo) diagFpsBitrateLabel[0].setText(diagFpsBitrateLabel[i].getText().toString());
			}
		}
		playerFrame[0].setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Hides the grid and shows the chosen camera's last frame in the full view, or the logo if it
	 * has none. The switch strip is shown unless in one-screen mode; discardAnimation also resets
	 * the settings menu.
	 */
	protected void fullScreen(int index, boolean discardAnimation) {
		if(index >= 0) {
			for(int i = 1; i < 5; i++) playerFrame[i].setVisibility(View.INVISIBLE);
			if(index >=0) {
				if(bmp[index] == null) bmp[index] = logoBmp;
				playerView[0].setImageBitmap(bmp[index]);
				if(!oneScreenMode) imbtnChange.setVisibility(View.VISIBLE);
				else imbtnChange.setVisibility(View.INVISIBLE);
				playerFrame[0].setVisibility(View.VISIBLE);
				if(discardAnimation) initSettingPack();
			}
		}
	}
	
	/**
	 * Ignores indexes outside 1..4 and fetches frames first, so the new camera shows its current
	 * image.
	 */
	protected void setToScreen(int index) {
		if(index > 0 && index < 5) {
			hideExtraMenu();
			showHelpPack(false);
			myGetNextFrame();
			fullScreenIndex = index;
			fullScreen(fullScreenIndex, false);
			chooseBlue(fullScreenIndex);
		}
	}
	
	protected void chooseBlue(int choose) {
		for(int i = 1; i < 5; i++) {
			btnScreen[i].setImageResource(R.drawable.quad_button_off);
		}
		btnScreen[choose].setImageResource(R.drawable.quad_button_on);
	}

	private void toggleControls() {
		if(!isSliding)	{
			ControlsHidden = !ControlsHidden;
			if (ControlsHidden) {
				zoomOut();
			} else {
				zoomIn();
			}
		}
	}

	/**
	 * Rewinds each reader's index, then sets the forward direction in the activity, the button and
	 * the four readers.
	 */
	protected void forwardClicked() {
		myResetIndex();
		PlayingForwardDirection = true;
		controlDirectionButtonState = 1;
		btnDirection.setImageResource(R.drawable.control_button_forward);
		for (int i = 1; i < 5; i++) {
			vm[i].playingForwardDirection = PlayingForwardDirection;
		}
	}

	private void reverseClicked() {
		myResetIndex();
		PlayingForwardDirection = false;
		controlDirectionButtonState = 0;
		btnDirection.setImageResource(R.drawable.control_button_reverse);
		vm[1].playingForwardDirection = PlayingForwardDirection;
		vm[2].playingForwardDirection = PlayingForwardDirection;
		vm[3].playingForwardDirection = PlayingForwardDirection;
		vm[4].playingForwardDirection = PlayingForwardDirection;
	}

	/**
	 * At the end going forward, it rewinds to the start. At the start, it forces forward.
	 * Elsewhere it just rewinds the reader indexes. IsPlaying is set on a separate thread after
	 * 150 ms, so the playing thread begins advancing only then.
	 */
	protected void playClicked() {
		if (seekSlider.getProgress() == SEEK_SLIDER_MAX_VALUE && PlayingForwardDirection) {
			seekSlider.setProgress(0);
			myResetIndex();
			CurrentTime = StartTime;
		} else if (seekSlider.getProgress() == 0) {
			forwardClicked();
			CurrentTime = StartTime;
		} else {
			myResetIndex();
		}
		btnPlay.setImageResource(R.drawable.control_button_pause);
		tmpTimeProgress = seekSlider.getProgress();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {}
				IsPlaying = true;
			}
		});
		t.start();
	}
	
	/**
	 * Used by loop mode: forces forward and starts only if paused, so a running playback is not
	 * toggled off.
	 */
	protected void forwardNextPlayClick() {
		forwardClicked();
		if(!IsPlaying)	playClicked();
	}
	
	protected void controlPlayButtonClicked() {
		if (!IsPlaying) {
			playClicked();
		} else {
			controlForceStop();
		}
	}
	
	/**
	 * Only clears the flag and resets the icon; the playing thread keeps looping but stops
	 * advancing.
	 */
	protected void controlForceStop() {
		IsPlaying = false;
		btnPlay.setImageResource(R.drawable.control_button_play);
	}

	/**
	 * The 0.4 to 0.6 band snaps the thumb to 500 and plays at 1x. Above it, factor =
	 * 2*(value/0.5), so 800 gives 3.2. Below it, factor = value/0.4 with a floor of 0.125, so 200
	 * gives 0.5 and 0 gives 0.125.
	 */
	private void speedSliderChanged(int sv) {
		float speedValue = sv / 1000.0f;
		if (speedValue > 0.4f && speedValue < 0.6f) {
			speedSlider.mySetProgress(500);
			IsPlayingAt1x = true;
			PlaySpeedFactor = 1.0f;
		} else{
			IsPlayingAt1x = false;
			if (speedValue > 0.6f) {
				PlaySpeedFactor = (float) (2.0 * (speedValue / 0.5));
			} else if (speedValue < 0.4f) {
				PlaySpeedFactor = Math.max((float) (speedValue / 0.4), 0.125f);
			}
		}
	}
	/**
	 * Draws all four frames in the grid, or the selected one full screen, with nulls replaced by
	 * the logo. The frame counters are updated as in displayUIImage_2.
	 */
	protected void displayUIImage(Bitmap bmp1, Bitmap bmp2, Bitmap bmp3, Bitmap bmp4) {
		if (bmp1 == null)
			bmp1 = logoBmp;
		if (bmp2 == null)
			bmp2 = logoBmp;
		if (bmp3 == null)
			bmp3 = logoBmp;
		if (bmp4 == null)
			bmp4 = logoBmp;
		switch (fullScreenIndex) {
		case -1:
			playerView[1].setImageBitmap(bmp1);
			playerView[2].setImageBitmap(bmp2);
			playerView[3].setImageBitmap(bmp3);
			playerView[4].setImageBitmap(bmp4);
			break;
		case 1:
			playerView[0].setImageBitmap(bmp1);
			break;
		case 2:
			playerView[0].setImageBitmap(bmp2);
			break;
		case 3:
			playerView[0].setImageBitmap(bmp3);
			break;
		case 4:
			playerView[0].setImageBitmap(bmp4);
			break;
		}
		if (!bmp1.equals(preBitmap[1]) && !bmp1.equals(logoBmp)) {
			preBitmap[1] = bmp1;
			diagFpsBitrateLabelFrameCounter[1]++;
		}
		if (!bmp2.equals(preBitmap[2]) && !bmp2.equals(logoBmp)) {
			preBitmap[2] = bmp2;
			diagFpsBitrateLabelFrameCounter[2]++;
		}
		if (!bmp3.equals(preBitmap[3]) && !bmp3.equals(logoBmp)) {
			preBitmap[3] = bmp3;
			diagFpsBitrateLabelFrameCounter[3]++;
		}
		if (!bmp4.equals(preBitmap[4]) && !bmp4.equals(logoBmp)) {
			preBitmap[4] = bmp4;
			diagFpsBitrateLabelFrameCounter[4]++;
		}
	}
	
	/**
	 * Passes false for an ordinary frame; swapScreenMode passes true after a quality switch.
	 */
	private Bitmap getImageFromVM(VideoManager vm) {
		return vm.getNextFrame(false);
	}
	
	/**
	 * Logo frames do not replace a camera's last real frame.
	 */
	private void myGetNextFrame() {
		for(int i = 1; i < 5; i++) {
			Bitmap tmpBmp = getImageFromVM(vm[i]);
			if(!tmpBmp.equals(logoBmp)) bmp[i] = tmpBmp;
		}
	}
	
	/**
	 * Also draws each new frame into its grid cell; onFling uses it before a swipe.
	 */
	private void myGetNextFrameAndSet() {
		for(int i = 1; i < 5; i++) {
			Bitmap tmpBmp = getImageFromVM(vm[i]);
			if(!tmpBmp.equals(logoBmp)) {
				bmp[i] = tmpBmp;
				playerView[i].setImageBitmap(bmp[i]);
			}
		}
	}
	
	protected void myResetIndex() {
		for(int i = 1; i < 5; i++) {
			vm[i].resetIndex();
		}
	}

	/**
	 * Toggles rather than sets the quality mode, so calls must alternate with the grid/full-screen
	 * changes. launchVideo and autoChainRun call it only when isFour is true. Cameras that already
	 * had a frame refetch one at the new quality.
	 */
	protected void swapScreenMode() {
		isFour = !isFour;
		for(int i = 1; i < 5; i++) {
			vm[i].swapMode(isFour);
			if(bmp[i] != null) {
				Bitmap tmpBmp = vm[i].getNextFrame(true);
				if(tmpBmp!=null && !tmpBmp.equals(logoBmp)) bmp[i] = tmpBmp;
			}
		}
	}
	
	private void small2Full(int index) {
		swapScreenMode();
		scaleToLarge(index);
	}
	
	protected void full2Small(int index) {
		swapScreenMode();
		scaleToSmall(index);
	}
	
	/**
	 * A bounce when the fling's target camera has no files: the full view moves 15% in the fling
	 * direction, then FakeSwipeAninationListener slides it back.
	 */
	private void fakeswipe(int transType) {
		base_glass.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fakeSwipePre[transType]);
		attachAnimation(playerFrame[0], set);
	}
	
	/**
	 * The previous camera's cell is held at 2x and slid out while the full view slides in from the
	 * opposite side; swipeCur's end handler hides the glass again.
	 */
	private void swipe(int screenIndex, int transType) {
		base_glass.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(fakeFullScreen[screenIndex]);
		set.addAnimation(swipePre[transType]);
		attachAnimation(playerFrame[screenIndex], set);
		attachAnimation(playerFrame[0], swipeCur[transType]);
	}
	
	/**
	 * Example: swipeCur[0] enters from appWidth to 0 while swipePre[0] leaves from 0 to -appWidth,
	 * matching a fling to the left.
	 */
	private void initAnimation() {
		int swipeTime = 200;
		swipeCur[0] = new TranslateAnimation(RLConst.appWidth, 0.0f, 0.0f, 0.0f);
		swipeCur[1] = new TranslateAnimation(-RLConst.appWidth, 0.0f, 0.0f, 0.0f);
		swipeCur[2] = new TranslateAnimation(0.0f, 0.0f, -RLConst.appHeight, 0.0f);
		swipeCur[3] = new TranslateAnimation(0.0f, 0.0f, RLConst.appHeight, 0.0f);
		swipePre[0] = new TranslateAnimation(0.0f, -RLConst.appWidth, 0.0f, 0.0f);
		swipePre[1] = new TranslateAnimation(0.0f, RLConst.appWidth, 0.0f, 0.0f);
		swipePre[2] = new TranslateAnimation(0.0f, 0.0f, 0.0f, RLConst.appHeight);
		swipePre[3] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -RLConst.appHeight);

		// Each cell is held at 2x around its own outer corner (cell 1 at 0,0, cell 4 at 1,1), so the
		// quarter-size frame covers the player area while swipe() slides it out.
		fakeFullScreen[1] = new ScaleAnimation(2, 2, 2, 2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		fakeFullScreen[2] = new ScaleAnimation(2, 2, 2, 2, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		fakeFullScreen[3] = new ScaleAnimation(2, 2, 2, 2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		fakeFullScreen[4] = new ScaleAnimation(2, 2, 2, 2, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
		for (int i = 1; i < 5; i++) {
			swipeCur[i - 1].setDuration(swipeTime);
			swipeCur[i - 1].setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					base_glass.setVisibility(View.INVISIBLE);
				}

			});
			swipePre[i - 1].setDuration(swipeTime);
			fakeFullScreen[i].setDuration(swipeTime);
		}
		// The bounce moves 15% of the box, for example 144 px when appWidth is 960, out and back
		// in 200 ms each.
		int fakeDur = 200;
		int fakeWait = 0;
		fakeSwipeCur[0] = new TranslateAnimation(-RLConst.appWidth * 0.15f, 0.0f, 0.0f, 0.0f);
		fakeSwipeCur[1] = new TranslateAnimation(RLConst.appWidth * 0.15f, 0.0f, 0.0f, 0.0f);
		fakeSwipeCur[2] = new TranslateAnimation(0.0f, 0.0f, RLConst.appHeight * 0.15f, 0.0f);
		fakeSwipeCur[3] = new TranslateAnimation(0.0f, 0.0f, -RLConst.appHeight * 0.15f, 0.0f);
		
		fakeSwipePre[0] = new TranslateAnimation(0.0f, -RLConst.appWidth * 0.15f, 0.0f, 0.0f);
		fakeSwipePre[1] = new TranslateAnimation(0.0f, RLConst.appWidth * 0.15f, 0.0f, 0.0f);
		fakeSwipePre[2] = new TranslateAnimation(0.0f, 0.0f, 0.0f, RLConst.appHeight * 0.15f);
		fakeSwipePre[3] = new TranslateAnimation(0.0f, 0.0f, 0.0f, -RLConst.appHeight * 0.15f);
		for (int i = 0; i < 4; i++) {
			fakeSwipeCur[i].setDuration(fakeDur);
			fakeSwipeCur[i].setStartOffset(fakeWait);
			fakeSwipeCur[i].setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					base_glass.setVisibility(View.INVISIBLE);
				}

			});
			fakeSwipePre[i].setDuration(fakeDur);
			fakeSwipePre[i].setAnimationListener(new FakeSwipeAninationListener(i));
		}
		// Slides big_boss up from one screen height below in 300 ms; fillAfter keeps it at its
		// final place.
		fakePlayNewVideo = new TranslateAnimation(0.0f, 0.0f, RLConst.deviceScreenHeight, 0.0f);
		fakePlayNewVideo.setDuration(300);
		fakePlayNewVideo.setFillAfter(true);
	}
	
	/**
	 * Starts the matching return slide as soon as the outward bounce ends.
	 */
	private class FakeSwipeAninationListener implements AnimationListener {
		private int index = -1;
		public FakeSwipeAninationListener(int i) {
			index = i;
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			attachAnimation(playerFrame[0], fakeSwipeCur[index]);
		}

	}

	/**
	 * Scales the control frame to 2x about its centre in 380 ms, then hides it. The loading
	 * overlay keeps the frame and glass visible while it is shown.
	 */
	private void zoomOut() {
		base_glass.setVisibility(View.VISIBLE);
		ScaleAnimation zOut = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		zOut.setDuration(380);
		zOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bPowBtn = false;
				isSliding = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(!showBM) {
					flControl.setVisibility(View.INVISIBLE);
					base_glass.setVisibility(View.INVISIBLE);
				}
				bPowBtn = true;
				isSliding = false;
			}
		});
		attachAnimation(flControl, zOut);
	}

	/**
	 * The reverse of zoomOut: 2x down to 1x, then the frame stays visible.
	 */
	private void zoomIn() {
		base_glass.setVisibility(View.VISIBLE);
		ScaleAnimation zIn = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		zIn.setDuration(380);
		zIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bPowBtn = false;
				isSliding = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				flControl.setVisibility(View.VISIBLE);
				if(!showBM) base_glass.setVisibility(View.INVISIBLE);
				bPowBtn = true;
				isSliding = false;
			}
		});
		attachAnimation(flControl, zIn);
	}
	
	/**
	 * Hides the extra menu at once and clears the animation lock.
	 */
	private void initSettingPack() {
		extraSetting.setVisibility(View.INVISIBLE);
		btnSetting.setImageResource(R.drawable.xml_menu_button);
		setSettingBg_mini();
		extraSetting.clearAnimation();
		isScaleSH = false;
	}
	
	protected void showHelpPack(boolean show) {
		// The help button is disabled while help shows, and playback is paused on the way in.
		btnHelp.setEnabled(!show);
		if(show) {
			if(IsPlaying) controlForceStop();
			helpDim.setVisibility(View.VISIBLE);
			helpPack.setVisibility(View.VISIBLE);
			setSettingBg_dim();
			// The quad-view help part appears only full screen with more than one camera.
			if(fullScreenIndex != -1 && !oneScreenMode) helpQuadView.setVisibility(View.VISIBLE);
			else helpQuadView.setVisibility(View.INVISIBLE);
			if(RLConst.isTablet) {
				imgHelp2.setAlpha(255);
				if(fullScreenIndex == -1) imgHelp2.setImageResource(R.drawable.help_quad_views);
				else if(!oneScreenMode) imgHelp2.setImageResource(R.drawable.help_quad_view_swipe);
				else  {
					imgHelp2.setAlpha(0);
				}
			}
		} else {
			helpDim.setVisibility(View.INVISIBLE);
			helpPack.setVisibility(View.INVISIBLE);
			setSettingBg_normal();
		}
	}
	
	/**
	 * In one-screen full-screen mode, showing the page closes it again at once through the
	 * recursive call.
	 */
	private void showHelpPack2(boolean show) {
		btnHelp.setEnabled(!show);
		if(show) {
			helpDim.setVisibility(View.VISIBLE);
			helpPack2.setVisibility(View.VISIBLE);
			setSettingBg_dim();
			if(fullScreenIndex == -1) imgHelp2.setImageResource(R.drawable.help_quad_views);
			else if(oneScreenMode) showHelpPack2(false);
			else imgHelp2.setImageResource(R.drawable.help_quad_view_swipe);
		} else {
			helpDim.setVisibility(View.INVISIBLE);
			helpPack2.setVisibility(View.INVISIBLE);
			setSettingBg_normal();
		}
	}
	
	/**
	 * The phone path: the second page replaces the first behind the same dim layer.
	 */
	private void changeToPack2() {
		helpPack2.setVisibility(View.VISIBLE);
		helpPack.setVisibility(View.INVISIBLE);
		helpDim.setVisibility(View.VISIBLE);
		imgHelp2 = (ImageView) findViewById(R.id.helpFullScreen);
		if(fullScreenIndex == -1) imgHelp2.setImageResource(R.drawable.help_quad_views);
		else if(oneScreenMode) showHelpPack2(false);
		else imgHelp2.setImageResource(R.drawable.help_quad_view_swipe);
	}
	
	/**
	 * Acts only when the menu is on screen.
	 */
	protected void hideExtraMenu() {
		if(extraSetting.isShown()) {
			scaleHide();
		} 
	}
	
	/**
	 * Grows the menu horizontally from a pivot at 1.3 times its own width, to the right of the
	 * view. The menu becomes visible at the start, and the lock clears after 200 ms.
	 */
	private void scaleShow() {
		if(!isScaleSH) {
			isScaleSH = true;
			extraSetting.setVisibility(View.VISIBLE);
			btnSetting.setImageResource(R.drawable.xml_menu_dismiss_button);
			btnSetting.setBackgroundResource(R.drawable.xml_bg_menu_2);
			ScaleAnimation sShow = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0);
			sShow.setDuration(200);
			sShow.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					isScaleSH = false;
				}
			});
			attachAnimation(extraSetting, sShow);
		}
	}
	
	/**
	 * The menu is hidden at once; the 200 ms shrink animation runs over the hidden view.
	 */
	private void scaleHide() {
		if(!isScaleSH) {
			isScaleSH = true;
			extraSetting.setVisibility(View.INVISIBLE);
			btnSetting.setImageResource(R.drawable.xml_menu_button);
			setSettingBg_mini();
			ScaleAnimation sHide = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1.3f, Animation.RELATIVE_TO_SELF, 0);
			sHide.setDuration(200);
			sHide.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					isScaleSH = false;
				}
			});
			attachAnimation(extraSetting, sHide);
		}
	}
	
	/**
	 * Without animation it sets the grid and slides the switch strip away, unless in one-screen
	 * mode. With animation, the old full-screen camera's cell shrinks from 2x about its corner and
	 * the labels return at the end.
	 */
	private void scaleToSmall(int index) {
		if(NO_ANIMATION_SCALE) {
			if(!ControlsHidden) {
				base_glass.setVisibility(View.VISIBLE);
			}
			if(!oneScreenMode) hideRight();
			fullScreenIndex = -1;
			showAll();
			if(showTestInfo) {
				for(int i = 1; i < 5; i++) diagFpsBitrateLabel[i].setVisibility(View.VISIBLE);
			}
		}
		else {
			if(showTestInfo) {
				for(int i = 1; i < 5; i++) diagFpsBitrateLabel[i].setVisibility(View.INVISIBLE);
			}
			base_glass.setVisibility(View.VISIBLE);
			ScaleAnimation sLH2RL;
			switch (index) {
			case 1:
				sLH2RL = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				attachAnimation(sLH2RL, 1);
				break;
			case 2:
				sLH2RL = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				attachAnimation(sLH2RL, 2);
				break;
			case 3:
				sLH2RL = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				attachAnimation(sLH2RL, 3);
				break;
			case 4:
				sLH2RL = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
				attachAnimation(sLH2RL, 4);
				break;
			default:
				return;
			}
			fullScreenIndex = -1;
			fullScreen(fullScreenIndex, false);
			showAll();
			if(RLConst.isTablet) sLH2RL.setDuration(300);
			else sLH2RL.setDuration(200);
			sLH2RL.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bPowBtn = false;
					hideRight();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(showTestInfo) {
						for(int i = 1; i < 5; i++) diagFpsBitrateLabel[i].setVisibility(View.VISIBLE);
					}
					bPowBtn = true;
				}
			});
		}
	}
	
	/**
	 * Without animation it shows the camera full screen, slides the strip in and may start
	 * playback. With animation, the cell grows to 2x about its outer corner and the end handler
	 * applies scaleIndex.
	 */
	private void scaleToLarge(int index) {
		if(NO_ANIMATION_SCALE) {
			if(!ControlsHidden) {
				base_glass.setVisibility(View.VISIBLE);
			}
			scaleIndex = index;
			fullScreenIndex = scaleIndex;
			fullScreen(fullScreenIndex, false);showLeft();
			chooseBlue(fullScreenIndex);
			if(!oneScreenMode) startPlayingIfInQuadViewPausedAndSliderIsZeroOrEnd();
			if(showTestInfo) {
				diagFpsBitrateLabel[0].setVisibility(View.VISIBLE);
			}
		} else {
			if(showTestInfo) {
				for(int i = 1; i < 5; i++) diagFpsBitrateLabel[i].setVisibility(View.INVISIBLE);
			}
			base_glass.setVisibility(View.VISIBLE);
			scaleIndex = index;
			ScaleAnimation sLH2RL;
			switch (index) {
			case 1:
				sLH2RL = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
				attachAnimation(sLH2RL, 1);
				break;
			case 2:
				sLH2RL = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				attachAnimation(sLH2RL, 2);
				break;
			case 3:
				sLH2RL = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				attachAnimation(sLH2RL, 3);
				break;
			case 4:
				sLH2RL = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
				attachAnimation(sLH2RL, 4);
				break;
			default:
				return;
			}
			if(RLConst.isTablet) sLH2RL.setDuration(300);
			else sLH2RL.setDuration(200);
			sLH2RL.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					bPowBtn = false;
					showLeft();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					fullScreenIndex = scaleIndex;
					fullScreen(fullScreenIndex, true);
					chooseBlue(fullScreenIndex);
					if(!oneScreenMode) startPlayingIfInQuadViewPausedAndSliderIsZeroOrEnd();
					if(showTestInfo) {
						diagFpsBitrateLabel[0].setVisibility(View.VISIBLE);
					}
					bPowBtn = true;
				}
			});
		}
	}
	
	/**
	 * Slides the switch strip right by a quarter of the screen width, 320 px on a 1280-wide
	 * screen, then hides it and the glass.
	 */
	private void hideRight() {
		TranslateAnimation mRight = new TranslateAnimation(0, RLConst.deviceScreenWidth/4, 0, 0);
		mRight.setStartOffset(50);
		mRight.setDuration(300);
		mRight.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imbtnChange.setVisibility(View.INVISIBLE);
				base_glass.setVisibility(View.INVISIBLE);
			}
		});
		attachAnimation(imbtnChange, mRight);
	}

	/**
	 * Slides the strip in from a quarter of deviceScreenHeight, then shows it and hides the glass.
	 */
	private void showLeft() {
		TranslateAnimation mLeft = new TranslateAnimation(RLConst.deviceScreenHeight/4, 0, 0, 0);
		mLeft.setStartOffset(50);
		mLeft.setDuration(250);
		mLeft.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imbtnChange.setVisibility(View.VISIBLE);
				base_glass.setVisibility(View.INVISIBLE);
			}
		});
		attachAnimation(imbtnChange, mLeft);
	}
	
	/**
	 * Mode 0 shows the banner at once. Mode 1 slides it down from a fifth of the screen height
	 * over 400 ms and makes it visible when the slide ends.
	 */
	private void showNewVideoBtn() {
		if(InstantReplayModeIsOn == 0) {
			flPlayNewVideoPack.setVisibility(View.VISIBLE);
		} else if(InstantReplayModeIsOn == 1) {
			TranslateAnimation slDown = new TranslateAnimation(0, 0, -RLConst.deviceScreenHeight/5, 0);
			slDown.setDuration(400);
			slDown.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					flPlayNewVideoPack.setVisibility(View.VISIBLE);
				}
			});
			attachAnimation(flPlayNewVideoPack, slDown);
		}
	}
	
	/**
	 * Mode 1 slides the banner up by a fifth of the screen height before hiding it.
	 */
	private void hideNewVideoBtn() {
		if(InstantReplayModeIsOn == 0) {
			flPlayNewVideoPack.setVisibility(View.INVISIBLE);
		} else if(InstantReplayModeIsOn == 1) {
			TranslateAnimation slUp = new TranslateAnimation(0, 0, 0, -RLConst.deviceScreenHeight/5);
			slUp.setDuration(400);
			slUp.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					flPlayNewVideoPack.setVisibility(View.INVISIBLE);
				}
			});
			attachAnimation(flPlayNewVideoPack, slUp);
		}
	}
	
	private void attachAnimation(View v, Animation slideLeft) {
		v.startAnimation(slideLeft);
	}
	
	/**
	 * Brings the cell to the front so a cell scaled to 2x draws over its neighbours; screen values
	 * of 0 or less are ignored.
	 */
	private void attachAnimation(Animation slideLeft, int screen) {
		if (screen > 0) {
			View iv = playerFrame[screen];
			if (iv != null) {
				iv.bringToFront();
				iv.startAnimation(slideLeft);
			}
		}
	}
	
	/**
	 * Called from the socket reader thread; the handler carries it to the UI thread. A banner
	 * already showing suppresses a restart of the countdown.
	 */
	public void getNewFile() {
		if (!flPlayNewVideoPack.isShown()) {
			Message m = new Message();
			m.what = RLConst.MSG_START_ALERT;
			myAllScreenHandler.sendMessage(m);
		}
	}
	
	/**
	 * The runnable reads the field when it runs, so it shows the latest value passed in.
	 */
	private void updateUdpPercentOnscreen(String percentage) {
		tmpUdpString = percentage;
		runOnUiThread(new Runnable() {
			public void run() {
				UdpPercentageLabel.setText(tmpUdpString);
			}
		});
	}

	/**
	 * Full screen only. A fling counts when the finger moves more than 120 px along the axis with
	 * the higher speed; the grid is 1 2 over 3 4. A left fling in camera 1 switches to camera 2 if
	 * that reader has files, otherwise it bounces. A left fling in camera 2 does nothing and
	 * returns false.
	 */
	private class MySimpleOnGestureLintener extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean retval = false;
			if(e1 == null || e2 == null) return retval;
			int dx = (int) (e2.getX() - e1.getX());
			int dy = (int) (e2.getY() - e1.getY());
			if(fullScreenIndex == -1) return retval;
			int isOk = -1;
			int preScreenIndex = fullScreenIndex;
			if(dx < -120 && Math.abs(velocityX) > Math.abs(velocityY)) {//-->
				if(fullScreenIndex%2 == 1) {
					if(vm[fullScreenIndex+1].numOfFileIndexes > 0) {
						fullScreenIndex++;
						isOk = 0;
					} else if(!oneScreenMode){
						fakeswipe(0);
						isOk = 5;
					}
				}
			} else if(dx > 120 && Math.abs(velocityX) > Math.abs(velocityY)) {// <--
				if(fullScreenIndex%2 == 0) {
					if(vm[fullScreenIndex-1].numOfFileIndexes > 0) {
						fullScreenIndex--;
						isOk = 1;
					} else if(!oneScreenMode){
						fakeswipe(1);
						isOk = 5;
					}
				}
			} else if(dy > 120 && Math.abs(velocityX) < Math.abs(velocityY)) {// xuong
				if(fullScreenIndex > 2) {
					if(vm[fullScreenIndex-2].numOfFileIndexes > 0) {
						fullScreenIndex -= 2;
						isOk = 2;
					} else if(!oneScreenMode){
						fakeswipe(2);
						isOk = 5;
					}
				}
			} else if(dy < -120 && Math.abs(velocityX) < Math.abs(velocityY)) {// len
				if(fullScreenIndex < 3) {
					if(vm[fullScreenIndex+2].numOfFileIndexes > 0) {
						fullScreenIndex += 2;
						isOk = 3;
					} else if(!oneScreenMode){
						fakeswipe(3);
						isOk = 5;
					}
				}
			}
			// isOk 0..3 switches camera and picks the swipe animation; 5 is a bounce, which still
			// reports the fling as handled.
			if(isOk > -1) {
				if(isOk < 5) {
					myGetNextFrameAndSet();
					fullScreen(fullScreenIndex, true);
					chooseBlue(fullScreenIndex);
					swipe(preScreenIndex, isOk);
					hideExtraMenu();
				}
			} else if(isOk == -1) {
				return retval;
			}
			retval = true;
			return retval;
		}
	}

	/**
	 * Listens on each grid cell (1..4) and on the full view (-1). It forwards every event to the
	 * gesture detector, returns true to keep receiving the gesture, and tells taps from two-finger
	 * touches.
	 */
	private class MyScreenTouchListener implements OnTouchListener {
		private long downTime;
		private float oldX;
		private float oldY;
		private float newX;
		private float newY;
		private int selfIndex = 0;
		private boolean okTwoFin = false;

		public MyScreenTouchListener(int i) {
			selfIndex = i;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				oldX = event.getRawX();
				oldY = event.getRawY();
				downTime = event.getEventTime();
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				if(bPower) {
					if(okTwoFin) {
						okTwoFin = false;
						toggleControls();
					} else {
						long curTime = event.getEventTime();
						newX = event.getRawX();
						newY = event.getRawY();
						// A tap is under 300 ms and moves less than 30 px on each axis. In the
						// grid it enlarges a camera that has files. Full screen, it returns to the
						// grid unless in one-screen mode.
						if(curTime-downTime < 300 && Math.abs(newX-oldX) < 30 && Math.abs(newY-oldY) < 30 && !loadingVideo && (selfIndex < 0 || vm[selfIndex].numOfFileIndexes > 0)) {
							if(fullScreenIndex == -1) small2Full(selfIndex);
							else if(fullScreenIndex > 0 && !oneScreenMode) full2Small(fullScreenIndex);
						}
					}
				}
			} else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
				// Lifting one of exactly two fingers arms the flag, so the final finger-up toggles
				// the controls instead of acting as a tap.
				if(event.getPointerCount() == 2) okTwoFin = true;
				else okTwoFin = false;
			}
			return true;
		}
	}
	
	/**
	 * Autoplay on entering full screen from the grid applies only when paused with the bar at
	 * either end.
	 */
	private void startPlayingIfInQuadViewPausedAndSliderIsZeroOrEnd()
	{
		if(IsPlaying!=true &&
				(seekSlider.getProgress() <=0 || seekSlider.getProgress() >= seekSlider.getMax()) && fullScreenIndex !=0){
			if(extraSetting.isShown()){
				scaleHide();
			}
			playClicked();
		}
	}
	
	/**
	 * Camera 1 always counts, and cameras 2 to 4 count if they opened or now exist on disk. For
	 * example, with cameras 1 and 2 opened (2), a camera 3 file appearing gives 3, so the set is
	 * relaunched. Nothing is done if all four opened.
	 */
	private void LoadNewVideosFromArrayFileNames()
	{
		if(NumberOfVideosAtSetFileNameTime==4) return;
		int currentNumberOfVideoFilesAvailable = 1;
		File f;
		for(int i = 2; i< 5; i++){
			if(arrayAvaiableFile[i]==false){
				f = new File(file_[i]);
				if(f!=null && f.exists())
				{
					currentNumberOfVideoFilesAvailable++;
				}
			}
			else {
				currentNumberOfVideoFilesAvailable++;
			}
		}
		if(currentNumberOfVideoFilesAvailable > NumberOfVideosAtSetFileNameTime)	
		{
			launchVideo();
		}
	}
	
	/**
	 * Shows the stored thumbnails, or the logo, while the set loads.
	 */
	protected void initViewBitmap() {
		for(int i = 1; i < 5; i++) {
			bmp[i] = MySort.getThumbImage_path(file_[i]);
			
			if(bmp[i] == null) {
				bmp[i] = logoBmp;
			}
			playerView[i].setImageBitmap(bmp[i]);
		}
	}
	
	/**
	 * Call on the UI thread. It shows thumbnails and the loading overlay and picks the starting
	 * layout. A worker thread opens the files, then a UI task resets the bar, shows help once,
	 * enables the switch buttons of cameras that have files, and starts playback in loop or
	 * single-camera mode.
	 */
	protected void launchVideo()
	{
		loadingVideo = true;
		initViewBitmap();
		showBlackMembrance(isAutoChainPlay);
		ControlsHidden = saveControlsHidden;
	    NumVideoStat = checkNumOfScreen();
	    // Code 1000 means no camera 2 to 4 files, so the set opens on camera 1 full screen.
	    if(NumVideoStat == 1000) {
	    	scaleIndex = 1;
	    	fullScreenIndex = 1;
	    }
    	
		if(fullScreenIndex != -1) {
			File f = new File(file_[fullScreenIndex]);
			// If the full-screen camera's file is gone, camera 1 is used instead.
			if(!f.exists()) {
				fullScreenIndex = 1;
			}
			fullScreen(fullScreenIndex, true);
			if(!oneScreenMode) chooseBlue(fullScreenIndex);
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Files are opened off the UI thread. An IndexOutOfBoundsException marks the
					// set invalid, which later onResume calls check, and shows a dialog that
					// finishes with FINISH_OK.
					setFileNames();
				} catch (IndexOutOfBoundsException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(SeekVideoManagerActivity.this);
					        dlgAlert.setMessage("Invalid video set.");
					        dlgAlert.setTitle("ReplayLocker");
					        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(RLConst.FINISH_OK);
									finish();
								}
					        });
					        dlgAlert.setCancelable(false);
					        dlgAlert.create().show();
						}
					});
					validVideoSet = false;
					return;
				}
				// In loop mode the black overlay stays up 300 ms longer before the next set
				// starts.
				if(isAutoChainPlay) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean bShowHelp = displayHelpOnce();
						seekSlider.setProgress(0);
						myResetIndex();
						CurrentTime = StartTime;
						hideBlackMembrance(isAutoChainPlay);
						if(isAutoChainPlay) {
							if(bShowHelp) turnOffLoopMode();
							autoChainRun(bShowHelp);
							if(!IsPlaying) controlPlayButtonClicked();
						} else {
							// One-screen sets and PLAYONE starts switch the readers to single
							// quality, show camera 1 full screen and start playing. A normal grid
							// start only shows the start time.
							if(oneScreenMode || PlayCameraOneEvenIfThereAreOtherCameraViews) {
								if(isFour) swapScreenMode();
								scaleIndex = 1;
								fullScreenIndex = 1;
								fullScreen(fullScreenIndex, false);
								if(!oneScreenMode) chooseBlue(fullScreenIndex);
								controlPlayButtonClicked();
							} else {
								final int vidtimestamp = (int) (StartTime/1000);
								timeLabel = MySort.playTimeToString(vidtimestamp, vm[1].tzSecondsFromGMT);
								timeLbl.setText(timeLabel);
							}
						}
						// PLAYONE applies to this launch only.
						PlayCameraOneEvenIfThereAreOtherCameraViews = false;
						for(int i = 1; i < 5; i++) {
							if(vm[i].numOfFileIndexes > 0) {
								btnScreen[i].setAlpha(255);
								btnScreen[i].setEnabled(true);
							} else {
								btnScreen[i].setAlpha(100);
								btnScreen[i].setEnabled(false);
							}
						}
						loadingVideo = false;
						initPlay();
						// Restores hidden controls by hiding them again through the zoom
						// animation.
						if(ControlsHidden) {
							ControlsHidden = false;
							toggleControls();
						}
						// When the first-run help appeared, playback is paused under it.
						if(bShowHelp) controlForceStop();
					}
				});
			}
		});
		t.start();
	}
	
	protected void initPlay() {}

	/**
	 * Loop mode covers the player with the black image and forces the controls visible; otherwise
	 * a progress circle shows. The glass blocks input in both cases.
	 */
	protected void showBlackMembrance(boolean chain)
	{
		showBM = true;
		saveControlsHidden = ControlsHidden;
		if(chain) {
			ControlsHidden = false;
			flControl.setVisibility(View.VISIBLE);
		}
		ProgressBar circle = (ProgressBar) findViewById(R.id.ProgressCircle);
		ImageView black = (ImageView) findViewById(R.id.blackMembrane);
		try {
		if(chain) black.setVisibility(View.VISIBLE);
		else circle.setVisibility(View.VISIBLE);
		base_glass.setVisibility(View.VISIBLE);
		} catch (NullPointerException e) { }
	}
	/**
	 * Hides both overlay styles and the glass, whichever one was shown.
	 */
	protected void hideBlackMembrance(boolean chain)
	{
		ProgressBar circle = (ProgressBar) findViewById(R.id.ProgressCircle);
		ImageView view = (ImageView) findViewById(R.id.blackMembrane);
		try {
		view.setVisibility(View.INVISIBLE);
		circle.setVisibility(View.INVISIBLE);
		base_glass.setVisibility(View.INVISIBLE);
		} catch (NullPointerException e) { }
		showBM = false;
	}
	
	/**
	 * Keeps a loop-mode set on the current camera, switching the readers to single quality first
	 * if they are in quad mode.
	 */
	private void autoChainRun(boolean bShowHelp) {
		if (fullScreenIndex > 0 && fullScreenIndex < 5) {
			if (isFour)
				swapScreenMode();
			fullScreen(fullScreenIndex, !bShowHelp);
		}
	}

	/**
	 * Starts at 1000 and adds 100, 10 and 1 for existing camera 2, 3 and 4 files. For example,
	 * cameras 2 and 4 give 1101. Only 1000 sets one-screen mode, and any other result clears it.
	 */
	protected int checkNumOfScreen() {
		int base = 1000;
		int numVideo = 1000;
		File[] f = new File[3];
		f[0] = new File(file_[2]);
		f[1] = new File(file_[3]);
		f[2] = new File(file_[4]);
		for(int i = 0; i < 3; i++) {
			base /= 10;
			if(f[i].exists()) numVideo += base;
		}
		oneScreenMode = (numVideo==1000?true:false);
		return numVideo;
	}
	
	/**
	 * Creates the four readers on first use; later calls reset them with the logo and the current
	 * quality mode.
	 */
	private void newVM() {
		for(int i = 1; i < 5; i++) {
			if(vm[i] ==null) vm[i] = new VideoManager(logoBmp);
			else {
				vm[i].initOpt(logoBmp);
				vm[i].initQuality(isFour);
			}
		}
	}
	
	/**
	 * Picks the next set, stores it as the playing video, and relaunches with fresh readers. The
	 * play state and speed are carried across; if no next set exists, nothing changes and false is
	 * returned.
	 */
	private boolean playNextVideo() {
		int saveSpeed = speedSlider.getProgress();
		boolean retval;
		if(OFFLINEMODE) retval = getNextVideo_Offline();
		else retval = getNextVideo_Live();
		if(retval) {
			SharedPreferences.Editor edit = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE).edit();
			edit.putString("PLAYINGVIDEO", playingVideo);
			edit.commit();
			boolean tmpPlaying = IsPlaying;
			IsPlaying = false;
			try {
				Thread.sleep(0, 5);
			} catch (InterruptedException e) {}
			newVM();
			launchVideo();
			IsPlaying = tmpPlaying;
			speedSlider.mySetProgress(saveSpeed);
			speedSliderChanged(saveSpeed);
		}
		return retval;
	}
	
	/**
	 * Reads the stored mode, folder, playing video, UDP text, replay mode and continuous-record
	 * flag. A PLAYONE request is consumed (removed) and opens camera 1 full screen. It then builds
	 * the file list and picks the first set.
	 */
	protected void getInitInfo_2() {
		for(int i = 1; i < 5; i++) {
			file_[i] = "";
		}
		SharedPreferences sp = getSharedPreferences("ml_sv.com", Context.MODE_PRIVATE);
		OFFLINEMODE = sp.getBoolean("OFFLINEMODE", false);
		PlayFromBtnPlayNew = PlayCameraOneEvenIfThereAreOtherCameraViews = sp.getBoolean("PLAYONE", false);
		playingFolder = sp.getString("PLAYINGFOLDER", "");
		playingVideo = sp.getString("PLAYINGVIDEO", "");
		initUdpPer = sp.getString("UDPPERCENT", "");
		InstantReplayModeIsOn = sp.getInt("REPLAYMODE", 1);
		continuousMode = sp.getBoolean("CONTINUOUSMODE", false);
		if(continuousMode) showRecord();
		else hideRecord();
		if(PlayCameraOneEvenIfThereAreOtherCameraViews) {
			fullScreenIndex = 1;
			SharedPreferences.Editor cl = sp.edit();
			cl.remove("PLAYONE");
			cl.commit();
		}
		getListVideo();
		if(OFFLINEMODE) getNextVideo_Offline();
		else getNextVideo_Live();
		if(initUdpPer.equals(getResources().getString(R.string.offline)))
		{
			initUdpPer = getResources().getString(R.string.offline);
		}
	}
	
	
	/**
	 * Sorts the folder listing and keeps files with extension 1, fave or new. It also notes the
	 * position of the stored playing video, so getNextVideo_* continue from it.
	 */
	private void getListVideo() {
		listVideoPath.clear();
		File videoFolder = new File(playingFolder);
		String[] ls = videoFolder.list();
		if(ls != null) {
			Arrays.sort(ls);
			for(int i = 0; i < ls.length; i++) {
				String ext = MySort.getFileExtension(ls[i]);
				if(ext.equals("1") || ext.equals("fave") || ext.equals("new")) listVideoPath.add(playingFolder+ls[i]);
				if(playingVideo.equals(playingFolder+ls[i])) playingVideoIndex = listVideoPath.size()-1;
			}
		}
	}
	
	/**
	 * Wraps to the start past the end, so offline playback loops over the folder. With 3 files and
	 * index 3, the index resets to 0. A .new file is renamed to .1 before use.
	 */
	protected boolean getNextVideo_Offline() {
		boolean retval = false;
		if(playingVideoIndex < 0 || playingVideoIndex >= listVideoPath.size()) playingVideoIndex = 0;
		if(listVideoPath.size() != 0) {
			playingVideo = listVideoPath.get(playingVideoIndex);
			if(MySort.getFileExtension(playingVideo).equals("new")) {
				playingVideo = MySort.deleteFileExtension(playingVideo) + ".1";
				File newF = new File(playingVideo);
				File oldF = new File(listVideoPath.get(playingVideoIndex));
				oldF.renameTo(newF);
				listVideoPath.set(playingVideoIndex, playingVideo);
			}
			file_[1] = playingVideo;
			for(int i = 2; i < 5; i++) {
				// Cameras 2 to 4 use camera 1's path after MySort.deleteFileExtension, plus ".2",
				// ".3" and ".4".
				file_[i]=MySort.deleteFileExtension(file_[1]) + "." + i;
			}
			// Leaves the index on the next set to play.
			playingVideoIndex++;
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Past the end of the list, live mode does not wrap; it asks checkNewVideo whether the folder
	 * has grown.
	 */
	private boolean getNextVideo_Live() {
		boolean retval = false;
		if(playingVideoIndex >= 0 && playingVideoIndex < listVideoPath.size()) {
			if(listVideoPath.size() != 0) {
				playingVideo = listVideoPath.get(playingVideoIndex);
				if(MySort.getFileExtension(playingVideo).equals("new")) {
					playingVideo = MySort.deleteFileExtension(playingVideo) + ".1";
					File newF = new File(playingVideo);
					File oldF = new File(listVideoPath.get(playingVideoIndex));
					oldF.renameTo(newF);
					listVideoPath.set(playingVideoIndex, playingVideo);
				}
				file_[1] = playingVideo;
				for(int i = 2; i < 5; i++) {
					file_[i]=MySort.deleteFileExtension(file_[1]) + "." + i;
				}
				playingVideoIndex++;
				retval = true;
			}
		} else {
			retval = checkNewVideo();
		}
		return retval;
	}
	
	/**
	 * If the folder count differs from the list, it rebuilds the list; a larger list returns to
	 * the grid, or to camera 1 in one-screen mode, and takes the next set. With no change it
	 * advances the camera view and returns true, so the same set plays again on the next camera.
	 */
	private boolean checkNewVideo() {
		boolean retval = false;
		if(listVideoPath.size() != countVideoFile()) {
			int oldNum = listVideoPath.size();
			getListVideo();
			playingVideoIndex++;
			if(oldNum < listVideoPath.size()) {
				if(oneScreenMode) setToScreen(1);
				else full2Small(fullScreenIndex);
				retval = getNextVideo_Live();
			}
		} else {
			JumbleLoopIndexFunc();
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Counts with the same extension filter as getListVideo, so the two sizes can be compared.
	 */
	private int countVideoFile() {
		int retval = 0;
		File videoFolder = new File(playingFolder);
		String[] ls = videoFolder.list();
		if(ls != null) {
			Arrays.sort(ls);
			for(int i = 0; i < ls.length; i++) {
				String ext = MySort.getFileExtension(ls[i]);
				if(ext.equals("1") || ext.equals("fave") || ext.equals("new")) retval++;
			}
		} else return retval;
		return retval;
	}
	
	/**
	 * Steps the view to the next camera that has a file; after camera 4 it returns to the grid.
	 */
	private void JumbleLoopIndexFunc() {
		int type = calNextScreenIndex(fullScreenIndex);
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
			setToScreen(type);
			break;
		default:
			full2Small(fullScreenIndex);
			break;
		}
	}
	
	/**
	 * -1 goes to 1 and 4 goes to 0, meaning the grid. 1 to 3 advance, skipping missing files by
	 * recursion: from 1 with camera 2 missing and camera 3 present, the result is 3. From 3 with
	 * camera 4 missing, it is 0.
	 */
	private int calNextScreenIndex(int cur) {
		int retval = cur;
		switch (cur) {
		case -1:
			retval = 1;
			break;
		case 1:
		case 2:
		case 3:
			retval++;
			File f = new File(file_[retval]);
			if(!f.exists()) retval = calNextScreenIndex(retval);
			break;
		case 4:
			retval = 0;
			break;
		}
		return retval;
	}
	
	/**
	 * Restores the record button state stored by the recording side, then starts a thread that
	 * serves one loopback connection. Any earlier stream and server socket are closed first.
	 */
	private void getMbpsInfo() {
		stopReceiveUdp = false;
		if(continuousMode) {
			// Stored status 1, 2 and 3 map to the same button states as messages
			// MSG_RECORD_STANDBY, MSG_RECORD_RECORDING and MSG_RECORD_RECORDALL.
			int recordStatus = getSharedPreferences("recordstatus.com", Context.MODE_PRIVATE).getInt("recordStatus", -1);
			switch (recordStatus) {
			case 1:
				syncRecordButtonsToStandby();
				break;
			case 2:
				syncRecordButtonsToRecording();
				break;
			case 3:
				syncRecordButtonsToRecordAllState();
				break;
			}
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(is != null) {
					try {
						is.close();
					} catch (Exception e) {}
				}
				try {
					mbps_receiver.close();
				} catch (Exception e) {}
				Socket s = null;
				ServerSocket ss = null;
				is = null;
				try {
					// getByName(null) gives the loopback address, so only local processes can
					// connect, on RLMessage.MBPS_PORT with a backlog of 50.
					mbps_receiver = ss = new ServerSocket(RLMessage.MBPS_PORT, 50, InetAddress.getByName(null));
					s = ss.accept();
					is = s.getInputStream();
					byte[] data = new byte[128];
					while(!stopReceiveUdp) {
						// Each read takes up to 128 bytes. It is split on newlines, and each piece
						// is parsed as an int (0 when not numeric) and dispatched. The loop sleeps
						// 10 ms between reads until stopReceiveUdp is set or the socket is closed.
						int length = is.read(data);
						if(length > 0) {
							String[] ssplit = new String(data, 0, length).split("\n");
							for(int i = 0; i < ssplit.length; i++) {
								String tmpS = ssplit[i];
								int mess = 0;
								try {
									mess = Integer.parseInt(tmpS);
								} catch (NumberFormatException e) {}
								handleCommMess(mess, tmpS);
							}
						}
						Thread.sleep(10);
					}
				} catch (Exception e) {
				} finally {
					try {
						is.close();
					} catch (Exception e) {}
					try {
						s.close();
					} catch (Exception e) {}
					try {
						// its own socket: the field may already hold the next call's
						ss.close();
					} catch (Exception e) {}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Runs on the socket reader thread; every branch that touches views goes through runOnUiThread
	 * or the handler.
	 */
	protected void handleCommMess(int mess, String tmpS) {
		switch(mess) {
		case RLMessage.MSG_NEW_VIDEO:
			// In countdown mode the reader is closed here, so no later message arrives before the
			// new video plays.
			if(InstantReplayModeIsOn == 0) {
				try {
					is.close();
				} catch (Exception e) {}
				try {
					mbps_receiver.close();
				} catch (Exception e) {}
			}
			getNewFile();
			break;
		case RLMessage.MSG_RECORD_STANDBY:
			syncRecordButtonsToStandby();
			break;
		case RLMessage.MSG_RECORD_RECORDING:
			syncRecordButtonsToRecording();
			break;
		case RLMessage.MSG_RECORD_RECORDALL:
			syncRecordButtonsToRecordAllState();
			break;
		case RLMessage.MSG_SHOW_RECORD:
			showRecord();
			break;
		case RLMessage.MSG_HIDE_RECORD:
			hideRecord();
			break;
		case RLMessage.MSG_SAMPLE_LOGINFAIL:
			Simple_showLoginError();
			break;
		case RLMessage.MSG_SEARCH_LOGINFAIL:
			Simple_showLoginError();
			break;
		case RLMessage.MSG_WEB_DOWNLOAD_FIN_T:
			displayDownloadedAlert(true);
			break;
		case RLMessage.MSG_WEB_DOWNLOAD_FIN_F:
			displayDownloadedAlert(false);
			break;
		case RLMessage.MSG_LOGIN_WRONG_VERSION:
			ShowLoginWrongVersion();
			break;
		default:
			// A line containing "2015_" shows the text from its sixth character on in the record
			// clock label. Any other non-empty line that matched no case is shown as the UDP
			// percentage.
			if(tmpS.indexOf("2015_") > -1) {
				setVal = tmpS.substring(5);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(recordButtonClockLabel != null) recordButtonClockLabel.setText(setVal);
					}
				});
				break;
			}
			if(tmpS.length() > 0) {
				updateUdpPercentOnscreen(tmpS);
			}
			break;
		}
	}
	
	/**
	 * Toggles the extra settings menu.
	 */
	public void onSetting(View v) {
		if(extraSetting.isShown()) scaleHide();
		else scaleShow();
	}
	
	/**
	 * Ignored while a set is loading; pauses playback and shows help.
	 */
	public void onHelp(View v) {
		if(!loadingVideo) {
			controlForceStop();
			showHelpPack(true);
		}
	}
	
	/**
	 * Ignored after back was pressed or while a conversion is pending. It writes the input, output
	 * and image paths to the converter preferences and sets a still image. Starting the converter
	 * sets isConvert, which changes onPause and back handling until onResume clears it.
	 */
	public void onConvert(View v) {
		if(!callBackFunc && !isConvert) {
			controlForceStop();
			String I2VFolder = MyUtility.getExternalDirectory().toString() + "/ReplayLocker/Video/";
			String IMGFolder = MyUtility.getExternalDirectory().toString() + "/ReplayLocker/Picture/";
			File f = new File(IMGFolder);
			if(!f.exists()) {
				f.mkdirs();
			}
			f = new File(I2VFolder);
			if(!f.exists()) {
				f.mkdirs();
			}
			boolean quadMode = false;
			String input = "";
			switch (fullScreenIndex) {
			case -1:
				input = file_[1];
				quadMode = true;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				input = file_[fullScreenIndex];
				break;
			}
			// The grid converts from camera 1's path without its extension; one camera converts
			// from that camera's file.
			if(quadMode) f = new File(MySort.deleteFileExtension(input));
			else f = new File(input);
			String output = f.getName();
			String tmp = MySort.getFileExtension(output);
			String imgOutput = MySort.deleteFileExtension(output)+"_"+CurrentTime+".jpg";
			if(tmp.equals("")) output = MySort.deleteFileExtension(output);
			else output = MySort.deleteFileExtension(output) + "_" + MySort.getFileExtension(output);
			output = I2VFolder + output;
			f = new File(output + VIDEO_FORMAT);
			String extra = "";
			int index = 1;
			// Adds a numbered suffix until the name is free. If the plain name and "(1)" both
			// exist, the first pass gives "(1)", that exists, so index 2 gives "(2)", which is
			// used.
			while(f.exists()) {
				extra = "("+index+")";
				f = new File(output + extra + VIDEO_FORMAT);
				index++;
			}
			output = output + extra + VIDEO_FORMAT;
			
			SharedPreferences.Editor cs = getSharedPreferences("convertor.shr", Context.MODE_PRIVATE).edit();
			cs.putBoolean("quad", quadMode);
			cs.putInt("camera", convertCamId);
			cs.putString("input", input);
			cs.putString("output", output);
			cs.putString("img_output", IMGFolder+imgOutput);
			cs.commit();
			// The grid sends a 960x640 composite of the four frames, with the logo for missing
			// ones; full screen sends the one frame at 480x320.
			if(fullScreenIndex == -1) {
				Bitmap[] tmpBmp = new Bitmap[5];
				for(int i = 1; i < 5; i++) if(bmp[i] != null) tmpBmp[i] = bmp[i]; else tmpBmp[i] = logoBmp;
				ConvertToVideoActivity.inputImg = MyUtility.makeBitmap(960,
						640, tmpBmp[1], tmpBmp[2], tmpBmp[3], tmpBmp[4], null);
			} else {
				ConvertToVideoActivity.inputImg = MyUtility.makeBitmap(480,
						320, bmp[fullScreenIndex], null);
			}
			offType = RLConst.ST_SLIDE_UP_2;
			isConvert = true;
			unknownStop = false;
			Intent intent = new Intent(this, ConvertToVideoActivity.class);
			startActivityForResult(intent, 16);
		}
	}
	
	/**
	 * Accepts at most one capture per second and none while loading. Frames are copied on a
	 * background thread after a 100 ms pause, then the thumbnail menu opens on the UI thread. In
	 * full screen the menu does not open if the camera has no frame or shows the logo.
	 */
	public void onCapture(View v) {
		long cur = System.currentTimeMillis();
		if(cur - captureTime > 1000) {
			captureTime = cur;
			if(!loadingVideo) {
				controlForceStop();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {}
						boolean ok = true;
						quadMode = fullScreenIndex;
						if(quadMode == -1) {
							for(int i = 1; i < 5; i++) {
								if(bmp[i] != null) thumbImage[i] = bmp[i].copy(Bitmap.Config.RGB_565, false);
								else thumbImage[i] = logoBmp.copy(Bitmap.Config.RGB_565, false);
								video_path[i] = file_[i];
							}
						} else {
							thumbImage[quadMode] = null;
							video_path[quadMode] = "";
							if(bmp[quadMode] != null) thumbImage[quadMode] = bmp[quadMode].copy(Bitmap.Config.RGB_565, false);
							if(fullScreenIndex > 0 && fullScreenIndex < 5) {
								video_path[quadMode] = file_[fullScreenIndex];
							}
							if(thumbImage[quadMode] == null || bmp[quadMode] == logoBmp) {
								ok = false;
							}
						}
						if(ok) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									openContextMenu(btnCapture);
								}
							});
						}
					}
				});
				t.start();
			}
		}
    }
	
	/**
	 * Default 500, which speedSliderChanged puts in the 1x band.
	 */
	private int loadSpeedSliderFromFile() {
		return getSharedPreferences("config.sav", Context.MODE_PRIVATE).getInt("SpeedSliderValue", 500);
	}
	
	private void saveSpeedSliderToFile(int value) {
		SharedPreferences.Editor edit = getSharedPreferences("config.sav", Context.MODE_PRIVATE).edit();
		edit.putInt("SpeedSliderValue", value);
		edit.commit();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Set Thumbnail for:");
		menu.setHeaderIcon(R.drawable.ic_launcher);
		getMenuInflater().inflate(R.menu.activity_main, menu);
	}
	
	/**
	 * quadMode here is the field set by onCapture. Event thumbs use camera 1 in the grid or the
	 * selected camera full screen. The grid saves at full size (sample 1), full screen at half
	 * size (sample 2); cancel and unknown items write nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.menu_event:
			if(quadMode == -1) {
				setEventThumbs(setVideoThumbs(1, 1), 1);
				for(int i = 2; i < 5; i++) {
					setVideoThumbs(i, 1);
				}
			} else {
				setEventThumbs(setVideoThumbs(quadMode, 2), quadMode);
			}
			break;
		case R.id.menu_video:
			if(quadMode == -1) {
				for(int i = 1; i < 5; i++) {
					setVideoThumbs(i, 1);
				}
			} else {
				setVideoThumbs(quadMode, 2);
			}
			break;
		case R.id.menu_cancel:
			break;
		default:
			retval = false;
			break;
		}
		return retval;
	}
	
	/**
	 * Reduces the captured frame by sampleSize in each dimension, for example 480x320 to 240x160
	 * at 2. It writes the file and flags the change in preferences. If the file cannot be opened,
	 * nothing is written and the flag stays unset, but the folder is still returned.
	 */
	private String setVideoThumbs(int index, int sampleSize) {
		File f = new File(video_path[index]);
		// The thumbnail is named after the video file (a .fave file under its .1 name, as the lists
		// read it) plus its last-modified time in GMT, with ".rlp", in "thumbs/" beside the video.
		// "kk" is the 1..24 hour, so midnight is written as 24. The content is PNG, for which
		// quality 90 is ignored.
		SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyy-MM-dd kk_mm_ss ZZZZ");
		simDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = new Date(f.lastModified());
		video_path[index] = video_path[index].replace(".fave", ".1");
		String path = f.getParent()+"/";
		String thumbBase = new File(video_path[index]).getName();
		String thumbImageName = thumbBase + "_" + simDateFormat.format(date) + "." + "rlp";
		String thumbNailDirectory = path + "thumbs/";
		String thumbImagePath = thumbNailDirectory + thumbImageName;
		thumbImage[index] = Bitmap.createScaledBitmap(thumbImage[index], thumbImage[index].getWidth()/sampleSize, thumbImage[index].getHeight()/sampleSize, false);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(thumbImagePath);
			thumbImage[index].compress(Bitmap.CompressFormat.PNG, 90, fos);
			SharedPreferences.Editor edit = getSharedPreferences("thumb_change.com", Context.MODE_PRIVATE).edit();
			edit.putBoolean("THUMB_CHANGE", true);
			edit.commit();
		} catch (FileNotFoundException e) {
		} finally {
			try {
				fos.close();
			} catch (Exception e) {}
		}
		return thumbNailDirectory;
	}
	
	/**
	 * Writes the same image as the event thumbnail into the given thumbs folder and flags the
	 * event thumb change.
	 */
	private void setEventThumbs(String thumbNailDirectory, int index) {
		String eventThumbPath = thumbNailDirectory + "EventThumbImage." + "rlp";
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(eventThumbPath);
			thumbImage[index].compress(Bitmap.CompressFormat.PNG, 90, fos);
			SharedPreferences.Editor edit = getSharedPreferences("thumb_change.com", Context.MODE_PRIVATE).edit();
			edit.putBoolean("EVENT_THUMB_CHANGE", true);
			edit.commit();
		} catch (FileNotFoundException e) {
		} finally {
			try {
				fos.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reads the flag (default true) and clears it in the same call, so it returns true only the
	 * first time ever.
	 */
	protected boolean checkDisplayHelp() {
		SharedPreferences isShowHelp = getSharedPreferences("config.sav", Context.MODE_PRIVATE);
		SharedPreferences.Editor showHelp = isShowHelp.edit();
		boolean bShowHelp = isShowHelp.getBoolean("ShowHelpInfo", true);
		showHelp.putBoolean("ShowHelpInfo", false);
		showHelp.commit();
		return bShowHelp;
	}
	
	/**
	 * On that first run, the base-class check for the current layout decides whether help opens,
	 * with the settings menu expanded.
	 */
	private boolean displayHelpOnce() {
		boolean bShowHelp2 = false;
		if (checkDisplayHelp()) {
			if (!oneScreenMode) {
				bShowHelp2 = getShowedQuadHelp();
				if (bShowHelp2) {
					scaleShow();
					btnSetting.setVisibility(View.VISIBLE);
					showHelpPack(true);
				}
			} else if (oneScreenMode) {
				bShowHelp2 = getShowedSingleHelp();
				if (bShowHelp2) {
					scaleShow();
					btnSetting.setVisibility(View.VISIBLE);
					showHelpPack(true);
				}
			}
		}
		return bShowHelp2;
	}

	/**
	 * The record button ignores presses within 500 ms of the last accepted one and restores its
	 * normal image before sending the record message.
	 */
	private void onInitDLF() {
		recordButtonClockLabel = (TextView) findViewById(R.id.recordButtonClockLabel);
		recordButton = (ImageButton) findViewById(R.id.recordButton);
		recordButtonTouchListener = new MyOnTouchListener(-1, -1) {
			private long clickTime = 0;
			@Override
			protected void myAction(View v, MotionEvent event) {
				long now = System.currentTimeMillis();
				if(now - clickTime >= 500) {
					clickTime = now;
					ImageButton ib = (ImageButton) v;
					ib.setImageResource(normal);
					recordClicked();
				}
			}
		};
		recordButton.setOnTouchListener(recordButtonTouchListener);
	}
	
	/**
	 * The sync methods may run on the socket thread; the state check is done there, and the button
	 * update is posted to the UI thread. Standby also clears the clock label.
	 */
	public void syncRecordButtonsToStandby() {
		if(recordButtonStat != 0) {
			recordButtonStat = 0;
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
        if(recordButtonStat != 1) {
        	recordButtonStat = 1;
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

	/**
	 * Record-all disables the button but keeps the recording image.
	 */
	public void syncRecordButtonsToRecordAllState() {
        if(recordButtonStat != 2) {
        	recordButtonStat = 2;
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordButton.setEnabled(false);
					recordButton.setAlpha(255);
					recordButton.setImageResource(R.drawable.camera_add_sec_record_live_feed);
					recordButtonTouchListener.normal = R.drawable.camera_add_sec_record_live_feed;
					recordButtonTouchListener.hightlighted = R.drawable.camera_add_sec_record_live_feed_highlighted;
				}
			});
        }
	}

	private void recordClicked() {
		RLMessage.send_toML(RLMessage.MSG_RECORD_CLICKED);
	}
	
	// The receiver thread calls these too, so the change is posted to the UI thread.
	private void showRecord() {
		final LinearLayout recorder = (LinearLayout) findViewById(R.id.recordPack);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recorder.setVisibility(View.VISIBLE);
			}
		});
	}

	private void hideRecord() {
		final LinearLayout recorder = (LinearLayout) findViewById(R.id.recordPack);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recorder.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Clears loop mode and shows the button in its off state.
	 */
	protected void turnOffLoopMode() {
		isAutoChainPlay = false;
		btnContinuousPlayback.setVisibility(View.VISIBLE);
		btnContinuousPlayback.setImageResource(R.drawable.loop_off);
	}
	
	/**
	 * Called after each loop toggle; empty in this class.
	 */
	protected void extraAction() {
		
	}
	
	/**
	 * The osbug variants are chosen for devices below API level 11.
	 */
	private void setSettingBg_mini() {
		if(osbug) btnSetting.setBackgroundResource(R.drawable.xml_bg_menu_osbug);
		else btnSetting.setBackgroundResource(R.drawable.xml_bg_menu);
	}
	
	private void setSettingBg_normal() {
		if(osbug) extraSetting.setBackgroundResource(R.drawable.xml_bg_menu_osbug);
		else extraSetting.setBackgroundResource(R.drawable.xml_bg_menu);
	}
	
	private void setSettingBg_dim() {
		if(osbug) extraSetting.setBackgroundResource(R.drawable.xml_bg_menu_dim_osbug);
        else extraSetting.setBackgroundResource(R.drawable.xml_bg_menu_dim);
	}
	
	/**
	 * Computes mbps as bytes*8/ms/1000 and FPS as frames/(ms/1000). For example, 500,000 bytes and
	 * 60 frames over 2,000 ms show 2.0 mbps and 30 FPS. Full screen copies the selected camera's
	 * line into label 0.
	 */
	private class FPSDisplayRunnable implements Runnable {
		private float[] fdiagFpsBitrateLabelFrameCounter = new float[5];
		private float[] fdiagFpsBitrateLabelByteCounter = new float[5];
		private float diagtimespan;
		
		public FPSDisplayRunnable(float[] frameCounter, float[] byteCounter, float span) {
			for(int i = 1; i < 5; i++) {
				fdiagFpsBitrateLabelFrameCounter[i] = frameCounter[i];
				fdiagFpsBitrateLabelByteCounter[i] = byteCounter[i];
			}
			diagtimespan = span;
		}
		
		@Override
		public void run() {
			String[] text = new String[5];
			for (int i = 1; i < 5; i++) {
				text[i] = String.format("%.1f mbps  %.0f FPS  %dx%d", fdiagFpsBitrateLabelByteCounter[i]*8 / diagtimespan / 1000,
						fdiagFpsBitrateLabelFrameCounter[i] / (diagtimespan / 1000), widthJpegImage[i], heightJpegImage[i]);
				diagFpsBitrateLabel[i].setText(text[i]);
			}
			if(fullScreenIndex > 0){
				text[0] = text[fullScreenIndex];
				diagFpsBitrateLabel[0].setText(text[0]);
			}
		}
	}
	
}
