/*
 * Checks once a second whether the controller activity instance still exists, and stops itself
 * when that instance is gone or when the service is destroyed. On destroy it cancels the app
 * running notification and removes the SplashScreen entry from config.sav.
 */
package kic.android.replaylocker;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import kic.android.rl.RLConst;

public class CheckAppRunningService extends Service {
	public static CheckAppRunningService myInstance = null;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		myInstance = this;
		Thread t = new Thread(
				new Runnable(){
					public void run(){
							// Both values are static and read without locking; onDestroy clearing
							// myInstance is what ends the loop when the service is stopped from
							// outside.
							while((ReplayLockerControllerActivity.myInstant!=null)&&(myInstance!=null)){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
							}
							if(ReplayLockerControllerActivity.myInstant == null){
								myToastHandler.sendEmptyMessage(0);
							}
							stopSelf();
					}
				}
				);
				t.start();
	}
    private Handler myToastHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        }
    };
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	myInstance = null;
		@SuppressWarnings("static-access")
		NotificationManager mNM = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);
		mNM.cancel(RLConst.NOTI_APP_RUNNING);
    	SharedPreferences savScreen = getSharedPreferences("config.sav",MODE_PRIVATE);
    	savScreen.edit().remove("SplashScreen").commit();
	}
}
