/*
 * Plays a multi-camera event whose videos are fetched from a server, with slots 1 to 4 holding one
 * camera each. Slot paths, links and thumbnails come from SharedPreferences, and each path under
 * /EVENTS/ is mapped to a /VIDEO_CACHE/ counterpart that is checked on disk. If video 1 is missing
 * it is downloaded before playback starts, while slots 2 to 4 show a download button. DownloadFile
 * tasks stream each file to a temporary file and rename it on success, and they are tracked in two
 * lists: one for user-requested downloads and one for continuous-playback prefetch. Continuous
 * playback walks listOverview toward index 0, prefetching video 1 of the next few entries and
 * polling the cached list once the end is reached. A timer thread shares byteCount and the
 * prefetch list with the tasks to show download speed and prefetch progress.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import kic.android.rl.RLConst;
import kic.android.rl.RLMessage;

import utility.MySort;
import utility.MyUtility;

import webservice.FCWAPIClient;
import webservice.RLLoginFormActivity;
import webservice.RLTeamSearchActivity;

public class CloudSeekVideoManagerActivity extends SeekVideoManagerActivity {

	/**
	 * Set in setMyInstant and cleared in unsetMyInstant, so it is non-null only between those two
	 * calls.
	 */
	public static CloudSeekVideoManagerActivity myInstant = null;

	/**
	 * All per-slot arrays of size 5 are indexed by slot 1 to 4. originalFile keeps the stored
	 * path, while file_ holds the cache path or whichever existing path the check methods settle
	 * on.
	 */
	private String[] originalFile = new String[5];
	private ProgressBar downloadCircle[] = new ProgressBar[5];
	private TextView downloadPercent[] = new TextView[5];
	private ImageView downloadDim[] = new ImageView[5];
	private Button downloadButton[] = new Button[5];
	/**
	 * downloadMrg holds user-requested and first-video tasks, and nextDownloadMrg holds prefetch
	 * tasks. A finished task removes itself from whichever list holds it, and the stop methods
	 * drain both lists.
	 */
	private ArrayList<DownloadFile> downloadMrg = new ArrayList<DownloadFile>();
	private ArrayList<DownloadFile> nextDownloadMrg = new ArrayList<DownloadFile>();

	/**
	 * Number of following listOverview entries whose video 1 is prefetched ahead of the playing
	 * one.
	 */
	private int NBufferNextVideo = 4;
	/**
	 * Position of the playing event in listOverview, found by readListOverviewInCache. It stays -1
	 * when no entry matches, and the next video is always at curVideoIndex - 1.
	 */
	private int curVideoIndex = -1;

	private ImageView downloadNextImage;
	private ProgressBar downloadNextCircle;
	private TextView downloadNextPercent;
	/**
	 * True until video 1 is launched the first time. It is cleared in onCreate when video 1 is
	 * already on disk, or by the first successful slot-1 download.
	 */
	private boolean bFirstVideo1 = true;
	/**
	 * Set by initAction when video 1 had to be fetched. onEndVideoSet uses it once to leave full
	 * screen and then clears it.
	 */
	private boolean bVideo1NotDownloaded;

	private FrameLayout bigboss;
	private TextView downloadMbps;
	/**
	 * Bytes read by every running DownloadFile since the last timer tick; the timer turns it into
	 * bits and resets it to 0.
	 */
	private int byteCount = 0;

	/**
	 * Prefetch tasks started but not yet finished. It rises in downloadNextVideo and
	 * downloadNextVideoScroll, drops when a task leaves nextDownloadMrg, and is zeroed by
	 * stopAllNextDownload.
	 */
	private int nextDownloadCount = 0;
	private boolean nextVideoIsReady = false;
	private boolean turnOnContinousPlay = false;
	private boolean isCompleteEvent = false;
	private boolean forceBack = false;

	private boolean bLoginOkReturn = false;
	/**
	 * Pending action retried after a successful login: 1 to 4 means a slot download, and 6 means
	 * continuous playback.
	 */
	private int nCurrentAction;

	private String link[] = new String[5];
	private String thumb[] = new String[5];
	public int eventFileId[] = new int[5];

	boolean firstPlay = true;
	private boolean doStopTimer;
	/**
	 * True when the slot's video file exists on disk (or was just downloaded and opened).
	 */
	boolean arrayDownloadedFile[] = new boolean[5];
	/**
	 * Counter appended to slot-1 temp file names, so that several prefetches into one directory
	 * get distinct names.
	 */
	private long tmpNumber = 0;
	/**
	 * Creation time, used by backFunction to ignore back presses during the first 1500 ms.
	 */
	private long createTime;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LOGIN_OK_RETURN makes onResume retry the action in nCurrentAction, and LOGIN_FAIL_RETURN
		// makes it leave the screen.
		if (resultCode == RLConst.LOGIN_OK_RETURN) {
			bLoginOkReturn = true;
		} else if (resultCode == RLConst.LOGIN_FAIL_RETURN) {
			forceBack = true;
		}
	}

	@Override
	protected void setNoTouch() {
		base_glass.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setCanTouch() {
		base_glass.setVisibility(View.INVISIBLE);
	}

	/**
	 * Cancels both download lists and ends the timer loop started in onCreate.
	 */
	private void onMyStop() {

		stopAllDownload();
		stopAllNextDownload();
		doStopTimer = true;
	}

	/**
	 * Acts on the flags set by onActivityResult. After a good login it reloads the user header and
	 * retries nCurrentAction. After a failed login it covers the screen with base_glass and leaves
	 * after 800 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (bLoginOkReturn) {
			bLoginOkReturn = false;
			FCWAPIClient.loadUserHeader(this);
			// For example, nCurrentAction 3 re-highlights slot 3's button and restarts its
			// download on a worker thread, matching OnDownloadClick.
			if (nCurrentAction > 0 && nCurrentAction < 5) {
				setNoTouch();
				turnOffLoopMode();
				downloadButton[nCurrentAction]
						.setBackgroundResource(R.drawable.get_view_button_highlight);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// nCurrentAction is read when the thread runs, not when it is created.
						startAUIDownload(link[nCurrentAction],
								file_[nCurrentAction], nCurrentAction,
								downloadMrg);
					}
				});
				t.start();
			} else if (nCurrentAction == 6) {
				// Action 6 restores continuous playback as if the user had switched it on again,
				// including extraAction, which starts prefetching.
				hideExtraMenu();
				showHelpPack(false);
				isAutoChainPlay = true;
				forwardNextPlayClick();
				btnContinuousPlayback.setImageResource(R.drawable.loop_on);
				extraAction();
			}
		} else if (forceBack) {
			// forceBack also lets backFunction skip its 1500 ms guard.
			base_glass.setVisibility(View.VISIBLE);
			Thread back = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							backFunction();
						}
					});
				}
			});
			back.start();
		}
	}

	@Override
	protected void setMyInstant() {
		myInstant = this;
	}

	@Override
	protected void unsetMyInstant() {
		myInstant = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before anything else, so the back guard in backFunction counts from creation.
		createTime = System.currentTimeMillis();
		FCWAPIClient.loadUserHeader(this);
		FCWAPIClient.loadDefaultHeader(this);
		FCWAPIClient.loadForceSample(this);
		RLConst.LoadLoginInfo(this);
		// A touch on the slider hides the menu and ends loop mode if its button is visible.
		// Returning false lets the slider still handle the drag.
		seekSlider.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideExtraMenu();
				if (btnContinuousPlayback.isShown()) {
					turnOffLoopMode();
				}
				return false;
			}
		});
		FrameLayout.LayoutParams fl;
		// Slots 2 to 4 get their overlays inside playerFrame here, while slot 1's overlay is built
		// over the whole screen in initAction. Views are added dim, spinner, percent, button, so
		// the button ends up on top.
		for (int i = 2; i < 5; i++) {
			downloadDim[i] = new ImageView(this);
			downloadPercent[i] = new TextView(this);
			downloadButton[i] = new Button(this);
			downloadCircle[i] = new ProgressBar(this);
			downloadDim[i].setBackgroundColor(Color.argb(100, 0, 0, 0));
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER;
			fl.topMargin = 50;
			downloadPercent[i].setLayoutParams(fl);
			downloadButton[i]
					.setBackgroundResource(R.drawable.xml_getview_button);
			downloadButton[i].setOnClickListener(new OnDownloadClick(i));
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER;
			downloadButton[i].setLayoutParams(fl);
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER;
			downloadCircle[i].setLayoutParams(fl);
			playerFrame[i].addView(downloadDim[i]);
			playerFrame[i].addView(downloadCircle[i]);
			playerFrame[i].addView(downloadPercent[i]);
			playerFrame[i].addView(downloadButton[i]);
			// An empty path means the slot has no video. It is treated as downloaded so that no
			// button is shown.
			if (arrayDownloadedFile[i] || file_[i].equals("")) {
				setDownloaded(i);
			} else {
				setNotDownloaded(i);
			}
		}
		downloadNextImage = new ImageView(this);
		downloadNextImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopAllNextDownload();
				turnOffLoopMode();
			}
		});
		downloadNextImage.setImageResource(R.drawable.loop_loading0);
		// The prefetch indicator is 50 by 38 dp. On tablets the right margin adds half the gap
		// between device and app width; for example a 1280 px device with a 1024 px app adds 128
		// px.
		fl = new FrameLayout.LayoutParams((int) (50.0f * RLConst.screenDensity),
				(int) (38.0f * RLConst.screenDensity));
		fl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		fl.bottomMargin = (int) (5.0f * RLConst.screenDensity);
		if (RLConst.isTablet) {
			fl.rightMargin = (int) (45.0f * RLConst.screenDensity)
					+ (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
		} else {
			fl.rightMargin = (int) (45.0f * RLConst.screenDensity);
		}
		downloadNextImage.setLayoutParams(fl);
		((ViewGroup) btnContinuousPlayback.getParent())
				.addView(downloadNextImage);
		downloadNextCircle = new ProgressBar(this);
		fl = new FrameLayout.LayoutParams((int) (30.0f * RLConst.screenDensity),
				(int) (30.0f * RLConst.screenDensity));
		fl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		fl.bottomMargin = (int) (8.0f * RLConst.screenDensity);
		if (RLConst.isTablet) {
			fl.rightMargin = (int) (5.0f * RLConst.screenDensity)
					+ (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
		} else {
			fl.rightMargin = (int) (5.0f * RLConst.screenDensity);
		}
		downloadNextCircle.setLayoutParams(fl);
		((ViewGroup) btnContinuousPlayback.getParent())
				.addView(downloadNextCircle);

		// The slider leaves 60 dp on the left and 90 dp on the right for the controls, plus the
		// same tablet centring offset.
		if (RLConst.isTablet) {
			fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT | Gravity.BOTTOM;
			fl.bottomMargin = (int) (8.0f * RLConst.screenDensity);
			fl.leftMargin = (int) (60.0f * RLConst.screenDensity)
					+ (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
			fl.rightMargin = (int) (90.0f * RLConst.screenDensity)
					+ (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
			seekSlider.setLayoutParams(fl);
		} else {
			fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.LEFT | Gravity.BOTTOM;
			fl.bottomMargin = (int) (8.0f * RLConst.screenDensity);
			fl.leftMargin = (int) (60.0f * RLConst.screenDensity);
			fl.rightMargin = (int) (90.0f * RLConst.screenDensity);
			seekSlider.setLayoutParams(fl);
		}
		downloadNextPercent = new TextView(this);
		downloadNextPercent.setText("100 %");
		fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		fl.bottomMargin = (int) (15.0f * RLConst.screenDensity);
		if (RLConst.isTablet) {
			fl.rightMargin = (int) (3.0f * RLConst.screenDensity)
					+ (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
		} else {
			fl.rightMargin = (int) (5.0f * RLConst.screenDensity);
		}
		downloadNextPercent.setLayoutParams(fl);
		((ViewGroup) btnContinuousPlayback.getParent())
				.addView(downloadNextPercent);
		FrameLayout toplabel = (FrameLayout) findViewById(R.id.top_label);
		downloadMbps = new TextView(this);
		fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		fl.gravity = Gravity.LEFT | Gravity.TOP;
		toplabel.addView(downloadMbps);
		turnOffLoopMode();
		doStopTimer = false;
		// Runs until doStopTimer is set by onMyStop, waking every 100 ms. Once more than 1000 ms
		// have passed it posts the speed update. While a prefetch is pending and the next video
		// isn't ready, it also posts the prefetch progress every 50 ms or more.
		Thread timer = new Thread(new Runnable() {
			private long updateTime;
			private long updateDownloadTime;

			@Override
			public void run() {
				updateTime = System.currentTimeMillis();
				while (!doStopTimer) {
					if (System.currentTimeMillis() - updateTime > 1000) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Bits divided by 1000 and by elapsed ms give megabits per second.
								// For example, 250,000 bytes over 1000 ms is 2,000,000 bits, so
								// the label shows "Web - 2.0 mbps".
								int localBitCount = byteCount * 8;
								byteCount = 0;
								long curTime = System.currentTimeMillis();
								if (updateTime != curTime) {
									float mbps = localBitCount / 1000.0f / (curTime - updateTime);
									downloadMbps.setText(String.format(
											"Web - %.1f mbps", mbps));
									// updateTime only moves on the UI thread, so the loop keeps
									// posting until this runnable has run.
									updateTime = curTime;
								}

							}
						});
					}
					if (!nextVideoIsReady && nextDownloadCount > 0
							&& System.currentTimeMillis() - updateDownloadTime > 50) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setContiuousPlaybackOn_Download();
								String per = "0 %";
								try {
									// Shows the head of the prefetch queue. If the queue empties
									// between the check and this line, get throws and the label
									// shows "0 %".
									DownloadFile f = nextDownloadMrg.get(0);
									per = String.valueOf(f.valPercent) + " %";
									setProgressNextImage(f.valPercent);
								} catch (Exception e) {
								}
								downloadNextPercent.setText(per);
								updateDownloadTime = System.currentTimeMillis();
							}
						});
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

			}
		});
		timer.start();

		// Play is ignored while loadingVideo is set, and a manual play ends loop mode.
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideExtraMenu();
				showHelpPack(false);
				if (!loadingVideo) {
					if (btnContinuousPlayback.isShown()) {
						turnOffLoopMode();
					}
					controlPlayButtonClicked();
				}
			}
		});

		// When video 1 is missing, the back button is lifted above the full-screen overlay and the
		// download starts at once, with continuous play left off. Otherwise playback starts
		// directly.
		if (!arrayDownloadedFile[1]) {
			bringBackButtonToFront();
			startAUIDownload(link[1], file_[1], 1, downloadMrg);
			turnOnContinousPlay = false;
			btnContinuousPlayback.setImageResource(R.drawable.loop_off);
		} else {
			bFirstVideo1 = false;
			launchVideo();
		}
	}

	@Override
	protected void launchVideo() {
		// The next entry is curVideoIndex - 1; for example, index 5 checks listOverview entry 4.
		// Its video 1 may be in the event folder or the cache.
		int index = curVideoIndex - 1;
		if (index > -1) {
			String file = listOverview.get(index).localUrl[1];
			nextVideoIsReady = checkFile1Exist(file);
		} else {
			nextVideoIsReady = false;
		}
		if (isAutoChainPlay) {
			if (nextVideoIsReady) {
				setContiuousPlaybackOn_NoDownload();
			} else {
				setContiuousPlaybackOn_WaitingDownload();
			}
		}
		super.launchVideo();
	}

	/**
	 * Moves the back button from flControl into bigboss so it stays reachable over slot 1's
	 * download overlay. It is padded by half the width gap so it lines up with the app area.
	 */
	private void bringBackButtonToFront() {
		ProgressBar circle = (ProgressBar) findViewById(R.id.ProgressCircle);
		circle.bringToFront();
		flControl.removeView(btnBack);
		bigboss.addView(btnBack);
		int leftPad = (RLConst.deviceScreenWidth - RLConst.appWidth) / 2;
		int topPad = RLConst.isTablet ? (int) (25.0f * RLConst.screenDensity)
				: 0;
		btnBack.setPadding(leftPad, topPad, 0, 0);
	}

	/**
	 * Reverses bringBackButtonToFront once the first video 1 has arrived.
	 */
	private void bringBackButtonToNormal() {
		bigboss.removeView(btnBack);
		flControl.addView(btnBack);
		btnBack.setPadding(0, 0, 0, 0);
	}

	@Override
	public void backFunction() {
		// Presses within 1500 ms of creation only reset the button image, unless forceBack is set.
		// Otherwise downloads and the timer stop, and the activity finishes with FINISH_OK unless
		// a conversion is running.
		if (System.currentTimeMillis() - createTime > 1500 || forceBack) {
			onMyStop();
			hideExtraMenu();
			if (!isConvert) {
				offType = RLConst.ST_SLIDE_DOWN_2;
				callBackFunc = true;
				unknownStop = false;
				autoPlay = "___________";

				setResult(RLConst.FINISH_OK);
				finish();
			}
		} else {
			btnBack.setImageResource(R.drawable.back_button);
		}
	}

	@Override
	protected void initViewBitmap() {
		// Only slots whose file is on disk get a thumbnail taken from the video path.
		for (int i = 1; i < 5; i++) {
			if (arrayDownloadedFile[i]) {
				bmp[i] = MySort.getThumbImage_path(file_[i]);
				playerView[i].setImageBitmap(bmp[i]);
			}
		}
	}

	/**
	 * Locates the files first, because every later step reads arrayDownloadedFile. When video 1 is
	 * missing, it builds slot 1's overlay on bigboss, reuses the layout's ProgressCircle as its
	 * spinner, and forces slot 1 to full screen.
	 */
	@Override
	protected void initAction() {
		bigboss = (FrameLayout) findViewById(R.id.big_boss);
		MySort.init(RLConst.dataPath + "VIDEO_CACHE" + "/");
		checkDownloadedVideo();
		if (!arrayDownloadedFile[1]) {
			downloadDim[1] = new ImageView(this);
			downloadDim[1].setBackgroundColor(Color.argb(128, 0, 0, 0));
			bigboss.addView(downloadDim[1]);
			downloadPercent[1] = new TextView(this);
			downloadPercent[1].setText("loading . . .");
			bigboss.addView(downloadPercent[1]);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER;
			fl.topMargin = 80;
			downloadPercent[1].setLayoutParams(fl);
			downloadButton[1] = new Button(this);
			downloadButton[1]
					.setBackgroundResource(R.drawable.xml_getview_button);
			downloadButton[1].setOnClickListener(new OnDownloadClick(1));
			bigboss.addView(downloadButton[1]);
			fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			fl.gravity = Gravity.CENTER;
			downloadButton[1].setLayoutParams(fl);
			downloadCircle[1] = (ProgressBar) findViewById(R.id.ProgressCircle);
			showBlackMembrance(false);
			NumVideoStat = checkNumOfScreen();
			scaleIndex = 1;
			fullScreenIndex = 1;
			fullScreen(fullScreenIndex, true);
			if (!oneScreenMode) {
				chooseBlue(fullScreenIndex);
			}
			if (isFour) {
				swapScreenMode();
			}
			for (int i = 2; i < 5; i++) {
				// Screen buttons for slots 2 to 4 are enabled only when that slot's vm already
				// reports file indexes.
				if (vm[i].numOfFileIndexes > 0) {
					btnScreen[i].setAlpha(255);
					btnScreen[i].setEnabled(true);
				} else {
					btnScreen[i].setAlpha(100);
					btnScreen[i].setEnabled(false);
				}
			}
			bVideo1NotDownloaded = true;
		} else {
			bVideo1NotDownloaded = false;
		}
	}

	@Override
	protected void getInitInfo_2() {
		// originalFile[1] must be filled before readListOverviewInCache, since curVideoIndex is
		// found by matching it.
		SharedPreferences sp = getSharedPreferences("ml_sv.com", MODE_PRIVATE);

		OFFLINEMODE = sp.getBoolean("OFFLINEMODE", false);
		PlayFromBtnPlayNew = PlayCameraOneEvenIfThereAreOtherCameraViews = sp
				.getBoolean("PLAYONE", false);
		playingFolder = sp.getString("PLAYINGFOLDER", "");
		playingVideo = sp.getString("CLOUD_local_1", "");
		isCompleteEvent = sp.getBoolean("IS_COMPLETE", false);

		for (int i = 1; i < 5; i++) {
			originalFile[i] = sp.getString("CLOUD_local_" + i, "");
			// For example, ".../EVENTS/a.mp4" becomes ".../VIDEO_CACHE/a.mp4". Paths without
			// /EVENTS/ stay unchanged.
			file_[i] = originalFile[i].replace("/EVENTS/", "/VIDEO_CACHE/");
			link[i] = sp.getString("CLOUD_link_" + i, "");
			thumb[i] = sp.getString("CLOUD_thumb_" + i, "");
			eventFileId[i] = sp.getInt("CLOUD_eventFileId_" + i, -1);
		}
		readListOverviewInCache();
	}

	/**
	 * Acts only on the first call. It starts playback when nothing is playing and a slot is full
	 * screen, then applies turnOnContinousPlay, which onCreate sets to false while video 1 is
	 * downloading.
	 */
	@Override
	protected void initPlay() {
		if (firstPlay) {
			firstPlay = false;
			if (!IsPlaying && fullScreenIndex != -1) {
				playClicked();
			}
			isAutoChainPlay = turnOnContinousPlay;
			extraAction();
		}
	}

	@Override
	protected void onEndVideoSet() {
		super.onEndVideoSet();
		// Leaves full screen after the first set only when video 1 had to be downloaded and
		// auto-chain play is off. In either case the flag is cleared.
		if (isAutoChainPlay) {
			bVideo1NotDownloaded = false;
		} else if (bVideo1NotDownloaded) {
			if (!oneScreenMode && fullScreenIndex != -1) {
				fullScreenIndex = -1;
				full2Small(fullScreenIndex);
			}
			bVideo1NotDownloaded = false;
		}
	}

	@Override
	protected void readVideoFile() {
		// Video 1 is opened unconditionally, and a successful open widens the StartTime to EndTime
		// range to cover it.
		if (!vm[1].openVideoFile(file_[1])) {
			arrayAvaiableFile[1] = false;
		} else {
			NumberOfVideosAtSetFileNameTime++;
			if (vm[1].startTime < StartTime) {
				StartTime = vm[1].startTime;
			}
			if (vm[1].endTime > EndTime) {
				EndTime = vm[1].endTime;
			}
		}
		for (int i = 2; i < 5; i++) {
			// Slots not downloaded take the else branch too, so they still increment the counter.
			if (arrayDownloadedFile[i] && !vm[i].openVideoFile(file_[i])) {
				arrayAvaiableFile[i] = false;
			} else {
				NumberOfVideosAtSetFileNameTime++;
			}
		}
	}

	/**
	 * Called from worker threads, so UI changes are posted. A 2xx authentication state starts a
	 * slot download. A 401 stores the slot for retry after login, stops playback and asks for
	 * login. Any other state returns false and leaves the UI unchanged.
	 */
	private boolean startAUIDownload(final String url, final String localurl,
			final int videoIndex, ArrayList<DownloadFile> downMrg) {
		boolean retval = false;
		int author = FCWAPIClient.GetAuthenticationState();
		if (author >= HttpURLConnection.HTTP_OK && author <= 299) {
			runOnUiThread(new Runnable() {
				public void run() {
					setDownloading(videoIndex);
				}
			});
			DownloadFile download = new DownloadFile(localurl,
					downloadPercent[videoIndex], videoIndex);
			downMrg.add(download);
			download.execute(url);
			retval = true;
		} else if (author == HttpURLConnection.HTTP_UNAUTHORIZED) {
			nCurrentAction = videoIndex;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					controlForceStop();
					showInvalidLogin();
					setNotDownloaded(videoIndex);
				}
			});
		}
		return retval;
	}

	private boolean startAThreadDownload(String url, String localurl,
			int videoIndex, ArrayList<DownloadFile> downMrg) {
		return startAThreadDownload(url, localurl, videoIndex, downMrg, false);
	}

	/**
	 * Prefetch variant with no slot overlay. fakeDownload marks an entry already on disk: its task
	 * skips the network but still runs the completion path, so queue order and nextDownloadCount
	 * stay right. On a 401 it stores action 6.
	 */
	private boolean startAThreadDownload(String url, String localurl,
			int videoIndex, ArrayList<DownloadFile> downMrg, boolean fakeDownload) {
		boolean retval = false;
		int author = FCWAPIClient.GetAuthenticationState();
		if (author >= HttpURLConnection.HTTP_OK && author <= 299) {
			DownloadFile download = new DownloadFile(localurl,
					downloadPercent[videoIndex], videoIndex);
			download.fakeDownload = fakeDownload;
			downMrg.add(download);
			download.execute(url);
			retval = true;
		} else if (author == HttpURLConnection.HTTP_UNAUTHORIZED) {
			nCurrentAction = 6;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					controlForceStop();
					showInvalidLogin();
					turnOffLoopMode();
				}
			});
		} else {
			showCantConnectToServer();
		}
		return retval;
	}

	/**
	 * The dialog cannot be cancelled. OK opens the login form for a result, which onActivityResult
	 * turns into a retry or an exit.
	 */
	private void showInvalidLogin() {
		AlertDialog.Builder dlgSearchAlert = new AlertDialog.Builder(this);
		dlgSearchAlert.setTitle("Error");
		dlgSearchAlert
				.setMessage(RLConst.apiUserID
						+ " is in use on another device. Your account can only be used on one device at a time.\nPlease log in again.");
		dlgSearchAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unknownStop = false;
						offType = RLConst.ST_SLIDE_UP_2;
						RLTeamSearchActivity.fromMainView = 1;
						Intent intent = new Intent(
								CloudSeekVideoManagerActivity.this,
								RLLoginFormActivity.class);
						startActivityForResult(intent, 0);
					}
				});
		dlgSearchAlert.setCancelable(false);
		dlgSearchAlert.create().show();
	}

	@Override
	protected int checkNumOfScreen() {
		// Encodes which of slots 2 to 4 have a path as digits after a leading 1. For example,
		// slots 2 and 4 give 1000 + 100 + 1 = 1101, and no extra slots give 1000, which sets
		// oneScreenMode.
		int numVideo = 1000;
		int base = 1000;
		for (int i = 0; i < 3; i++) {
			base /= 10;
			if (!file_[i + 2].equals("")) {
				numVideo += base;
			}
		}
		oneScreenMode = (numVideo == 1000);
		return numVideo;
	}

	@Override
	protected void displayUIImage(Bitmap bmp1, Bitmap bmp2, Bitmap bmp3,
			Bitmap bmp4) {
		Bitmap bmps[] = new Bitmap[5];
		bmps[1] = bmp1;
		bmps[2] = bmp2;
		bmps[3] = bmp3;
		bmps[4] = bmp4;
		// With no full-screen slot each slot view shows its bitmap. Otherwise view 0 shows the
		// full-screen slot's stored bitmap, drawn only when the matching argument is non-null.
		if (fullScreenIndex == -1) {
			for (int i = 0; i < 5; i++) {
				if (bmp[i] != null)
					playerView[i].setImageBitmap(bmp[i]);
			}
		} else {
			if (bmps[fullScreenIndex] != null) {
				playerView[0].setImageBitmap(bmp[fullScreenIndex]);
			}
		}
		// Counts, per slot, frames whose bitmap differs from the last one counted and is not the
		// logo.
		for (int i = 0; i < 5; i++) {
			if (bmp[i] != null && !bmp[i].equals(preBitmap[i])
					&& !bmp[i].equals(logoBmp)) {
				preBitmap[i] = bmp[i];
				diagFpsBitrateLabelFrameCounter[i]++;
			}
		}
	}

	@Override
	protected void handleCommMess(int mess, String tmpS) {
		switch (mess) {
		// MSG_CLOUD_COMPLETE sets isCompleteEvent, which stops getNewList polling and the list
		// refresh at index 0.
		case RLMessage.MSG_CLOUD_COMPLETE:
			isCompleteEvent = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onConvert(View v) {
		// In split view, camera id 0 is used; in full screen, the shown slot's id is used.
		if (fullScreenIndex == -1) {
			convertCamId = 0;
		} else {
			convertCamId = fullScreenIndex;
		}
		super.onConvert(v);
	}

	/**
	 * Shows the dim and the download button and re-enables touch after setNoTouch. The catch
	 * covers slots whose views were never built, such as slot 1 when its video was already on
	 * disk.
	 */
	private void setNotDownloaded(int i) {
		try {
			downloadDim[i].setVisibility(View.VISIBLE);
			downloadButton[i].setVisibility(View.VISIBLE);
			downloadCircle[i].setVisibility(View.INVISIBLE);
			downloadPercent[i].setVisibility(View.INVISIBLE);
			downloadButton[i]
					.setBackgroundResource(R.drawable.xml_getview_button);
			setCanTouch();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Hides the whole overlay; the catch covers slots without overlay views.
	 */
	private void setDownloaded(int i) {
		try {
			downloadDim[i].setVisibility(View.INVISIBLE);
			downloadButton[i].setVisibility(View.INVISIBLE);
			downloadCircle[i].setVisibility(View.INVISIBLE);
			downloadPercent[i].setVisibility(View.INVISIBLE);
			setCanTouch();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Shows the spinner and "0 %" and hides the button, so the slot cannot be started twice.
	 */
	private void setDownloading(int i) {
		try {
			downloadDim[i].setVisibility(View.VISIBLE);
			downloadButton[i].setVisibility(View.INVISIBLE);
			downloadCircle[i].setVisibility(View.VISIBLE);
			downloadPercent[i].setVisibility(View.VISIBLE);
			downloadPercent[i].setText("0 %");
			setCanTouch();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Streams one URL into a temp file next to its target and renames it on success. Progress
	 * reaches the UI through publishProgress, and the task then removes itself from its list and
	 * updates slot state, split by slot 1 versus slots 2 to 4.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		private String localUrl;
		private TextView progPercent;
		public int valPercent;
		private String tmpUrl = "";
		private boolean stopDownload = false;
		private InputStream input = null;
		public boolean fakeDownload = false;
		public int videoIndex;
		public boolean isDownloading;

		public DownloadFile(String localurl, TextView progpercent,
				int videoIndex) {
			super();
			localUrl = localurl;
			progPercent = progpercent;
			this.videoIndex = videoIndex;
			isDownloading = false;
			if (isDownloading) {
				System.gc();
			}
		}

		/**
		 * The read loop checks the flag before each read, so a read already in progress finishes
		 * first. The stream itself is not closed here.
		 */
		public void stopDownload() {
			stopDownload = true;
			try {
				input = null;
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(String... sUrl) {
			tmpUrl = "";
			isDownloading = true;
			boolean failed = false;
			if (!stopDownload && !fakeDownload) {

				OutputStream output = null;
				// The target directory is created if absent, so the temp file can be written
				// beside the final file and later renamed into place.
				File f = new File(localUrl).getParentFile();
				if (!f.exists()) {
					f.mkdirs();
				}
				// For example, in directory /d, successive slot-1 tasks write /d/cloudtmp0 and
				// /d/cloudtmp1, while slot 3 writes /d/cloudtmp_3.
				tmpUrl = f + "/cloudtmp";
				if (videoIndex == 1) {
					tmpUrl += tmpNumber++;
				} else {
					tmpUrl += "_" + videoIndex;
				}
				try {
					URL url = new URL(sUrl[0]);
					URLConnection connection = url.openConnection();
					connection.connect();
					// download length of file
					int fileLength = connection.getContentLength();
					// input stream to read file
					input = connection.getInputStream();
					// output stream to write the temporary file
					output = new FileOutputStream(tmpUrl);
					byte data[] = new byte[150000];
					long total = 0;
					int count;
					while (!stopDownload && (count = input.read(data)) != -1) {
						// stopDownload allows canceling
						byteCount += count;
						total += count;
						// publishing the progress....
						if (fileLength > 0) {
							publishProgress((int) (total * 100 / fileLength));
						}
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					// A stop during streaming discards the partial temp file.
					if (stopDownload) {
						doStopDownload(tmpUrl);
					}
				} catch (Exception e) {
					// On any exception both streams are closed where possible, the target path is
					// deleted and the task is marked failed.
					try {
						output.close();
					} catch (Exception ex) {
					}
					try {
						input.close();
					} catch (Exception ex) {
					}
					File f1 = new File(localUrl);
					f1.delete();
					failed = true;
				}
			}
			// Skipped after a stop, since the stop methods already removed the task. If this task
			// heads the prefetch queue while auto-chain waits (loop button hidden), the next video
			// becomes ready and plays at once.
			if (!stopDownload) {
				if (!failed && nextDownloadMrg.indexOf(this) == 0 && isAutoChainPlay
						&& !btnContinuousPlayback.isShown()) {
					nextVideoIsReady = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setContiuousPlaybackOn_NoDownload();
							playAutoClicked();
						}
					});
				}
				// A task is in only one list, so it falls back to downloadMrg when nextDownloadMrg
				// does not hold it.
				if (nextDownloadMrg.remove(this)) {
					nextDownloadCount--;
				} else {
					downloadMrg.remove(this);
				}
			}
			// Slots 2 to 4: on success the temp file becomes the target and is opened in its vm.
			// If opening fails, the target is deleted and the slot goes back to not downloaded,
			// and the slot's screen button is enabled to match the result.
			if (videoIndex != 1) {
				if (stopDownload || failed) {
					if (!fakeDownload) {
						doStopDownload(tmpUrl);
					}
				} else {
					doDownloadOk(tmpUrl);
					if (!vm[videoIndex].openVideoFile(localUrl)) {
						arrayAvaiableFile[videoIndex] = false;
						arrayDownloadedFile[videoIndex] = false;
						doStopDownload(localUrl);
					} else {
						arrayDownloadedFile[videoIndex] = true;
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (!arrayDownloadedFile[videoIndex]) {
							setNotDownloaded(videoIndex);
							btnScreen[videoIndex].setAlpha(100);
							btnScreen[videoIndex].setEnabled(false);
						} else {
							setDownloaded(videoIndex);
							btnScreen[videoIndex].setAlpha(255);
							btnScreen[videoIndex].setEnabled(true);
						}
					}
				});
			} else {
				// Slot 1, used for both the first video and the prefetches.
				if (stopDownload || failed) {
					if (!fakeDownload) {
						doStopDownload(tmpUrl);
					}
					// A failed first download shows the slot's download button again.
					if (failed && bFirstVideo1) {
						runOnUiThread(new Runnable() {
							public void run() {
								setNotDownloaded(1);
							}
						});
					}
				} else {
					// On success only the first video also restores the back button and launches
					// playback. Later prefetches just mark slot 1 present.
					doDownloadOk(tmpUrl);
					arrayAvaiableFile[videoIndex] = true;
					arrayDownloadedFile[videoIndex] = true;
					runOnUiThread(new Runnable() {
						public void run() {
							setDownloaded(1);
							hideBlackMembrance(false);
							if (bFirstVideo1) {
								bringBackButtonToNormal();
								launchVideo();
								bFirstVideo1 = false;
							}
						}
					});
				}
			}
			isDownloading = false;
			return null;
		}

		private void doStopDownload(String file) {
			File f = new File(file);
			f.delete();
		}

		/**
		 * The rename result is not checked, so a failed rename leaves the temp file behind.
		 */
		private void doDownloadOk(String file) {
			File f = new File(file);
			f.renameTo(new File(localUrl));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the UI thread. valPercent is also read by the timer to drive the prefetch
		 * indicator.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			valPercent = progress[0];
			if (progPercent != null) {
				progPercent.setText(String.valueOf(valPercent) + " %");
			}
		}
	}

	/**
	 * If the cache path is missing, tries the stored path, then MySort.deleteFileExtension of it
	 * plus ".1", then plus ".fave". The first existing one becomes file_[1]; if none exists, the
	 * flag ends false.
	 */
	private void checkDownloadedVideo1() {
		File f = new File(file_[1]);
		if (!f.exists()) {
			String[] listVideo1Name = new String[3];
			listVideo1Name[0] = originalFile[1];
			listVideo1Name[1] = MySort.deleteFileExtension(originalFile[1])
					+ ".1";
			listVideo1Name[2] = MySort.deleteFileExtension(originalFile[1])
					+ ".fave";
			for (int i = 0; i < 3; i++) {
				f = new File(listVideo1Name[i]);
				if (f.exists()) {
					file_[1] = listVideo1Name[i];
					arrayDownloadedFile[1] = true;
					break;
				} else {
					arrayDownloadedFile[1] = false;
				}
			}
		} else {
			arrayDownloadedFile[1] = true;
		}
	}

	/**
	 * Slots 2 to 4 use the cache path, or the stored path if only that exists. Thumbnails come
	 * from the chosen video, else from a thumbnail path built from the stored file name and moved
	 * to the cache folder, else the logo.
	 */
	private void checkDownloadedVideo() {
		File f;
		String thumbPath;
		for (int i = 1; i < 5; i++) {
			playerView[i].setImageBitmap(null);
		}
		for (int i = 1; i < 5; i++) {
			if (i == 1) {
				checkDownloadedVideo1();
			} else {
				f = new File(file_[i]);
				if (!f.exists()) {
					f = new File(originalFile[i]);
					if (f.exists()) {
						file_[i] = originalFile[i];
						arrayDownloadedFile[i] = true;
					} else {
						arrayDownloadedFile[i] = false;
					}
				} else {
					arrayDownloadedFile[i] = true;
				}
			}
			bmp[i] = MySort.getThumbImage_path(file_[i]);
			if (bmp[i] == null) {
				f = new File(originalFile[i]);// use the original name to find the cached thumbnail
				String path = f.getName();
				thumbPath = MySort.thumbPathForAll(path);
				thumbPath = thumbPath.replace("/EVENTS/", "/VIDEO_CACHE/");
				bmp[i] = MyUtility.getBitmapWithExif(thumbPath, null);
			}
			if (bmp[i] == null) {
				bmp[i] = logoBmp;
			}
			playerView[i].setImageBitmap(bmp[i]);
		}
	}

	@Override
	protected void extraAction() {
		// Turning on auto-chain cancels user downloads and starts prefetching on a worker thread.
		// It also switches split view to slot 1 full screen, since only video 1 is prefetched.
		if (isAutoChainPlay) {
			if (nextVideoIsReady) {
				setContiuousPlaybackOn_NoDownload();
			} else {
				setContiuousPlaybackOn_WaitingDownload();
			}
			stopAllDownload();
			Thread t = new Thread(new Runnable() {
				public void run() {
					downloadNextVideo();
				}
			});
			t.start();

			if (fullScreenIndex == -1) {
				swapScreenMode();
				setToScreen(1);
			}
		}
	}

	@Override
	protected boolean getNextVideo_Offline() {
		// Next-video requests are served by playNextVideo_Cloud.
		return playNextVideo_Cloud();
	}

	/**
	 * Advances only when the next entry's video 1 is on disk; otherwise it returns false and
	 * nothing changes. It copies that entry's paths, links and thumbnails, rechecks files, redraws
	 * the slot overlays, moves curVideoIndex down, extends the prefetch window by one and saves
	 * PLAYINGVIDEO.
	 */
	private boolean playNextVideo_Cloud() {
		boolean retval = false;
		int index = curVideoIndex - 1;
		if (index > -1) {
			MyOverview ov = listOverview.get(index);
			if (checkFile1Exist(ov.localUrl[1])) {
				for (int i = 1; i < 5; i++) {
					originalFile[i] = ov.localUrl[i];
					file_[i] = originalFile[i].replace("/EVENTS/",
							"/VIDEO_CACHE/");
					link[i] = ov.fileLink[i];
					thumb[i] = ov.thumbnail[i];
				}
				playingVideo = originalFile[1];
				checkDownloadedVideo();
				for (int i = 2; i < 5; i++) {
					if (arrayDownloadedFile[i] || file_[i].equals("")) {
						setDownloaded(i);
					} else {
						setNotDownloaded(i);
					}
				}
				retval = true;
				curVideoIndex--;
				downloadNextVideoScroll();
				SharedPreferences.Editor sp = getSharedPreferences("ml_sv.com",
						MODE_PRIVATE).edit();
				sp.putString("PLAYINGVIDEO", playingVideo);
				sp.commit();
			}
		}
		return retval;
	}

	/**
	 * Click handler bound to one slot. The download starts on a worker thread because
	 * startAUIDownload first asks FCWAPIClient for the authentication state.
	 */
	private class OnDownloadClick implements View.OnClickListener {
		private int downIndex = -1;

		public OnDownloadClick(int index) {
			downIndex = index;
		}

		@Override
		public void onClick(View v) {
			turnOffLoopMode();
			setNoTouch();
			downloadButton[downIndex]
					.setBackgroundResource(R.drawable.get_view_button_highlight);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					startAUIDownload(link[downIndex], file_[downIndex],
							downIndex, downloadMrg);
				}
			});
			t.start();
		}

	}

	/**
	 * One event of listOverview; each array is indexed by slot 1 to 4, and "-" in the cache file
	 * becomes "".
	 */
	private class MyOverview {
		String[] localUrl = new String[5];
		String[] fileLink = new String[5];
		String[] thumbnail = new String[5];
	}

	private ArrayList<MyOverview> listOverview = new ArrayList<MyOverview>();

	private void downloadNextVideo() {
		// Queues video 1 of up to NBufferNextVideo entries below curVideoIndex. For example, index
		// 6 queues entries 5, 4, 3 and 2, while index 2 queues entries 1 and 0. At index 0 nothing
		// is queued and the list is polled instead. Queuing stops at the first task that fails to
		// start.
		int index = curVideoIndex;
		for (int i = 0; i < NBufferNextVideo; i++) {
			if (--index > -1) {
				MyOverview ov = listOverview.get(index);
				nextDownloadCount++;
				String tmpS = ov.localUrl[1].replace("/EVENTS/", "/VIDEO_CACHE/");
				if (!startAThreadDownload(ov.fileLink[1], tmpS, 1,
						nextDownloadMrg, checkFile1Exist(ov.localUrl[1])))
					return;
			} else if (i == 0) {
				getNewList();
				break;
			} else {
				break;
			}
		}
	}

	private void downloadNextVideoScroll() {
		// Called after curVideoIndex moves down by one, so curVideoIndex - NBufferNextVideo is the
		// one entry newly inside the window. For example, going from 6 to 5 adds entry 1. It is
		// skipped if already on disk.
		int index = curVideoIndex - NBufferNextVideo;
		if (index > -1) {
			MyOverview ov = listOverview.get(index);
			if (!checkFile1Exist(ov.localUrl[1])) {
				nextDownloadCount++;
				String tmpS = ov.localUrl[1].replace("/EVENTS/", "/VIDEO_CACHE/");
				startAThreadDownload(ov.fileLink[1], tmpS, 1,
						nextDownloadMrg);
			}
		}
		if (curVideoIndex == 0 && !isCompleteEvent) {
			getNewList();
		}
	}

	/**
	 * Stops each task, deletes its temp file and empties the list. A stopped task skips its own
	 * removal.
	 */
	private void stopAllDownload() {
		while (downloadMrg.size() > 0) {
			DownloadFile downloadF = downloadMrg.get(0);
			downloadF.stopDownload();
			File f = new File(downloadF.tmpUrl);
			f.delete();
			downloadMrg.remove(0);
		}
	}

	private void stopAllNextDownload() {
		while (nextDownloadMrg.size() > 0) {
			DownloadFile downloadF = nextDownloadMrg.get(0);
			downloadF.stopDownload();
			File f = new File(downloadF.tmpUrl);
			f.delete();
			nextDownloadMrg.remove(0);
		}
		nextDownloadCount = 0;
	}

	/**
	 * True if the stored path or its /VIDEO_CACHE/ counterpart exists.
	 */
	private boolean checkFile1Exist(String oriFile1) {
		File f = new File(oriFile1);
		String file1 = oriFile1.replace("/EVENTS/", "/VIDEO_CACHE/");
		return f.exists() || new File(file1).exists();
	}

	/**
	 * Format: each record starts with one line that is only compared with "END", followed by 12
	 * lines giving local path, link and thumbnail for slots 1 to 4. A missing file leaves the list
	 * empty. A file that ends early raises a NullPointerException, which keeps the records read so
	 * far.
	 */
	private void readListOverviewInCache() {
		listOverview.clear();
		String cachePath = RLConst.dataPath + "VIDEO_CACHE"
				+ "/listOverview.data";
		try {
			FileReader fr = new FileReader(new File(cachePath));
			BufferedReader br = new BufferedReader(fr);
			String tmpS = br.readLine();
			if (tmpS != null) {
				listOverview.clear();
				while (!tmpS.equals("END")) {
					MyOverview ov = new MyOverview();
					for (int i = 1; i < 5; i++) {
						String tmpS1 = br.readLine();
						ov.localUrl[i] = tmpS1.equals("-") ? "" : tmpS1;
						String tmpS2 = br.readLine();
						ov.fileLink[i] = tmpS2.equals("-") ? "" : tmpS2;
						String tmpS3 = br.readLine();
						ov.thumbnail[i] = tmpS3.equals("-") ? "" : tmpS3;
					}
					// Marks the playing event's position; if it appears twice, the last match
					// wins.
					if (ov.localUrl[1].equals(originalFile[1])) {
						curVideoIndex = listOverview.size();
					}
					listOverview.add(ov);
					tmpS = br.readLine();
				}
			}
		} catch (IOException e) {
		} catch (NullPointerException e) {
		}
	}

	@Override
	protected void showBlackMembrance(boolean chain) {
		super.showBlackMembrance(chain);

		// The time label stays hidden while the black cover is shown and returns when it is
		// hidden.
		timeLbl.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void hideBlackMembrance(boolean chain) {
		super.hideBlackMembrance(chain);
		timeLbl.setVisibility(View.VISIBLE);
	}

	@Override
	protected void setPriorityOffline() {
		android.os.Process.setThreadPriority(16);
	}

	private void getNewList() {
		// Polls the cache list once a second while auto-chain play is on and the event is not
		// complete. The first time the list size changes, it queues prefetches once and stops. On
		// completion it hides the continuous-play controls.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int oldSize, newSize;
				// poll the cached overview list until new entries appear
				while (!isCompleteEvent && isAutoChainPlay) {
					oldSize = listOverview.size();
					readListOverviewInCache();
					newSize = listOverview.size();
					if (newSize != oldSize) {
						downloadNextVideo();
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
				if (isCompleteEvent) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setContiuousPlayback_Hide();
						}
					});
				}
			}
		});
		t.start();
	}

	@Override
	protected void turnOffLoopMode() {
		// Leaving loop mode also cancels every prefetch and hides the prefetch indicator.
		super.turnOffLoopMode();
		stopAllNextDownload();
		downloadNextImage.setVisibility(View.INVISIBLE);
		downloadNextImage.setVisibility(View.INVISIBLE);
		downloadNextPercent.setVisibility(View.INVISIBLE);
		downloadNextCircle.setVisibility(View.INVISIBLE);

	}

	/**
	 * Waiting state: the spinner replaces the loop button and no percentage is shown.
	 */
	private void setContiuousPlaybackOn_WaitingDownload() {
		btnContinuousPlayback.setVisibility(View.INVISIBLE);
		downloadNextImage.setVisibility(View.VISIBLE);
		downloadNextImage.setImageResource(R.drawable.loop_loading0);
		downloadNextPercent.setVisibility(View.INVISIBLE);
		downloadNextCircle.setVisibility(View.VISIBLE);
	}

	/**
	 * Downloading state: the percentage and progress image replace the loop button.
	 */
	private void setContiuousPlaybackOn_Download() {
		btnContinuousPlayback.setVisibility(View.INVISIBLE);
		downloadNextImage.setVisibility(View.VISIBLE);
		downloadNextPercent.setVisibility(View.VISIBLE);
		downloadNextCircle.setVisibility(View.INVISIBLE);
	}

	/**
	 * Ready state: only the loop button is visible.
	 */
	private void setContiuousPlaybackOn_NoDownload() {
		btnContinuousPlayback.setVisibility(View.VISIBLE);
		downloadNextImage.setVisibility(View.INVISIBLE);
		downloadNextPercent.setVisibility(View.INVISIBLE);
		downloadNextCircle.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides every continuous-play control, used once the event list is complete.
	 */
	private void setContiuousPlayback_Hide() {
		btnContinuousPlayback.setVisibility(View.INVISIBLE);
		downloadNextImage.setVisibility(View.INVISIBLE);
		downloadNextPercent.setVisibility(View.INVISIBLE);
		downloadNextCircle.setVisibility(View.INVISIBLE);
	}

	private void setProgressNextImage(float percent) {
		// Picks one of 33 frames, each covering 3 percent; for example, 50 falls in 48 to 51 and
		// shows loop_loading16, and 96 or more shows loop_loading32.
		if (percent < 3) {
			downloadNextImage.setImageResource(R.drawable.loop_loading0);
		} else if (percent < 6) {
			downloadNextImage.setImageResource(R.drawable.loop_loading1);
		} else if (percent < 9) {
			downloadNextImage.setImageResource(R.drawable.loop_loading2);
		} else if (percent < 12) {
			downloadNextImage.setImageResource(R.drawable.loop_loading3);
		} else if (percent < 15) {
			downloadNextImage.setImageResource(R.drawable.loop_loading4);
		} else if (percent < 18) {
			downloadNextImage.setImageResource(R.drawable.loop_loading5);
		} else if (percent < 21) {
			downloadNextImage.setImageResource(R.drawable.loop_loading6);
		} else if (percent < 24) {
			downloadNextImage.setImageResource(R.drawable.loop_loading7);
		} else if (percent < 27) {
			downloadNextImage.setImageResource(R.drawable.loop_loading8);
		} else if (percent < 30) {
			downloadNextImage.setImageResource(R.drawable.loop_loading9);
		} else if (percent < 33) {
			downloadNextImage.setImageResource(R.drawable.loop_loading10);
		} else if (percent < 36) {
			downloadNextImage.setImageResource(R.drawable.loop_loading11);
		} else if (percent < 39) {
			downloadNextImage.setImageResource(R.drawable.loop_loading12);
		} else if (percent < 42) {
			downloadNextImage.setImageResource(R.drawable.loop_loading13);
		} else if (percent < 45) {
			downloadNextImage.setImageResource(R.drawable.loop_loading14);
		} else if (percent < 48) {
			downloadNextImage.setImageResource(R.drawable.loop_loading15);
		} else if (percent < 51) {
			downloadNextImage.setImageResource(R.drawable.loop_loading16);
		} else if (percent < 54) {
			downloadNextImage.setImageResource(R.drawable.loop_loading17);
		} else if (percent < 57) {
			downloadNextImage.setImageResource(R.drawable.loop_loading18);
		} else if (percent < 60) {
			downloadNextImage.setImageResource(R.drawable.loop_loading19);
		} else if (percent < 63) {
			downloadNextImage.setImageResource(R.drawable.loop_loading20);
		} else if (percent < 66) {
			downloadNextImage.setImageResource(R.drawable.loop_loading21);
		} else if (percent < 69) {
			downloadNextImage.setImageResource(R.drawable.loop_loading22);
		} else if (percent < 72) {
			downloadNextImage.setImageResource(R.drawable.loop_loading23);
		} else if (percent < 75) {
			downloadNextImage.setImageResource(R.drawable.loop_loading24);
		} else if (percent < 78) {
			downloadNextImage.setImageResource(R.drawable.loop_loading25);
		} else if (percent < 81) {
			downloadNextImage.setImageResource(R.drawable.loop_loading26);
		} else if (percent < 84) {
			downloadNextImage.setImageResource(R.drawable.loop_loading27);
		} else if (percent < 87) {
			downloadNextImage.setImageResource(R.drawable.loop_loading28);
		} else if (percent < 90) {
			downloadNextImage.setImageResource(R.drawable.loop_loading29);
		} else if (percent < 93) {
			downloadNextImage.setImageResource(R.drawable.loop_loading30);
		} else if (percent < 96) {
			downloadNextImage.setImageResource(R.drawable.loop_loading31);
		} else {
			downloadNextImage.setImageResource(R.drawable.loop_loading32);
		}
	}

	/**
	 * Starts the next clip without the play button. At slider position 0 it steps forward and
	 * rewinds CurrentTime to StartTime; otherwise it resets the index.
	 */
	protected void playAutoClicked() {
		if (seekSlider.getProgress() == 0) {
			forwardClicked();
			CurrentTime = StartTime;
		} else {
			myResetIndex();
		}
		btnPlay.setImageResource(R.drawable.control_button_pause);
		tmpTimeProgress = seekSlider.getProgress();
		IsPlaying = true;
	}

	@Override
	protected boolean checkDisplayHelp() {
		// Returns the stored flag (true if unset) and stores false, so the help is reported only
		// once.
		SharedPreferences isShowHelp = getSharedPreferences("config.sav", MODE_PRIVATE);
		SharedPreferences.Editor showHelp = isShowHelp.edit();
		boolean bShowHelp = isShowHelp.getBoolean("ShowOnlineHelpInfo", true);
		showHelp.putBoolean("ShowOnlineHelpInfo", false);
		showHelp.commit();
		return bShowHelp;
	}

}
