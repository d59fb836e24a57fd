/*
 * Shows a locker menu with three buttons that open purchased events, team search or sample events,
 * and blocks input while work runs. Purchases and search first check IsFullAccessUser(); if that
 * fails, the login form opens and loginAction records the request. doLoginOk then sets a flag that
 * the next onResume consumes once. A purchases tap first runs checkOutOfDate(); a second
 * gotoMyPurchase call, such as the one ActionWhenUpToDate makes, loads the locker list on a worker
 * thread and opens the event list. The glass overlay and progress bar act as a shared busy state
 * that setNoTouch and setCanTouch toggle.
 */
package kic.android.replaylocker;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import kic.android.rl.RLConst;

import utility.MyUtility;

import webservice.FCWAPIClient;
import webservice.RLEventListActivity;
import webservice.RLJSONArray;
import webservice.RLLoginFormActivity;
import webservice.RLSampleEventListActivity;
import webservice.RLTeamSearchActivity;

public class MyLockerActivity extends RLWebBaseActivity{

	/**
	 * Holds the current instance: setMyInstant fills it and unsetMyInstant clears it, much as this
	 * class checks other screens' myInstant before reordering them to the front.
	 */
	public static MyLockerActivity myInstant;
	private ImageView glass;
	public RLJSONArray lsMyLocker;
	private Button btnMyPurchases;
	/**
	 * While false, the next gotoMyPurchase only runs the version check and sets this to true; each
	 * purchases tap resets it to false.
	 */
	private boolean bCheckedVersion;
	/**
	 * Set by doLoginOk after a login begun from the purchases button, then run and cleared in
	 * onResume.
	 */
	private boolean bGoToMyPurchased;
	private boolean bGotoSearch;

	private ProgressBar loadingImage;
	
	/**
	 * Transition type passed to MyUtility.screenTransition whenever this activity receives a new
	 * intent.
	 */
	public int bNewIntentAnimation;
	
