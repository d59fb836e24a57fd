/*
 * Runs the start screen: one activity holds three stacked panels (at game, offline, enter event
 * code) and switches between them by visibility, while nScreenIndex records which panel is shown
 * so back presses and activity results are routed to the right place. onCreate works out a 3:2
 * content area from the display and fills shared sizing values in RLConst. It also creates the
 * data folders and the wake lock, and starts a thread that sends the clock text to other
 * activities every 30 seconds. The code panel formats the PIN as it is typed and sends PIN and
 * email over a socket on a background thread. An accepted entry stores a time that
 * isCurrentlyActive measures against a five-hour window. Moves to the live list, the offline
 * highlights and the about screen go through static hand-offs to other activities, and the glass
 * view blocks touches during each transition.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

import kic.android.rl.RLConst;
import kic.android.rl.RLMemoryManager;
import kic.android.rl.RLTableView;

import utility.MyLog;
import utility.MyUtility;

import webservice.FCWAPIClient;
import webservice.RLSampleEventListActivity;
import webservice.RLSearchFilterActivity;

public class ReplayLockerControllerActivity extends RLWebBaseActivity {
	
	/**
	 * Length of the access window after an accepted entry; isCurrentlyActive turns it into 5 ×
	 * 3600 × 1000 = 18,000,000 ms, and the success dialog prints it with no decimals, as "5".
	 */
	public static final float HOURS_ACTIVE = 5.0f;
	/**
	 * Key in "savedata.sav" that holds the millisecond time of the last accepted PIN or free-event
	 * email; onEnterClicked writes it and isCurrentlyActive removes it once it is out of range.
	 */
	public static final String kNSDateOfLastGoodEventPinEntry = "com.replaylocker.ReplayLocker.NSDateOfLastGoodEventPinEntry";
	
	/**
	 * Static handle to the running instance. setMyInstant and unsetMyInstant change it only when
	 * okToSetMyInstant is true, so a duplicate launch never overwrites or clears it.
	 */
	public static ReplayLockerControllerActivity myInstant = null;
	/**
	 * Starts true and becomes false once onCreate passes the duplicate-launch check.
	 */
	public static boolean mustDie = true;
	
	private ProgressBar loadingImage;
	
    /**
     * Off-air logo decoded at reduced size in onCreate and kept statically for other screens to
     * reuse.
     */
    public static Bitmap logoBmpThumb = null;
    
    public Bitmap blankThumb;
	
	/**
	 * A value of zero or more makes onResume open the highlights list; onPause puts it back to -1,
	 * so it fires at most on the next resume after it is set.
	 */
	public int autoMyLocker = -1;
    public SpectatorController spectator = null;
    /**
     * Static so that aquireWakeLock and releaseWakeLock work without an instance; it is created in
     * onCreate, and both methods do nothing while it is null.
     */
    private static PowerManager.WakeLock myWakeLock;
	
    /**
     * App area, sized to the 3:2 shape in onCreate, whose touches go to the gesture detector.
     */
    private FrameLayout boss;
    
    /**
     * Overlay that swallows every touch while visible; it is shown during animations and loading
     * so buttons cannot be pressed twice.
     */
    private ImageView glass;
    
    private FrameLayout scrAtGame, scrOffline, scrCheckCode;
	
	private EditText PinPasswordTF, EmailTF; 
	
	private TextView emailLabel1, emailLabel2;
	
	private Button btnWhy;
	
	private TextView titleLabel;
	
	private Button btnEnterCode;
	
	/**
	 * Loop flag for the clock thread started in onCreate; onDestroy sets it and the thread ends
	 * after its current 30-second sleep.
	 */
	private boolean TimerThreadStop;
	
	private Button btnWebOnlineMode, btnOfflineMode;
	
	/**
	 * Latest formatted time of day, refreshed by the clock thread.
	 */
	public String stimer;
	
	private GestureDetector mGestureDetector;
	
	public boolean bShowHelpDialog = true;
	public boolean bShowHelpOfflineDialog = true;
	public boolean bShowHelpSampleDialog = true;
	public boolean g_highlighted = false;
	public boolean g_ratedGood = false;
	
	private boolean bAutoGoToMyHighlights = false;
	
	/**
	 * Set when a child activity returns result code 123456; the next onResume clears it and opens
	 * MulticastPINActivity after a 700 ms pause.
	 */
	private boolean gotoMulticastPIN;
	
	/**
	 * False when this instance came from a launch that only brought an existing task to front;
	 * such an instance finishes at once and must leave myInstant and the shared wake lock alone.
	 */
	private boolean okToSetMyInstant = true;
	
	public int nScreenIndex = 0;  //0 at game, 1 offline, 2 enter event code.		
	
	/**
	 * Table built by loadOffline on a background thread and shared statically with the offline
	 * screens.
	 */
	public static RLTableView staticTable;
	
	/**
	 * Placeholder row for an empty favorites list; initNoList builds it once thumbsHeight is
	 * known.
	 */
	public static LinearLayout NoList = null;
	
	private boolean thisIsFreeEvent = false; //A free event only asks for an email, not a PIN.
	
	/**
	 * First byte read back from the PIN server; it stays 0 on timeout or on any exception, and the
	 * result dialog treats 0 as a denial.
	 */
	private int serverRespone = 0;
	
	/**
	 * Set by gotoLiveEvent and cleared on every resume.
	 */
	public boolean bGoLive = false;
	
	/**
	 * Set from outside this class; onActivityResult acts on 5723 (free event, email only) or 3275
	 * (PIN event) by opening the code panel, then resets it to 0 so it acts once.
	 */
	public int myResultCode;
	
	/**
	 * When set, the next openMyHighlights waits 800 ms instead of 500 ms and then clears it.
	 */
	public boolean fakeDelay = false;
	
	/**
	 * Routes a back press by nScreenIndex: 0 leaves the app, 1 and 2 return to the at-game panel,
	 * and any other value does nothing.
	 */
	@Override
	public void backFunction(){
		switch(nScreenIndex){
		case 0: //exit.		
			// Cleared before finishing so that onPause treats this pause as a deliberate exit
			// rather than an outside interruption.
			unknownStop = false;
			onExitApplication();			
			finish();	
		break;
		case 1:  //From the offline page back to the at game page.
			{				
				// The offline panel slides out while setScreen_AtGame switches the index and the
				// visibility at once; the glass blocks touches only while the animation runs.
				Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.animation_out_to_bottom);
				slideOut.setAnimationListener(new Animation.AnimationListener() {		 
					@Override
					public void onAnimationStart(Animation animation) {
						glass.setVisibility(View.VISIBLE);
					}		 
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						glass.setVisibility(View.INVISIBLE);					
					}
				});
				scrOffline.startAnimation(slideOut);		
				setScreen_AtGame();
			}
		break;
		case 2:  //From the enter code page back to the at game page.
			goCheckCodeToAtGame();
		break;
		}		
	}
	
	/**
	 * Hides the keyboard first so it does not stay over the at-game panel, then slides the code
	 * panel out in the same way backFunction slides out the offline panel.
	 */
	private void goCheckCodeToAtGame(){
		hideSoftKeypad();
		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.animation_out_to_bottom);
		slideOut.setAnimationListener(new Animation.AnimationListener() {		 
			@Override
			public void onAnimationStart(Animation animation) {
				glass.setVisibility(View.VISIBLE);
			}		 
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				glass.setVisibility(View.INVISIBLE);					
			}
		});
		scrCheckCode.startAnimation(slideOut);		
		setScreen_AtGame();
	}
	
	/**
	 * Runs when an existing instance is reused for a new intent, and plays the slide-down
	 * transition.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MyUtility.screenTransition(this, RLConst.ST_SLIDE_DOWN_2);
	}
	
	@Override
	protected void onFinFromChild(){
	}
	
	/**
	 * myResultCode is checked first: when it asks for the code panel, p1 fills the fields, p2
	 * hides the other panels and the fallback is skipped. Otherwise a result that arrives while
	 * the code panel is up returns to the at-game panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean bGotoEnterCode = false;
		
		// Only records the request; onResume opens the PIN screen after this result is delivered.
		if(resultCode == 123456){
			gotoMulticastPIN = true;
		}
		
		if(myResultCode == 5723 || myResultCode == 3275){
			
			// setScreen_CheckCode_p1 reads this flag to choose the email-only or the PIN layout,
			// so it must be set before that call.
			thisIsFreeEvent = myResultCode == 5723;
			setScreen_CheckCode_p1();
			setScreen_CheckCode_p2();
			bGotoEnterCode = true;
			myResultCode = 0;
		}		
		
		if(!bGotoEnterCode){
			if(nScreenIndex == 2){
				setScreen_AtGame();
			}
		}		
	}	
	
	/**
	 * When unknownStop is still set, the pause did not come from one of this class's own
	 * navigations, because those clear the flag first. In that case the sample-list and
	 * search-filter activities are closed, and myInstant is dropped unless the offline or code
	 * panel is showing.
	 */
	@Override
	public void onPause(){	
		hideSoftKeypad();
		if(unknownStop){
			if(RLSampleEventListActivity.myInstant != null){
				RLSampleEventListActivity.myInstant.finish();			
			}
			if(RLSearchFilterActivity.myInstant != null){
				RLSearchFilterActivity.myInstant.finish();			
			}			
		}		
		// Clears any pending auto-open so it cannot fire on some later resume.
		autoMyLocker = -1;
		super.onPause();
		if(unknownStop){
			if(nScreenIndex != 1 && nScreenIndex != 2){
				unsetMyInstant();	
			}
		}
	}	
	
	/**
	 * Both overrides do nothing in a duplicate instance, so only the instance that passed the
	 * onCreate check ever owns myInstant.
	 */
	@Override
	protected void unsetMyInstant(){
		if(okToSetMyInstant){
			myInstant = null;
		}
	}
	
	@Override
	protected void setMyInstant(){
		if(okToSetMyInstant){
			myInstant = this;
		}
	}
	
	/**
	 * Stops the clock thread. releaseWakeLock sleeps one second on the calling thread before it
	 * releases the lock.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		TimerThreadStop = true;
		// A second launch that finished in onCreate leaves the running instance's wake lock alone.
		if(okToSetMyInstant) releaseWakeLock();
	}
	
	/**
	 * Reapplies state on each return: it picks the saved start panel, handles pending auto-open
	 * and PIN requests, resets the transition type and button backgrounds, and clears the
	 * spectator without destroying it.
	 */
	@Override
	public void onResume(){	
        super.onResume();
		// The saved value 1 shows the offline panel and 2 the code panel; 0 or any other value
		// leaves the current panel as it is.
		SharedPreferences getPrefs = getSharedPreferences("config.sav", MODE_PRIVATE);
		int splashScreen = getPrefs.getInt("SplashScreen", 0);  //0 at game, 1 offline, 2 enter event code.
		switch(splashScreen){
		case 1:
			setScreen_Offline();
		break;
		case 2:
			// Only the first half of the code-panel setup runs here, so the other panels keep
			// their current visibility.
			setScreen_CheckCode_p1();
		break;
		}		
                
		if (autoMyLocker >= 0){
			autoOpenMyLocker();
		}
			
		bGoLive = false;
			
		offType = RLConst.ST_NOTHING;

		// Puts back the normal backgrounds, because the touch handlers leave buttons in their
		// clicked state when they navigate away.
		initBtnBg();
			
		clearSpectator();
		
		// noHideGlass is set before the delay. The 700 ms sleep runs on its own thread so that
		// onResume returns first.
		if(gotoMulticastPIN){
			gotoMulticastPIN = false;
			noHideGlass = true;
			Thread gotoMulPIN = new Thread(new Runnable(){
				@Override
                public void run() {
					try{
						Thread.sleep(700);
					}catch(InterruptedException e){}					
					unknownStop = false;
					offType = RLConst.ST_SLIDE_UP_2;					
					Intent myIntent = new Intent(ReplayLockerControllerActivity.this, MulticastPINActivity.class);					
					startActivityForResult(myIntent, 0);	
                }
            });
			gotoMulPIN.start();
		}
		
		// Acts once and then clears the request.
		if(bAutoGoToMyHighlights){
			openMyHighlights();
			bAutoGoToMyHighlights = false;
		}
	}
	
	/**
	 * Opens the highlights list; the _forceUI variant below posts the same call to the UI thread
	 * for callers on other threads.
	 */
	public void autoOpenMyLocker(){
		openMyHighlights();
	}
	
	public void autoOpenMyLocker_forceUI(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				autoOpenMyLocker();
			}
		});
	}	
	
	/**
	 * The duplicate-launch flag is computed before super.onCreate and before any view work.
	 * Display metrics are stored in RLConst before initNoList runs, because it reads thumbsHeight,
	 * appWidth and screenDensity, and before any later call to the code panel layout. scrOffline
	 * is looked up before setScreen_AtGame uses it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		FCWAPIClient.isForceSample = false;
		
		//If this activity was brought to front by a second launch, do not set myInstant again so it is not cleared by onPause.
		okToSetMyInstant = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0;
        
        super.onCreate(savedInstanceState);
		
        // A brought-to-front launch finishes without building any views; onDestroy then skips the
        // wake lock release.
        if(!okToSetMyInstant){
        	finish();
        	return;
        }
        
		FCWAPIClient.loadUserHeader(this);
        
		setContentView(R.layout.replay_locker_main);
		
		mustDie = false;
        
        FCWAPIClient.getUUIDStr(this);		
		RLConst.LoadLoginInfo(this);
		
		Runtime rt = Runtime.getRuntime();
		// Heap limit stored in RLConst for use by other code.
		RLConst.maxMemory = rt.maxMemory();
		
		blankThumb = BitmapFactory.decodeResource(myInstant.getResources(), R.drawable.blank_thumbnail);
						
		loadingImage = (ProgressBar)findViewById(R.id.loading);
		
		glass = (ImageView)findViewById(R.id.protectglass);
		// Returning true consumes every touch, so the views under the glass get none while it is
		// visible.
		glass.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}			
		});
		
		// Hands the same overlay to the base class.
		base_glass = glass;
		
		scrAtGame = (FrameLayout)findViewById(R.id.slash_AtGame);
		scrCheckCode = (FrameLayout)findViewById(R.id.slash_CheckCode);
		
		onCreatePinView();
	
		SharedPreferences helpDialog = getSharedPreferences("config.sav", MODE_PRIVATE);
		bShowHelpDialog = helpDialog.getBoolean("ShowHelpDialog", true);
		bShowHelpOfflineDialog = helpDialog.getBoolean("ShowOffHelpDialog", true);
		bShowHelpSampleDialog = helpDialog.getBoolean("ShowSampleHelpDialog", true);
				
		btnOfflineMode = (Button)findViewById(R.id.offlineMode);		
		
		// The touch listener swaps between the normal and highlighted backgrounds; myAction leaves
		// the clicked background and red text in place until initBtnBg resets them on the next
		// resume.
		btnOfflineMode.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.standard_button_long, R.drawable.standard_button_long_highlighted){
			@Override
	        protected void myAction(View view, MotionEvent event) {
				openMyHighlights();
				view.setBackgroundResource(R.drawable.standard_button_long_clicked);
				((Button)view).setTextColor(Color.RED);
			}
			
			@Override
	        protected void setHighlighted(View v) {
				super.setHighlighted(v);
				((Button)v).setTextColor(Color.WHITE);
	        }
		
	        @Override
	        protected void setNormal(View v) {
	        	super.setNormal(v);
	        	((Button)v).setTextColor(Color.RED);
	        }
		});
		
		btnWebOnlineMode =(Button)findViewById(R.id.webOnlineMode);
		
		btnWebOnlineMode.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.standard_button_long, R.drawable.standard_button_long_highlighted){
			@Override
	        protected void myAction(View view, MotionEvent event) {
				// Clears unknownStop and chooses the slide-up transition before leaving. An
				// existing MyLockerActivity is reordered to front and told which animation to
				// play, instead of a second one being created.
				unknownStop = false;
				offType = RLConst.ST_SLIDE_UP_2;					
				Intent intent = new Intent(ReplayLockerControllerActivity.this, MyLockerActivity.class);
	    		if(MyLockerActivity.myInstant != null){
	    			MyLockerActivity.myInstant.bNewIntentAnimation = RLConst.ST_SLIDE_UP_2;
	    			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    		}
				startActivity(intent);
				view.setBackgroundResource(R.drawable.standard_button_long_clicked);
				((Button)view).setTextColor(Color.RED);
			}
			
			@Override
	        protected void setHighlighted(View v) {
				super.setHighlighted(v);
				((Button)v).setTextColor(Color.WHITE);
	        }
		
	        @Override
	        protected void setNormal(View v) {
	        	super.setNormal(v);
	        	((Button)v).setTextColor(Color.RED);
	        }
		});
		
		//Info button opens the about screen.
		Button btnInfo =(Button)findViewById(R.id.Info);
		
		btnInfo.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.info_icon_btn, R.drawable.info_icon_btn_highlighted){
			@Override
	        protected void myAction(View view, MotionEvent event) {
				
				unknownStop = false;
				
				glass.setVisibility(View.VISIBLE);
				
				// On API 11 and later the about view is shown through CardFlipActivity. fromView
				// and toView are static hand-offs and must be set before the intent starts. The
				// extra thread only posts back to the UI thread, so the flip begins after the
				// current touch event has been handled.
				if(Build.VERSION.SDK_INT >= 11){
					CardFlipActivity.nType = 5;
					Thread t = new Thread(new Runnable(){
						@Override
						public void run(){						
							runOnUiThread(new Runnable(){
								@Override
								public void run(){								
									CardFlipActivity.fromView = getFakeImage(ReplayLockerControllerActivity.this, R.id.bigboss);
									CardFlipActivity.toView = View.inflate(ReplayLockerControllerActivity.this, R.layout.about_view, null);
									offType = RLConst.ST_NOTHING;
									Intent intent = new Intent(ReplayLockerControllerActivity.this, CardFlipActivity.class);
									CardFlipActivity.bRev = false;
									startActivityForResult(intent, 0);
								}
							});						
						}
					});
					t.start();					
				}else{
					offType = RLConst.ST_FLIP;	
					Intent intent = new Intent(view.getContext(), AboutReplayLockerActivity.class);
					startActivityForResult(intent, 0); 
				}
			}
		});			
		
		RLConst.isTablet = isTablet(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);		
				
		// Width always takes the longer side and height the shorter, so the values describe
		// landscape whatever the current orientation.
		RLConst.deviceScreenWidth = Math.max(dm.widthPixels, dm.heightPixels);
		RLConst.deviceScreenHeight = Math.min(dm.widthPixels, dm.heightPixels);
		RLConst.screenDensity = dm.density;
		
		// Tablet example: a width of 1024 gives thumbsWidth 1024 × 247 / 1000 = 252 and
		// thumbsHeight 252 / 480 × 320 = 168, a 3:2 thumbnail; the _tabletOff sizes are 90% of
		// these, 226 × 151.
		if(RLConst.isTablet){
			RLConst.thumbsWidth = RLConst.deviceScreenWidth * 247 / 1000;
			RLConst.thumbsHeight = (int)((float)RLConst.thumbsWidth / 480.0f * 320.0f);
			RLConst.thumbsWidth_tabletOff = RLConst.thumbsWidth * 90 / 100;
			RLConst.thumbsHeight_tabletOff = RLConst.thumbsHeight * 90 / 100;
		}else{
			// Phone example: a height of 1080 gives thumbsHeight 1080 × 45 / 100 = 486 and
			// thumbsWidth 486 / 320 × 480 = 729.
			RLConst.thumbsHeight = RLConst.deviceScreenHeight * 45 / 100;
			RLConst.thumbsWidth = (int)((float)RLConst.thumbsHeight / 320.0f * 480.0f);
		}
		
		// 50 dp in pixels, for example 150 at density 3.
		RLConst.DELETE_ICON_AREA = (int)(50.0f * RLConst.screenDensity);
		
		ImageView bg = (ImageView)findViewById(R.id.bg_image);
		ImageView bg2 = (ImageView)findViewById(R.id.bg_image2);		
		
		ImageView ssLogo = (ImageView)findViewById(R.id.startscreen_logo);
				
		if(RLConst.isTablet){
			bg.setBackgroundResource(R.drawable.bg_default);
			bg2.setBackgroundResource(R.drawable.bg_default);
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and inSampleSize
			// 2 decodes at half width and half height, a quarter of the pixels.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inSampleSize = 2;
			logoBmpThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_locker_off_air, opt);		
		
			// The same options object is reused, so the config stays RGB_565 and only the sample
			// size returns to full scale.
			opt.inSampleSize = 1;
			Bitmap tmpB = BitmapFactory.decodeResource(getResources(), R.drawable.rl_startscreen_logo, opt);		
			ssLogo.setImageBitmap(tmpB);
		}else{
			bg.setBackgroundResource(R.drawable.bg_default);
			bg2.setBackgroundResource(R.drawable.bg_default);
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// Heaps under 20,000,000 bytes decode the logo at a quarter of its width and height,
			// one sixteenth of the pixels; larger heaps use half.
			if(Runtime.getRuntime().maxMemory() < 20000000){
				opt.inSampleSize = 4;
			}else{
				opt.inSampleSize = 2;
			}
			
			logoBmpThumb = BitmapFactory.decodeResource(getResources(), R.drawable.replay_locker_off_air, opt);
		
			opt.inSampleSize = 1;
			Bitmap tmpB = BitmapFactory.decodeResource(getResources(), R.drawable.rl_startscreen_logo, opt);		
			ssLogo.setImageBitmap(tmpB);	
		}
		
		// The app area keeps the 480 × 320 shape, 3:2. Wider screens are fitted by height and
		// narrower ones by width, which leaves empty bands on the other axis.
		float standardRatio = 1.5f;
		
		float screenRatio = (float)RLConst.deviceScreenWidth / RLConst.deviceScreenHeight;
		
		boolean bTooLong = false;
		float zoomRatio;
		// Example 1920 × 1080: the ratio 1.78 is above 1.5, so zoomRatio = 320 / 1080 ≈ 0.296,
		// appWidth ≈ 480 / 0.296 ≈ 1620 and appHeight = 1080. Example 1024 × 768: ratio 1.33,
		// zoomRatio = 480 / 1024 ≈ 0.469, appWidth = 1024 and appHeight = 320 / 0.469 ≈ 682.
		if(screenRatio > standardRatio){
			zoomRatio = 320.0f / RLConst.deviceScreenHeight;
			bTooLong = true;
		}else{
			zoomRatio = 480.0f / RLConst.deviceScreenWidth;
		}
		
		boss = (FrameLayout)findViewById(R.id.boss);		
		
		if(bTooLong){
			RLConst.appWidth = (int)(480.0f / zoomRatio);
            RLConst.appHeight = RLConst.deviceScreenHeight;
		}else{
			RLConst.appWidth = RLConst.deviceScreenWidth;
            RLConst.appHeight = (int)(320.0f / zoomRatio);
		}
		
		FrameLayout.LayoutParams paramsb = new FrameLayout.LayoutParams(RLConst.appWidth, RLConst.appHeight);
		paramsb.gravity = Gravity.CENTER;		
		boss.setLayoutParams(paramsb);
		
		// Touches on the app area go to the gesture detector and are always reported as handled.
		boss.setOnTouchListener(new MyOnTouchListener());
		
		// Creates the data folder and its EVENTS subfolder when they are absent; loadOffline later
		// reads EVENTS under RLConst.dataPath.
		String directory = MyUtility.getAppFileDirectory(this).getAbsolutePath() + "/Replay_Locker_Data/";
		
		File f = new File(directory);
		
		if(!f.exists()){
			f.mkdirs();
		}
		
		String eventDir = directory + "/" + "EVENTS" + "/";
		File f1 = new File(eventDir);
		if(!f1.exists()){
			f1.mkdirs();
		}
		
		RLConst.dataPath = directory;
		
		if(RLConst.LOG_UDP_DATA){
			MyLog udpLog = new MyLog(RLConst.dataPath + "/" + "UdpDiagnosticLog.txt");
			udpLog.immediateWrite("Start Replay Locker");
		}
		
		initNoList();
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	    // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns the screen on when
	    // the lock is acquired, and ON_AFTER_RELEASE resets the user-activity timer on release so
	    // the screen stays on a little longer. The lock is only created here; aquireWakeLock is
	    // what holds it.
	    myWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "my_wake_lock");
				
	    // When the "startstat.rl" marker exists in internal storage, a short grow animation plays
	    // and the marker is deleted so this happens once. Without the marker the panels slide in
	    // and the airplane-mode check runs.
	    File f2 = new File(getFilesDir().getPath() + "/" + "startstat.rl");
	    if(f2.exists()){
	    	Animation growAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_middle);
	    	growAnimation.setDuration(400);
	    	boss.startAnimation(growAnimation);	    	
	    	f2.delete();
	    }else{
	    	Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.animation_in_from_bottom);
			// The glass blocks touches for the 1,100 ms slide-in and is hidden when it ends.
			slideIn.setDuration(1100);
			slideIn.setAnimationListener(new Animation.AnimationListener() {		 
				@Override
				public void onAnimationStart(Animation animation) {
					glass.setVisibility(View.VISIBLE);
				}		 
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					glass.setVisibility(View.INVISIBLE);					
				}
			});
			scrAtGame.startAnimation(slideIn);
			
			slideIn = AnimationUtils.loadAnimation(this, R.anim.animation_in_from_top);
			slideIn.setDuration(1100);
			ssLogo.startAnimation(slideIn);
			
			noHideGlass = true;
			
			// Warns only when airplane mode is on and Wi-Fi is off. Settings opens the system
			// settings in a new task; OK just closes the dialog.
			int airplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);	 
			boolean isEnabled = airplaneModeOn != 0;
			
			WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
			
			if(isEnabled && !wifiManager.isWifiEnabled()){
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
				dlgAlert.setMessage("Turn Off Airplane Mode or\nUse Wi-Fi to Access Data");
				dlgAlert.setTitle("ReplayLocker");
				dlgAlert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent settings = new Intent(Settings.ACTION_SETTINGS);
						settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(settings);
					}
				});	
				dlgAlert.setNegativeButton("OK",null);			
				dlgAlert.setCancelable(false);		
				dlgAlert.create().show();
			}
		}
	    
		scrOffline = (FrameLayout)findViewById(R.id.slash_Offline);

		// Must be false before the thread starts. Each pass formats the current time using the
		// user's 12- or 24-hour setting and posts it as MSG_DISPLAY_TIMER to whichever list
		// screens currently exist.
		TimerThreadStop = false;
		Thread tUI = new Thread(new Runnable(){
			@Override
            public void run() {
	            while (TimerThreadStop == false){
		            DateFormat mTimeFormat = android.text.format.DateFormat.getTimeFormat(ReplayLockerControllerActivity.this);		                
		            stimer = mTimeFormat.format(new Date());
		            // Each target gets its own Message, because a Message object cannot be queued
		            // twice.
		            if(MovieListActivity.myInstant != null){
		            	Message m = new Message();
		    			m.what = RLConst.MSG_DISPLAY_TIMER;
		    			m.obj = stimer;
		    			MovieListActivity.myInstant.myUpdateUIListHandler.sendMessage(m);	    			
		            }		            
		            if(OfflineSpectatorActivity.myInstant != null){
		            	Message m = new Message();
		    			m.what = RLConst.MSG_DISPLAY_TIMER;
		    			m.obj = stimer;
		    			OfflineSpectatorActivity.myInstant.myUpdateUIListHandler.sendMessage(m);	
		            }
		            try{
		            	Thread.sleep(30000);
		            }catch(InterruptedException e){}
	            }
            }
        });
		tUI.start();
        
        mGestureDetector = new GestureDetector(this, new MySimpleOnGestureLintener());
        
        // Always starts on the at-game panel; onResume may then switch to the saved start panel.
        setScreen_AtGame();
    }
    
	/**
	 * Puts the normal backgrounds back on the three long buttons and the info button.
	 */
	public void initBtnBg(){
		btnWebOnlineMode.setBackgroundResource(R.drawable.standard_button_long);
        btnOfflineMode.setBackgroundResource(R.drawable.standard_button_long);
        Button btnFileMode = (Button)findViewById(R.id.LiveGameMode);
        btnFileMode.setBackgroundResource(R.drawable.standard_button_long);
        Button btnInfo =(Button)findViewById(R.id.Info);
        btnInfo.setBackgroundResource(R.drawable.info_icon_btn);
	}
	
	/**
	 * Builds the empty-favorites row with the height of one thumbnail row. It needs thumbsHeight,
	 * appWidth and screenDensity, so onCreate calls it after computing them.
	 */
	private void initNoList(){
		
		NoList = new LinearLayout(this);
		
		TextView tv = new TextView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, RLConst.thumbsHeight);
		NoList.setLayoutParams(layoutParams);
		NoList.setPadding(0, 1, 0, 1);		
		NoList.setBackgroundColor(Color.GRAY);
		NoList.addView(tv);
		
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		tv.setLayoutParams(layoutParams1);
		
		tv.setText("No Favorites To Show");
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setPadding((int)(20.0f * RLConst.screenDensity), 0, 0, 0);
								
		// The integer math runs before the float division: an appWidth of 1620 gives 1620 × 13 /
		// 100 = 210, then 210 / 3.5 = 60, and at density 3 this is 20, given to setTextSize as sp.
		tv.setTextSize(RLConst.appWidth * 13 / 100 / 3.5f / RLConst.screenDensity);
	}	
	
	/**
	 * Acquires only when the lock is not already held, so repeated calls do not stack references;
	 * failures are printed and ignored.
	 */
	public static void aquireWakeLock(){		
		if (myWakeLock != null && !myWakeLock.isHeld())
		{
			try{
				myWakeLock.acquire();
			}catch(Exception e){
				e.printStackTrace();
			}					
		}
	}
	
	/**
	 * Blocks the calling thread for one second, then releases; it does nothing if the lock was
	 * never created or is not held.
	 */
	public static void releaseWakeLock(){
		try{
			Thread.sleep(1000);  //Short delay before the wake lock is released.
		}catch(InterruptedException e){}
				
		if (myWakeLock != null && myWakeLock.isHeld())
		{
			try{
				myWakeLock.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True for the large and xlarge screen size classes.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Reuses an existing controller, clearing it before restarting, or creates one if none exists,
	 * then calls RLMemoryManager.init2.
	 */
	public void startSpectator(){
		if(spectator == null){
			spectator = new SpectatorController(this);
		}
		spectator.clear();
		spectator.start();
		RLMemoryManager.init2();
	}
	
	/**
	 * Destroys and drops the controller so that the next startSpectator creates a fresh one.
	 */
	public void stopSpectator(){
		if(spectator != null){
			spectator.destroy();				
			spectator = null;
		}
	}
	
	/**
	 * Clears the controller but keeps it for reuse.
	 */
	private void clearSpectator(){
		if(spectator != null){
			spectator.clear();
		}
	}
	
	/**
	 * Each panel setter changes nScreenIndex together with visibility, so backFunction and
	 * onActivityResult route by the panel that is actually shown.
	 */
	private void setScreen_AtGame(){
		nScreenIndex = 0;
		scrAtGame.setVisibility(View.VISIBLE);
		scrOffline.setVisibility(View.INVISIBLE);	
		scrCheckCode.setVisibility(View.INVISIBLE);
	}
	
	private void setScreen_Offline(){
		nScreenIndex = 1;
		noHideGlass = true;
		scrOffline.setVisibility(View.VISIBLE);
		scrAtGame.setVisibility(View.INVISIBLE);
		scrCheckCode.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Toggles the soft keyboard with SHOW_FORCED, so it stays up until it is hidden explicitly.
	 */
	private void showSoftKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Uses the PIN field's window token, which belongs to the same activity window as the email
	 * field.
	 */
	private void hideSoftKeypad(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		
		imm.hideSoftInputFromWindow(PinPasswordTF.getWindowToken(), 0);
	}
	
	/**
	 * Free events hide the PIN field and fill it with "000-000", a seven-character value that
	 * passes checkSetEnterEnable, so only the email decides. Paid events show an empty, focused
	 * PIN field. Positions are dp values multiplied by screenDensity, so 405 dp at density 2
	 * becomes 810 px.
	 */
	private void setScreen_CheckCode_p1() {
		nScreenIndex = 2;
		scrCheckCode.setVisibility(View.VISIBLE);
		
		if(thisIsFreeEvent){		
			if(RLConst.isTablet){
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(110.0f * RLConst.screenDensity), (int)(55.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(150.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(627.0f * RLConst.screenDensity);
				btnEnterCode.setLayoutParams(fl);
				
				fl = new FrameLayout.LayoutParams((int)(390.0f * RLConst.screenDensity), (int)(40.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(100.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(215.0f * RLConst.screenDensity);
				EmailTF.setLayoutParams(fl);
				
				fl =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				fl.topMargin = (int)(50.0f * RLConst.screenDensity);
				fl.topMargin = (int)(50.0f * RLConst.screenDensity);
				titleLabel.setLayoutParams(fl);
			}else{
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(90.0f * RLConst.screenDensity), (int)(45.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(105.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(405.0f * RLConst.screenDensity);
				btnEnterCode.setLayoutParams(fl);
				
				fl = new FrameLayout.LayoutParams((int)(250.0f * RLConst.screenDensity), (int)(30.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(70.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(150.0f * RLConst.screenDensity);
				EmailTF.setLayoutParams(fl);
			}
			
			emailLabel1.setVisibility(View.INVISIBLE);
			emailLabel2.setVisibility(View.VISIBLE);
			btnWhy.setVisibility(View.VISIBLE);
			
			titleLabel.setText("This is a free event. Please enter your Email.");
			btnEnterCode.setEnabled(true);
			PinPasswordTF.setText("000-000");
			PinPasswordTF.setVisibility(View.INVISIBLE);
			EmailTF.setEnabled(true);
			EmailTF.setText("");
			EmailTF.requestFocus();
		}else{
			if(RLConst.isTablet){
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(100.0f * RLConst.screenDensity), (int)(55.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(85.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(250.0f * RLConst.screenDensity);
				btnEnterCode.setLayoutParams(fl);
				
				fl = new FrameLayout.LayoutParams((int)(390.0f * RLConst.screenDensity), (int)(40.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(150.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(30.0f * RLConst.screenDensity);
				EmailTF.setLayoutParams(fl);
				
				fl =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				fl.topMargin = (int)(40.0f * RLConst.screenDensity);				
				titleLabel.setLayoutParams(fl);
			}else{
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(80.0f * RLConst.screenDensity), (int)(45.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(40.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(210.0f * RLConst.screenDensity);
				btnEnterCode.setLayoutParams(fl);
				
				fl = new FrameLayout.LayoutParams((int)(280.0f * RLConst.screenDensity), (int)(30.0f * RLConst.screenDensity));
				fl.gravity = Gravity.LEFT | Gravity.TOP;
				fl.topMargin = (int)(95.0f * RLConst.screenDensity);
				fl.leftMargin = (int)(20.0f * RLConst.screenDensity);
				EmailTF.setLayoutParams(fl);
			}
			
			emailLabel1.setVisibility(View.VISIBLE);
			emailLabel2.setVisibility(View.INVISIBLE);	
			btnWhy.setVisibility(View.INVISIBLE);		
			
			titleLabel.setText("You must get a scratch ticket and enter a valid PIN");
			btnEnterCode.setEnabled(true);
			PinPasswordTF.setVisibility(View.VISIBLE);
			PinPasswordTF.setEnabled(true);
			PinPasswordTF.setText("");
			PinPasswordTF.requestFocus();
			EmailTF.setEnabled(true);
			EmailTF.setText("");
		}		
		
		// Called after focus is set, so the keyboard goes to the focused field.
		showSoftKeypad();
	}	
	
	/**
	 * Hides the other two panels; onActivityResult calls it right after p1.
	 */
	private void setScreen_CheckCode_p2() {
		scrAtGame.setVisibility(View.INVISIBLE);
		scrOffline.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The index switches to 1 only when the slide-in ends, and the glass blocks touches until
	 * then.
	 */
	public void onAtGame_No(View v){		
		
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.animation_in_from_bottom);
		slideIn.setAnimationListener(new Animation.AnimationListener() {		 
			@Override
			public void onAnimationStart(Animation animation) {
				glass.setVisibility(View.VISIBLE);
			}		 
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				glass.setVisibility(View.INVISIBLE);
				setScreen_Offline();
			}
		});
		scrOffline.startAnimation(slideIn);		
	}
	
	public void onAtGame_Yes(View v){
		gotoLiveEvent();
	}	
	
	public void onBack(View v){
		backFunction();
	}
	
	/**
	 * Feeds every touch on the app area to the gesture detector and claims it, so the rest of the
	 * touch stream keeps reaching the detector.
	 */
	private class MyOnTouchListener implements View.OnTouchListener{
		@Override
        public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return true;
		}		
	}	
	
	/**
	 * Reports a fling as handled when it moves more than 120 px along the axis of its larger
	 * velocity; every direction branch is empty, so nothing else happens.
	 */
	private class MySimpleOnGestureLintener extends GestureDetector.SimpleOnGestureListener{
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean consumed = true;
 
            if (e1 != null && e2 != null) {
                final int x = (int) (e2.getX() - e1.getX());
                final int y = (int) (e2.getY() - e1.getY());
 
                if (x < -120  && (Math.abs(velocityX) > Math.abs(velocityY))) {
                } else if (x > 120 && (Math.abs(velocityX) > Math.abs(velocityY))) {                    
                } else if (y > 120 && (Math.abs(velocityX) < Math.abs(velocityY))) {
                } else if (y < -120 && (Math.abs(velocityX) < Math.abs(velocityY))) {                    
                } else {
                    consumed = false;
                }
            } else {
                consumed = false;
            }
            
            return consumed;
        }
	}
	
	/**
	 * Seven characters means three characters, the dash the watcher inserts and three more, for
	 * example "123-456"; the email just has to be non-empty.
	 */
	private void checkSetEnterEnable(){
		btnEnterCode.setEnabled((PinPasswordTF.length() == 7) && (EmailTF.length() > 0));
	}
	
	private void onCreatePinView() {
		titleLabel = (TextView)findViewById(R.id.enterCodeType);
		emailLabel1 = (TextView)findViewById(R.id.txtEmail1);
		emailLabel2 = (TextView)findViewById(R.id.txtEmail2);
		btnWhy = (Button)findViewById(R.id.why);
		
		PinPasswordTF = (EditText)findViewById(R.id.code);
		
		// Reformats the PIN on each edit so a single dash always follows the third character.
		PinPasswordTF.addTextChangedListener(new TextWatcher() {
			
            String pretext = ""; 
            private boolean userDo = true;
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {            	
            	
            	//Every second call comes from our own setText below and is skipped.
            	boolean doChange = userDo;            	
            	userDo = !userDo;
            	
            	if(doChange){                
              	  // Strips the dashes and puts one back after the third character, moving start by
              	  // one to cover it. Example: pretext "123" and the user types "4" at start 3; s
              	  // is "1234", tmpS becomes "123-4", start becomes 4, delta is 5 − 3 = 2, and the
              	  // cursor goes to min(5, 5) = 5.
              	  String tmpS = s.toString().replace("-", "");                    
                  if(tmpS.length() > 3){
                	  String tmpS2 = tmpS;
                      tmpS = tmpS2.substring(0, 3) + "-" + tmpS2.substring(3, tmpS2.length());
                      start++;
                  }                
                  PinPasswordTF.setText(tmpS);                    
                  int curLength = tmpS.length();
                  int delta = curLength - pretext.length();
                  if(delta > 0){//character added
                      PinPasswordTF.setSelection(Math.min(start+1, curLength));
                  }else{
                	  if(curLength < 4){
                          PinPasswordTF.setSelection(Math.min(start, curLength));
                	  }else{
                		  PinPasswordTF.setSelection(Math.min(start-1, curLength));
                	  }                            
                  }
                  // pretext holds the formatted text, so the next delta compares two formatted
                  // strings.
                  pretext = tmpS;
                  checkSetEnterEnable();
              }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		EmailTF = (EditText)findViewById(R.id.email);
		
		// Email edits only rerun the enable check.
		EmailTF.addTextChangedListener(new TextWatcher() {
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {   
				checkSetEnterEnable();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
		
		btnEnterCode = (Button)findViewById(R.id.enterCode);
	}
	
	/**
	 * Returns true for up to five hours after an accepted entry. A zero or negative delta, such as
	 * after a clock change, or an expired one deletes the stored time, so later calls return false
	 * until a new entry succeeds.
	 */
	public boolean isCurrentlyActive() {
        SharedPreferences getActive = getSharedPreferences("savedata.sav", MODE_PRIVATE);	
        long dateOfLastGoodEventPinEntry = getActive.getLong(kNSDateOfLastGoodEventPinEntry, -1L);
		
		boolean retval = false;
		
        if(dateOfLastGoodEventPinEntry > -1){
            long delta = System.currentTimeMillis() - dateOfLastGoodEventPinEntry;
			
            // Example: an entry accepted 3 hours ago gives delta 10,800,000 ms, which is below
            // 18,000,000, so it is active; at 6 hours (21,600,000 ms) the entry is removed.
            if(delta > 0 && delta < HOURS_ACTIVE * 3600.0f * 1000.0f){            	
                retval = true;
            }else{            	
				getActive.edit().remove(kNSDateOfLastGoodEventPinEntry).commit();
            }
        }
        
        return retval;
    }
	
	public void onWhy(View v) {
		//Display alert message.
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setMessage("We will notify you when your team has a new game available online.");
		dlgAlert.setTitle("Why my email?");
		dlgAlert.setPositiveButton("OK",null);		
		dlgAlert.setCancelable(false);		
		dlgAlert.create().show();
	}
	
	public void onEnterClicked(View v) {		
		
		// Inputs are disabled before the network thread starts, so the request cannot be sent
		// twice or edited while it is being sent.
		btnEnterCode.setEnabled(false);
		PinPasswordTF.setEnabled(false);
		EmailTF.setEnabled(false);
    	
    	Thread sendData = new Thread(new Runnable() {
            @Override
            public void run() {
            	
            	try {
            		// The payload is the PIN without its dash, a colon, the email and a final NUL
            		// character, for example "123456:" followed by the email and "\0".
            		String attemptStr = PinPasswordTF.getText().toString().replace("-", "");
	                attemptStr += ":" + EmailTF.getText().toString();
	                attemptStr += "\0";
            		
	                serverRespone = 0;	         
	                  
	                // Connects to port 50125 on the host from RLConst.serverIPAddress; a failure
	                // to connect goes to the catch with serverRespone still 0.
	                Socket socket = new Socket(InetAddress.getByName(RLConst.serverIPAddress()), 50125);
	                OutputStreamWriter osw = new OutputStreamWriter(socket.getOutputStream());

	                // Each byte is written and flushed on its own with a 10 ms pause, so a 20-byte
	                // payload takes about 200 ms.
	                byte[] bytes = attemptStr.getBytes();
	                
                	for(int i=0; i<bytes.length; i++){        
                		osw.write(bytes[i]);
                		osw.flush();
                		Thread.sleep(10);
                	}
                	
                	// Polls available() up to 1000 times, 10 ms apart, for about ten seconds. The
                	// first byte read becomes serverRespone, and any IOException ends polling
                	// early.
                	int count = 0;
                    int availData = 0;
                    while( availData == 0 && ++count <= 1000 ) {
                        try {
                            availData = socket.getInputStream().available();
                            if (availData > 0){
                            	InputStream inputStream = socket.getInputStream();
                            	serverRespone = inputStream.read();
                            	inputStream.close();
                            }
                            if (availData == 0) {
                                Thread.sleep(10); // ms
                            }
                        }catch (IOException socketException){
							socketException.printStackTrace();
							break;
						}
                    }
                    osw.close();
		        	socket.close();
            		
                }catch(Exception e){
					e.printStackTrace();
				}
                
                // The dialog is built on the UI thread after the socket work, whatever its
                // outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                    	
                    	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ReplayLockerControllerActivity.this);
                    	
                    	// Any response above 0 counts as acceptance. OK returns to the at-game
                    	// panel and opens the live event.
                    	if(serverRespone > 0){
                    		String acceptMess = String.format("You can now receive live video\nfor %.0f hours", ReplayLockerControllerActivity.HOURS_ACTIVE);	                    	
	                    	dlgAlert.setMessage(acceptMess);
	                    	if(!thisIsFreeEvent){
	                    		dlgAlert.setTitle("PIN Accepeted");
	                    	}else{
	                    		dlgAlert.setTitle("Free Event");
	                    	}                    	
	                    	dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							setScreen_AtGame();
	    							gotoLiveEvent();
	    						}
	    					});	    					
                    		
                    		// Stores the acceptance time that starts the window checked by
                    		// isCurrentlyActive.
                    		SharedPreferences getActive = getSharedPreferences("savedata.sav", MODE_PRIVATE);
                    		SharedPreferences.Editor setActive = getActive.edit();
            				setActive.putLong(kNSDateOfLastGoodEventPinEntry, System.currentTimeMillis());
            				setActive.commit();	                    	
                    		
                    		PinPasswordTF.setText("");
                    	}else{
                    		dlgAlert.setMessage("This PIN has been used already or\nis invalid.");
                    		dlgAlert.setTitle("PIN Denied");
                    		dlgAlert.setPositiveButton("OK", null);
                    		// After a denial, waits up to 500 × 10 ms = 5 s, stopping early if the
                    		// user leaves the code panel, then re-enables and clears the fields
                    		// only if the code panel is still shown.
                    		Thread delayReenter = new Thread(new Runnable(){
        						@Override
        						public void run(){
        							int count = 0;
        							while(count < 500 && nScreenIndex == 2){
        								count++;
        								try{
        									Thread.sleep(10);
        								}catch(InterruptedException e){}
        							}
        							if(nScreenIndex == 2){
        								runOnUiThread(new Runnable(){
        									@Override
        									public void run(){
        										showSoftKeypad();
        										btnEnterCode.setEnabled(true);
        										PinPasswordTF.setEnabled(true);
        										PinPasswordTF.setText("");
        										PinPasswordTF.requestFocus();
        										EmailTF.setEnabled(true);
        									}
        								});
        							}
        						}
                    		});
                    		delayReenter.start();
                    	}                    	

                    	dlgAlert.setCancelable(false);		
                    	dlgAlert.create().show();
                    }
                });
            }
        });
		sendData.start();
    }
	
	public void onCancel(View v) {
		backFunction();
	}	
	
	/**
	 * Blocks touches, starts the spectator and only then begins the transition to the live list.
	 */
	private void gotoLiveEvent(){
		glass.setVisibility(View.VISIBLE);
		unknownStop = false;
		// Static flag read by SpectatorController, set before startSpectator runs.
		SpectatorController.StartFromMain = true;
		startSpectator();
		bGoLive = true;
		// On API 11 and later the movie list layout is handed to CardFlipActivity through static
		// fields set before the intent; older versions open MovieListActivity with OFFLINE_MODE
		// false.
		if(Build.VERSION.SDK_INT >= 11){
			CardFlipActivity.nType = 0;
			Thread t = new Thread(new Runnable(){
				@Override
				public void run(){						
					runOnUiThread(new Runnable(){
						@Override
						public void run(){								
							CardFlipActivity.fromView = getFakeImage(ReplayLockerControllerActivity.this, R.id.bigboss);
							CardFlipActivity.toView = View.inflate(ReplayLockerControllerActivity.this, R.layout.movie_list_view, null);
							offType = RLConst.ST_NOTHING;
							Intent intent = new Intent(ReplayLockerControllerActivity.this, CardFlipActivity.class);
							CardFlipActivity.bRev = false;
							startActivityForResult(intent, 0);
						}
					});						
				}
			});
			t.start();					
		}else{
			offType = RLConst.ST_FLIP;
			Intent intent = new Intent(this, MovieListActivity.class);
			Bundle bundleData = new Bundle();
			bundleData.putBoolean("OFFLINE_MODE", false);
			intent.putExtras(bundleData);
			startActivityForResult(intent, 0); 
		}
	}
	
	/**
	 * Scans the EVENTS folder into staticTable using purgeable, shareable RGB_565 decoding at full
	 * scale; it runs on the background thread from openMyHighlights.
	 */
	private void loadOffline(){
		String dir = RLConst.dataPath + "/" + "EVENTS" + "/";
				
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inSampleSize = 1;
        opt.inPreferredConfig = Bitmap.Config.RGB_565; //THIS reduces the size of the thumbnail.
        
        staticTable = OfflineSpectatorActivity.refreshFolders_test(dir, opt, this);
	}
	
	/**
	 * Shows the spinner and glass and builds the table off the UI thread. It then waits, hides
	 * both, and opens the offline list only when isDisplay is true.
	 */
	private void openMyHighlights(){		
		
		loadingImage.setVisibility(View.VISIBLE);
		glass.setVisibility(View.VISIBLE);
		
		Thread t = new Thread(new Runnable(){
			@Override
			public void run(){		
				loadOffline();
				
				// The wait is 500 ms, or 800 ms when fakeDelay is set; the flag is then cleared so
				// the longer wait applies once.
				int delay = 500;
				if(fakeDelay){
					delay = 800;
				}				
				try{										
					Thread.sleep(delay);
				}catch(InterruptedException e){}				
				
				fakeDelay = false;
				
				runOnUiThread(new Runnable(){
					@Override
					public void run(){						
						loadingImage.setVisibility(View.INVISIBLE);
						glass.setVisibility(View.INVISIBLE);
					}
				});				
							
				// Checked after loading, so nothing opens if isDisplay is false by the time the
				// table is ready.
				if(isDisplay){
					unknownStop = false;
					if(Build.VERSION.SDK_INT >= 11){
						CardFlipActivity.nType = 1;
						runOnUiThread(new Runnable(){
							@Override
							public void run(){								
								CardFlipActivity.fromView = getFakeImage(ReplayLockerControllerActivity.this, R.id.bigboss);
								CardFlipActivity.toView = View.inflate(ReplayLockerControllerActivity.this, R.layout.offline_list_view, null);
								offType = RLConst.ST_NOTHING;
								Intent intent = new Intent(ReplayLockerControllerActivity.this, CardFlipActivity.class);
								CardFlipActivity.bRev = false;
								startActivity(intent);
							}
						});						
					}else{
						offType = RLConst.ST_FLIP;
						Intent intent = new Intent(ReplayLockerControllerActivity.this, OfflineSpectatorActivity.class);
						startActivity(intent);
					}
				}				
			}
		});
		t.start();		
	}
}
