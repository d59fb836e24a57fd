/*
 * Shows one of three instruction texts, picked from the Wi-Fi state and from whether the
 * controller's spectator has seen a server sync packet, and offers a shortcut to the system Wi-Fi
 * settings. Leaving goes through backFunction, which first asks the movie list to go back, waits,
 * raises the base_glass overlay and flips home. The unknownStop flag decides whether a pause
 * finishes the screen with FINISH_OK.
 */
package kic.android.replaylocker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import kic.android.rl.RLConst;

import utility.MyUtility;

public class MyInstructionsActivity extends RLBaseActivity{
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		boolean bRet;
		// While the overlay is shown a transition is under way, so all key ups are swallowed.
		if((base_glass!=null)&&(base_glass.isShown())) return true;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			onCancel();
			bRet = true;
			break;
		default:
			bRet = super.onKeyUp(keyCode, event);
		}
		return bRet;
	}	
	@Override
    public void onPause(){
    	// onWifi sets this flag before opening the settings, so leaving that way finishes this
    	// screen with FINISH_OK; backFunction clears it first, so its own exit skips this branch.
    	if(unknownStop){
    		setResult(RLConst.FINISH_OK);
    	unknownStop = true;	finish();	
    }
    	super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
		offType = RLConst.ST_FADE;
		initBtnBg();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions_view);
		SpectatorController.bLaunching = true;
		SpectatorController.ins = this;
		ImageButton btnReturn = (ImageButton) findViewById(R.id.Back);
		btnReturn.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.back_button, R.drawable.back_button_highlighted)
		{
			@Override
			protected void myAction(View v, MotionEvent event) {
				onCancel();
			}
		});
		
        ScrollView[] body  = {(ScrollView)findViewById(R.id.bodyMessage1),
        		(ScrollView)findViewById(R.id.bodyMessage2),
        		(ScrollView)findViewById(R.id.bodyMessage3)};
        // The choice is 0 when the Wi-Fi name is not valid, 1 when it is valid and a sync packet
        // was seen, and 2 when it is valid but no packet was seen or there is no controller or
        // spectator.
        int insType = 0;
        if(MyUtility.isValidWifiName(this)) {
            if((ReplayLockerControllerActivity.myInstant != null) && (ReplayLockerControllerActivity.myInstant.spectator != null) && 
                    (ReplayLockerControllerActivity.myInstant.spectator.haveEverSeenAServerSyncPacket))
                insType = 1;
            else
                insType = 2;            
        }
        for(int i=0; i<3; i++ ){
        	if(i==insType) body[i].setVisibility(View.VISIBLE);
        	else body[i].setVisibility(View.GONE);
        }
        
	}
	private void onCancel() {
		backFunction();
	}

	@Override
	public void backFunction() {
		Thread t = new Thread(new Runnable(){
			public void run(){
				// myInstant is read again inside the posted Runnable, where it can already be
				// null; the caught NullPointerException covers that case.
				if(MovieListActivity.myInstant!=null) 
						MovieListActivity.myInstant.runOnUiThread(new Runnable(){
							public void run(){
	                            try{
	                                MovieListActivity.myInstant.backFunction();
	                            }catch(NullPointerException e){}
							}});
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {}
					unknownStop = false;
					
					runOnUiThread(new Runnable(){
						public void run(){
							base_glass.setVisibility(View.VISIBLE);
						}});
					if(Build.VERSION.SDK_INT>=11) flipBackToHome(4);
					else {offType = RLConst.ST_FLIP; setResult(RLConst.FINISH_OK); 
						finish();}
			}});
		t.start();
	}

	private void initBtnBg() {
		ImageButton btn = (ImageButton) findViewById(R.id.Back);
		btn.setImageResource(R.drawable.back_button);

	}
	public void onWifi(View v) {
		unknownStop = true;
		offType = RLConst.ST_FADE;
		startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	}
}
