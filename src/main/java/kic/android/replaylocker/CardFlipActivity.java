/*
 * Plays a one-shot card flip animation and then routes to the next screen. On resume a background
 * thread posts the flip to the UI thread and waits the full flip time. It then acts on the static
 * nType code by setting a result or by starting the movie list, the offline spectator or the about
 * screen, and finally resets nType to -1 and finishes. bRev picks the flip direction, and the
 * static fromView and toView, when non-null, are shown as the front and back faces instead of the
 * default layouts.
 */
package kic.android.replaylocker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kic.android.rl.RLConst;

import utility.MyUtility;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CardFlipActivity extends Activity {
    /**
     * Routing code read once per resume: 0, 1 and 5 start a screen, 3 and 4 only set a result, and
     * any other value just finishes.
     */
    public static int nType = -1;
    public static boolean bRev = false;
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Consuming every key, Back included, keeps the flip from being interrupted; the activity
		// ends only through the finish at the end of the resume thread.
		return true;
	}
    
	@Override
	public void onPause(){
		super.onPause();
		MyUtility.screenTransition(this,RLConst.ST_NOTHING);
	}
	public static View toView = null;
	public static View fromView = null;
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The static faces are dropped here so the next flip falls back to the inflated layouts
		// unless new views are supplied.
		toView = null;
		fromView = null;
	}
	
	public void onResume() {
		super.onResume();
		Thread t = new Thread(
				new Runnable() {					
					@Override
					public void run() {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								if(!bRev) flipCard(null);
								else flipCard_Rev(null);
							}});
						// wait for the flip animation before moving on
						try {
							Thread.sleep(getResources().getInteger(R.integer.card_flip_time_full));
						} catch (InterruptedException e) {}
						switch(nType){
						case 3:{
							setResult(RLConst.FINISH_FROM_ML);
						}
						break;
						case 0:
						{
							Intent myIntent = new Intent(CardFlipActivity.this, MovieListActivity.class);
							Bundle bundleData = new Bundle();
							bundleData.putBoolean("OFFLINE_MODE",false);
							myIntent.putExtras(bundleData);
							// the controller's reply target moves on, so it gets the list's result (PIN requests)
							myIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
							startActivity(myIntent);
						}
						break;
						case 4:
							setResult(RLConst.FINISH_OK);
							break;
						case 1:
						{
							Intent myIntent = new Intent(CardFlipActivity.this, OfflineSpectatorActivity.class);
							startActivity(myIntent);
						}
						break;
						case 5:
						{
							Intent intent = new Intent(CardFlipActivity.this,AboutReplayLockerActivity.class);
							startActivity(intent);
						}
						break;
						default: break;
						}
						// Resetting before finish means a later start with no code set does
						// nothing but flip and finish.
						nType = -1;
						CardFlipActivity.this.finish();						
					}
				});
		t.start();
	}

    private boolean mShowingBack = false;
    public static class CardFrontFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
			View v = fromView;
			if(v==null) v = inflater.inflate(R.layout.fragment_card_front, container, false);
            return v;
        }

    }
    public static class CardBackFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
			View v = toView;
			if(v==null) v = inflater.inflate(R.layout.fragment_card_back, container, false);
            return v;            
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_card_flip);

        // On a restore the FragmentManager re-creates the fragments itself, so adding the front
        // again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new CardFrontFragment())
                    .commit();
        }
	}

	// Flips to the back card, or back to the front if the back is showing.
    public void flipCard(View v) {
        if (mShowingBack) {
            getFragmentManager().popBackStack();
            mShowingBack = false;
        } else {
            // The back face is added to the back stack so that popBackStack on the next call
            // reverses to the front with the paired return animators.
            mShowingBack = true;
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                    		R.animator.card_flip_below_in,
                    		R.animator.card_flip_below_out,
                    		R.animator.card_flip_above_in,
                    		R.animator.card_flip_above_out)
                    .replace(R.id.container, new CardBackFragment())
                    .addToBackStack(null)
                    .commit();            
        }
    }

    /**
     * Same toggle as flipCard, but with the above and below animators swapped so the card turns
     * the other way; it shares mShowingBack with flipCard.
     */
    public void flipCard_Rev(View v) {
        if (mShowingBack) {
            getFragmentManager().popBackStack();
            mShowingBack = false;
        } else {
            mShowingBack = true;
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(
                    		R.animator.card_flip_above_in,
                    		R.animator.card_flip_above_out,
                    		R.animator.card_flip_below_in,
                    		R.animator.card_flip_below_out)
                    .replace(R.id.container, new CardBackFragment())
                    .addToBackStack(null)
                    .commit();            
        }
    }

}
