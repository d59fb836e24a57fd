/*
 * Displays a bundled HTML page as a read-only screen: JavaScript is off and every touch on the
 * WebView is swallowed, so the page cannot be scrolled or followed. A second after the page
 * finishes loading, a Handler hides the black and circle covers and shows the WebView. The Back
 * button flips back toward the home screen with the base_glass overlay raised.
 */
package kic.android.replaylocker;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import kic.android.rl.RLConst;
import utility.MyUtility;

@SuppressLint("SetJavaScriptEnabled")
public class LoginFormActivity extends RLBaseActivity{
	private WebView webview;

	@Override
	public void backFunction() {
		unknownStop = false;
		base_glass.setVisibility(View.VISIBLE);
		if(Build.VERSION.SDK_INT>=11) flipBackToHome(2);
		else finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		offType = RLConst.ST_FLIP;
		initBtnBg();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
		Button btnReturn = (Button) findViewById(R.id.Back);
		// The listener is built with the normal and highlighted drawables and runs myAction, which
		// leaves through backFunction.
		btnReturn.setOnTouchListener(new MyUtility.MyOnTouchListener(R.drawable.info_icon_btn, R.drawable.info_icon_btn_highlighted)
		{
			@Override
			protected void myAction(View v, MotionEvent event) {
				backFunction();
			}
		});
		
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(false);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	webview.loadUrl("file:///android_asset/default.html");
		webview.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				return true;	// consume all touches on the page
			}
			
		});
		webview.setWebViewClient(
				new WebViewClient(){
					public void onPageFinished(WebView view, String url){
	                    Message mess = new Message();
	                    mess.what = 0;
	                    // The one second delay keeps the covers in place a little after the load,
	                    // and the message is handled on the UI thread because the Handler was
	                    // created there.
	                    myUpdateUI.sendMessageDelayed(mess, 1000);
					}
				}
				);
    	webview.setVisibility(View.VISIBLE);
	}
	private void initBtnBg() {
		Button btn = (Button) findViewById(R.id.Back);
		// Called on each resume to restore the normal drawable.
		btn.setBackgroundResource(R.drawable.info_icon_btn);
	}
    private Handler myUpdateUI = new Handler(){
        public void handleMessage(Message msg) {
            View fb;
            View fc;
            switch(msg.what){
            case 0:
                fb = findViewById(R.id.fakeBlack);
                fc = findViewById(R.id.fakeCirle);
                fb.setVisibility(View.INVISIBLE);
                fc.setVisibility(View.INVISIBLE);
    			webview.setVisibility(View.VISIBLE);
                break;
            default: break;
            }
            super.handleMessage(msg);
        }
    };
	
}