	/**
	 * Records which button opened the login form: 1 is search, 2 is purchases.
	 */
	public int loginAction;

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		MyUtility.screenTransition(this, bNewIntentAnimation);
	}
	
	@Override
	protected void onResultGotoMyLocker(){
		backFunction();
	}
	@Override
	protected void doLoginOk(){
		// Any other value sets neither flag, so a successful login then triggers no navigation.
		switch(loginAction){
		case 1:
			bGotoSearch = true;
			break;
		case 2:
			bGoToMyPurchased = true;
			break;
		}
	}
	
	@Override
	public void onResume(){
		
		FCWAPIClient.isForceSample = false;
		super.onResume();
		
        // Clears any overlay left by an earlier blocking action before deciding where to go next.
        setCanTouch();
        
        initBtnBg();
        
        // A login error that could not be shown while the screen was hidden is shown now.
        if (bDelayShowLoginError){
        	Simple_showLoginError();
        }
        
        // Each pending flag is cleared whether or not its navigation starts, so a pending action
        // runs at most once per login.
        if (bGoToMyPurchased){
        	gotoMyPurchase();
        }
        bGoToMyPurchased = false;
        if (bGotoSearch){
        	gotoSearch();
        }
        bGotoSearch = false;
        // When the controller screen exists and its autoMyLocker is 0, this screen returns
        // straight to it.
        if (ReplayLockerControllerActivity.myInstant != null && ReplayLockerControllerActivity.myInstant.autoMyLocker == 0){
        	onResultGotoMyLocker();
        }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The result stays RESULT_CANCELED unless a later call changes it.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_mylocker);

        loadingImage = (ProgressBar)findViewById(R.id.loading);
        glass = (ImageView)findViewById(R.id.protectglass);
        btnMyPurchases = (Button)findViewById(R.id.MyPurchases);
        
        FrameLayout boss = (FrameLayout)findViewById(R.id.boss);
        // Sizes the root frame to RLConst.appWidth by RLConst.appHeight and centers it in the
        // window.
        FrameLayout.LayoutParams paramsb = new FrameLayout.LayoutParams(RLConst.appWidth, RLConst.appHeight);
        paramsb.gravity = Gravity.CENTER;
        boss.setLayoutParams(paramsb);

        btnMyPurchases.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.standard_button_long,R.drawable.standard_button_long_highlighted){
			@Override
            protected void myAction(View view, MotionEvent event) {
        		// A visible glass makes backFunction do nothing, so a back press cannot leave the
        		// screen during this action.
        		glass.setVisibility(View.VISIBLE);

        		// Resets the flag so this tap starts with the version check, not the locker
        		// download.
        		bCheckedVersion = false;
				
        		// False means the user lacks full access; loginAction 2 lets doLoginOk resume the
        		// purchases request after login.
        		if(!gotoMyPurchase()){
        			loginAction = 2;
        			unknownStop = false;
    				offType = RLConst.ST_SLIDE_UP_2;
    				RLTeamSearchActivity.fromMainView = 1;
    				Intent intent = new Intent(MyLockerActivity.this, RLLoginFormActivity.class);
    				startActivityForResult(intent, 0);
        		}
				view.setBackgroundResource(R.drawable.standard_button_long);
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
        
        Button btnSearchSample = (Button)findViewById(R.id.searchSample);
        btnSearchSample.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.standard_button_long,R.drawable.standard_button_long_highlighted){
			@Override
            protected void myAction(View view, MotionEvent event) {
        		glass.setVisibility(View.VISIBLE);
				
				// False means the user lacks full access; loginAction 1 makes the next onResume
				// open search after login.
				if(!gotoSearch()){
					loginAction = 1;
					unknownStop = false;
    				offType = RLConst.ST_SLIDE_UP_2;
    				RLTeamSearchActivity.fromMainView = 1;
    				Intent intent = new Intent(MyLockerActivity.this, RLLoginFormActivity.class);
    				startActivityForResult(intent, 0);
				}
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
        
        Button btnWebSample = (Button)findViewById(R.id.webSample);
        btnWebSample.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.standard_button_long,R.drawable.standard_button_long_highlighted){
			@Override
            protected void myAction(View view, MotionEvent event) {
        		glass.setVisibility(View.VISIBLE);

    			unknownStop = false;
				offType = RLConst.ST_SLIDE_UP_2;
    			Intent intent = new Intent(MyLockerActivity.this, RLSampleEventListActivity.class);
    			// An existing sample list is brought forward instead of creating another one.
    			if(RLSampleEventListActivity.myInstant != null){
    				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			}
    			startActivityForResult(intent, 0);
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
        
        
        addAccountLayer();
        
        // Keeps the spinner and glass above the buttons, so that when they are visible they cover
        // the buttons.
        loadingImage.bringToFront();
        glass.bringToFront();
        
        rlUserAccount = (RelativeLayout) findViewById(R.id.user_account);
        tvAccount = (TextView) findViewById(R.id.userEmail);
        tvDevice = (TextView) findViewById(R.id.userDevice);
	}
	
	@Override
	protected void unsetMyInstant(){
		myInstant = null;
	}
	@Override
	protected void setMyInstant(){
		myInstant = this;
	}

	
	@Override
	protected void setNoTouch(){
		// An alpha of 64 gives a faint dark tint over the screen while it is busy.
		loadingImage.setVisibility(View.VISIBLE);
        glass.setVisibility(View.VISIBLE);
        glass.setBackgroundColor(Color.argb(64, 0, 0, 0));	
	}
	
	@Override
	protected void setCanTouch(){
		loadingImage.setVisibility(View.INVISIBLE);
        glass.setVisibility(View.INVISIBLE);
        glass.setBackgroundColor(Color.argb(0, 0, 0, 0));	
	}
	 @Override
	 public void backFunction(){
		// Ignored while the glass is shown, that is, while a tap or request is still in progress.
		if(!glass.isShown()){
			unknownStop = false;
			offType = RLConst.ST_SLIDE_DOWN_2;
			// Covers the screen with the base overlay during the slide-down transition to the
			// controller.
			base_glass.setVisibility(View.VISIBLE);
			Intent intent = new Intent(MyLockerActivity.this, ReplayLockerControllerActivity.class);
			if(ReplayLockerControllerActivity.myInstant != null){
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}
			startActivity(intent);
		}
	 }

	public void onBack(View v){
		backFunction();		
	}
	/**
	 * Returns all three buttons to the normal drawable, since two tap handlers leave the clicked
	 * drawable behind.
	 */
	public void initBtnBg(){
		btnMyPurchases.setBackgroundResource(R.drawable.standard_button_long);
		Button btnWebSample = (Button)findViewById(R.id.webSample);
        btnWebSample.setBackgroundResource(R.drawable.standard_button_long);
        Button btnSearchSample = (Button)findViewById(R.id.searchSample);
        btnSearchSample.setBackgroundResource(R.drawable.standard_button_long);

	}
    @Override
    public void onLogout(View v){
        // Blocks touches, then runs the logout request on a worker thread; each result code
        // unblocks the screen on the UI thread.
        setNoTouch();
        base_glass.setVisibility(View.VISIBLE);
        Thread logout = new Thread(new Runnable(){public void run(){

        	int logoutInfo = FCWAPIClient.logoutWithUser(RLConst.apiUserID);
        	// Codes 1 and 2 count as a completed logout: the stored user header is cleared and
        	// saved, then onResume runs again to refresh the screen.
        	if (logoutInfo == 1 || logoutInfo == 2){
        		FCWAPIClient.clearUserHeader();
        		FCWAPIClient.saveUserHeader(MyLockerActivity.this,true);
        		runOnUiThread(new Runnable(){public void run(){
                    onResume();
        			setCanTouch();
        			base_glass.setVisibility(View.INVISIBLE);
        			
				}});
        	}else{
        		// 3: request timed out
        		if (logoutInfo == 3){
					runOnUiThread(new Runnable(){public void run(){
						Toast.makeText(MyLockerActivity.this,"Request time out.",Toast.LENGTH_SHORT).show();
	        			setCanTouch();
	        			base_glass.setVisibility(View.INVISIBLE);
					}});
        		}else{
        			// 4: no internet connection
        			if (logoutInfo == 4){
        				runOnUiThread(new Runnable(){public void run(){
	        				Toast.makeText(MyLockerActivity.this,"No Interner connection.",Toast.LENGTH_SHORT).show();
		        			setCanTouch();
		        			base_glass.setVisibility(View.INVISIBLE);
		        			
						}});
        			}else{
        				// Any other code only removes the overlays, without a message.
        				runOnUiThread(new Runnable(){public void run(){
		        			setCanTouch();
		        			base_glass.setVisibility(View.INVISIBLE);
						}});
        			}
        		}
        	}
        }});
        logout.start();
    }


	/**
	 * Returns true after starting the search screen; returns false only when the user lacks full
	 * access, and the caller then opens the login form.
	 */
	private boolean gotoSearch(){//Set if main activity can't move to other view;

		boolean success = true;
		if(IsFullAccessUser()){
			unknownStop = false;
			RLTeamSearchActivity.fromMainView = 1;
			Intent intent = new Intent(MyLockerActivity.this, RLTeamSearchActivity.class);
			// An existing search screen is reordered to the front instead of created. It gets
			// NewIntentAnim ST_SLIDE_UP_2 and offType ST_NOTHING, while a new instance uses offType
			// ST_SLIDE_UP_2.
			if(RLTeamSearchActivity.myInstant != null){
				Bundle bundle = new Bundle();
				bundle.putInt("NewIntentAnim", RLConst.ST_SLIDE_UP_2);
				intent.putExtras(bundle);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				offType = RLConst.ST_NOTHING;
				
			}else{
				offType = RLConst.ST_SLIDE_UP_2;
			}
			startActivity(intent);
		}else{
			success = false;
		}
		return success;
	}

	@Override
	protected void ActionWhenUpToDate(){
		gotoMyPurchase();
	}
	@Override
	protected void ActionWhenOuToDate(){
		//do nothing
	}
	private boolean gotoMyPurchase(){//Set if main activity can't move to other view;

		boolean success = true;
		if(IsFullAccessUser()){
        	// The first call after a tap only starts the version check and still returns true, so
        	// the caller does not open the login form.
        	if (!bCheckedVersion){
				bCheckedVersion = true;
				checkOutOfDate();
        	}else{
        		setNoTouch();
        		Thread getMyLocker = new Thread(new Runnable(){public void run(){
					int author = FCWAPIClient.GetAuthenticationState();
					// Any 2xx status counts as authenticated; for example, 200 loads the locker
					// and 401 asks for login again.
					if (author >= HttpURLConnection.HTTP_OK && author <= 299){
						lsMyLocker = FCWAPIClient.getPath_RLJSONArray_try("https://www.service.example/api/MyLocker", "");
						// If operations were cancelled while the download ran, no event list is
						// opened.
						if (FCWAPIClient.cancelAllOperations == false){
							unknownStop = false;
							offType = RLConst.ST_SLIDE_UP_2;
				            Intent intent = new Intent(MyLockerActivity.this, RLEventListActivity.class);
				            
				            Bundle bundleData = new Bundle();
				            
				            
				            // These extras tell the event list to show the user's purchases, not
				            // sample or team events.
				            bundleData.putBoolean("SAMPLE_EVENT", false);
				            bundleData.putBoolean("FromTeamsList", false);
				            bundleData.putBoolean("FromTmpMyLocker", true);
				            bundleData.putBoolean("MyPurchases", true);
				            bundleData.putBoolean("MyTeam", false);
				            bundleData.putString("TeamNumber", "");
				            bundleData.putString("TeamInfo", "Purchased Events for " + RLConst.apiUserID);
				            
				            intent.putExtras(bundleData);

				            startActivity(intent);
						}
					}else{
						if (author == HttpURLConnection.HTTP_UNAUTHORIZED){
							showRequestRelogin();
						}else{
							showCantConnectToServer();
						}
					}
					// Runs after every branch, so the overlay clears whether loading succeeded,
					// failed or was cancelled.
					runOnUiThread(new Runnable(){public void run(){
						setCanTouch();
					}});
        		}});
        		getMyLocker.start();
        	}
		}else{
			success = false;
		}
		return success;
	}
	@Override
	protected void Simple_showLoginError(){
		// When this screen is not displayed, the flag defers the dialog until onResume.
		if(isDisplay){
			bDelayShowLoginError = false;
			// The dialog is built on RLBaseActivity.displayingActivity rather than on this
			// activity.
			loginErrorDialog = new AlertDialog.Builder(RLBaseActivity.displayingActivity);
			loginErrorDialog.setTitle("No Internet Connection");
			loginErrorDialog.setMessage("Could not connect to the Internet");
			loginErrorDialog.setPositiveButton("OK", null);
			loginErrorDialog.setCancelable(true);
			loginErrorDialog.create().show();
		}else{
			bDelayShowLoginError = true;
		}
	}
	@Override
	protected void onLogoutOk() {
		// After a logout, this screen returns to the controller.
		backFunction();
		
	}
}
