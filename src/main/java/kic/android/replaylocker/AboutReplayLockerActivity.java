/*
 * Shows a support page in a WebView behind a black cover and a circle view. Once the page finishes
 * loading it uncovers the page, or keeps a fallback image in view when loading failed. The
 * WebViewClient reports the outcome as message 0 or 1 to a Handler, which switches the visibility
 * of the covers and the WebView on the UI thread. Leaving goes through backFunction, which raises
 * the base_glass overlay before the flip back.
 */
package kic.android.replaylocker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import kic.android.rl.RLConst;

@SuppressLint("SetJavaScriptEnabled")
public class AboutReplayLockerActivity extends RLBaseActivity{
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
		// Set before anything else so that leaving by any path reports cancelled unless something
		// later sets another result.
		setResult(RESULT_CANCELED);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_view);
		View fc = findViewById(R.id.fakeCirle);
		fc.setVisibility(View.VISIBLE);
		webview = (WebView) findViewById(R.id.webview);
		WebSettings w = webview.getSettings();
		w.setJavaScriptEnabled(true);
		w.setLoadWithOverviewMode(true);
		w.setUseWideViewPort(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.loadUrl("http://vendor.example/appsupport/");
		webview.setWebViewClient(
				new WebViewClient(){
					private boolean bError = false;
					public void onPageFinished(WebView view, String url){
						// onPageFinished also runs after a failed load, and bError is never
						// cleared once set, so every later finished page on this client takes the
						// error path (1).
						if(bError) myUpdateUI.sendEmptyMessage(1);
						else myUpdateUI.sendEmptyMessage(0);
					}
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
						bError = true;
						ImageView iv = (ImageView) findViewById(R.id.defaultIndex);
						iv.setVisibility(View.VISIBLE);
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				}
				);
		webview.setVisibility(View.VISIBLE);
	}
	public void onReturn(View v){
		backFunction();
	}
	private void initBtnBg() {}

	private Handler myUpdateUI = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			View fb = findViewById(R.id.fakeBlack);
			View fc = findViewById(R.id.fakeCirle);
			switch(msg.what){
			case 0:
				fb.setVisibility(View.INVISIBLE);
				fc.setVisibility(View.INVISIBLE);
				webview.setVisibility(View.VISIBLE);
				break;
			case 1:
			{
				fb.setVisibility(View.INVISIBLE);
				fc.setVisibility(View.INVISIBLE);
				// Case 1 also hides the WebView, which leaves the defaultIndex image shown by
				// onReceivedError as the only content.
				webview.setVisibility(View.INVISIBLE);
			}
			break;
			default: break;
			}
			super.handleMessage(msg);
		}
	};
	public void onReplayLocker(View v) {
		String url = "http://vendor.example";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);		
	}
	
}
