package kic.android.replaylocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import kic.android.rl.RLConst;
import standin.WebApiServer;
import webservice.RLLoginFormActivity;
import webservice.RLSampleEventListActivity;
import webservice.RLSearchTag;
import webservice.RLSetOverviewActivity;
import webservice.RLEventListActivity;

/** TEMP: screenshots of screens' states (deleted at the end). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsTmp2Test
{
	static void shot(View root, String name) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("SHOT " + name);
	}

	static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static Activity next(Class<?> cls)
	{
		AppHost.runUntil(5000, () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		});
		return AppHost.startNext();
	}

	static View byText(View v, String text)
	{
		if(v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = byText(((ViewGroup) v).getChildAt(i), text);
				if(f != null)
					return f;
			}
		return null;
	}

	@Test
	public void shots() throws Exception
	{
		WebApiServer api = new WebApiServer(0, "stubs/standin/WebApiServer.tsv");
		api.start();
		new File(RLConst.SETTING_FOLDER).mkdirs();
		Files.write(Paths.get(RLConst.SETTING_FOLDER, "API.txt"), ("http://127.0.0.1:" + api.port).getBytes());

		ReplayLockerControllerActivity home = (ReplayLockerControllerActivity) AppHost.launch();
		AppHost.run(1500);
		tap(home.findViewById(R.id.Info));
		Activity flip = next(CardFlipActivity.class);
		AppHost.run(150);
		shot(flip.getWindow().getDecorView(), "s2-flip-mid");
		Activity about = next(AboutReplayLockerActivity.class);
		AppHost.run(1000);
		shot(about.getWindow().getDecorView(), "s2-about");
		about.findViewById(R.id.Back).performClick();
		Activity flip2 = next(CardFlipActivity.class);
		AppHost.run(150);
		shot(flip2.getWindow().getDecorView(), "s2-flip-back-mid");
		AppHost.run(1000);

		home.onAtGame_No(null);
		AppHost.run(2000);
		shot(home.getWindow().getDecorView(), "s2-home-offline");
		home.myResultCode = 3275;
		home.onActivityResult(0, 104, null);
		AppHost.run(1500);
		shot(home.getWindow().getDecorView(), "s2-home-checkcode");
		home.myResultCode = 5723;
		home.onActivityResult(0, 104, null);
		AppHost.run(1500);
		shot(home.getWindow().getDecorView(), "s2-home-checkcode-free");
		home.onBack(null);
		AppHost.run(1500);

		// login form + forgot password overlay
		Activity login = AppHost.start(new Intent(home, RLLoginFormActivity.class));
		AppHost.run(1000);
		login.findViewById(R.id.btnForgotPass).performClick();
		AppHost.run(1500);
		shot(login.getWindow().getDecorView(), "s2-login-forgot");

		// My Locker: the login dialog
		MyLockerActivity locker = (MyLockerActivity) AppHost.start(new Intent(home, MyLockerActivity.class));
		AppHost.run(1000);
		locker.doLogin();
		AppHost.run(500);
		Dialog d = ShadowDialog.getLatestDialog();
		shot(d.getWindow().getDecorView(), "s2-dialog-login");
		((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.run(500);
		shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "s2-dialog-forgot");
		ShadowDialog.getLatestDialog().dismiss();

		// sample list: the PIN of event 102
		RLSampleEventListActivity samples = (RLSampleEventListActivity) AppHost.start(new Intent(home, RLSampleEventListActivity.class));
		AppHost.run(4000);
		shot(samples.getWindow().getDecorView(), "s2-samples");
		View row = byText(samples.getWindow().getDecorView(), "Eagles @ Hawks");
		ViewGroup r = (ViewGroup) row.getParent();
		for(int i = 0; i < r.getChildCount(); i++)
			if(r.getChildAt(i) instanceof Button)
				r.getChildAt(i).performClick();
		AppHost.run(2500);
		shot(samples.getWindow().getDecorView(), "s2-samples-pin");
		// convert: the picture page
		android.content.Context c = RuntimeEnvironment.getApplication();
		File clip = EventFiles.clip(EventFiles.event("2024-05-01", "Away @ Home", "Final"), "1000", "1", 5, 64, 48);
		c.getSharedPreferences("convertor.shr", 0).edit().putBoolean("quad", false).putInt("camera", 1)
				.putString("input", clip.getPath()).putString("output", "/storage/emulated/0/ReplayLocker/Video/Away @ Home 2024-05-01 12_30_00.mp4")
				.putString("img_output", "/storage/emulated/0/ReplayLocker/Picture/Away @ Home 2024-05-01 12_30_00.jpg").commit();
		ConvertToVideoActivity.inputImg = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		ConvertToVideoActivity.inputImg.eraseColor(0xff3366cc);
		Activity conv = AppHost.start(new Intent(home, ConvertToVideoActivity.class));
		AppHost.run(1500);
		shot(conv.getWindow().getDecorView(), "s2-convert-video");
		((ViewPager) conv.findViewById(R.id.awesomepager)).setCurrentItem(1);
		AppHost.run(1500);
		shot(conv.getWindow().getDecorView(), "s2-convert-picture");

		// a login for the account layer, and the purchase view of the set overview
		RLConst.setLogin("fan@example.com", "bb5bd8f76b7e372088a8c2f96406708cd6389f74");
		MyLockerActivity locker2 = (MyLockerActivity) AppHost.start(new Intent(home, MyLockerActivity.class));
		AppHost.run(4000);
		shot(locker2.getWindow().getDecorView(), "s2-mylocker-in");
		Activity list = AppHost.start(new Intent(home, RLEventListActivity.class).putExtra("MyPurchases", true).putExtra("FromTmpMyLocker", true)
				.putExtra("TeamNumber", "").putExtra("TeamInfo", "Purchased Events for fan@example.com"));
		AppHost.run(4000);
		shot(list.getWindow().getDecorView(), "s2-eventlist");
		RLSearchTag.RLEvent ev = new RLSearchTag.RLEvent();
		ev.teamsDescription = "Hawks @ Bulls";
		ev.eventDescription = "JV Basketball";
		ev.fPurchasePrice = 4.99f;
		RLEventListActivity.myInstant.curRLEvent = ev;
		RLSetOverviewActivity over = (RLSetOverviewActivity) AppHost.start(new Intent(home, RLSetOverviewActivity.class).putExtra("EventName", "Hawks @ Bulls").putExtra("EventPass", ""));
		AppHost.run(3000);
		shot(over.getWindow().getDecorView(), "s2-overview");
		over.displayPurcharInfo(null, ev);
		AppHost.run(1500);
		shot(over.getWindow().getDecorView(), "s2-overview-buy");

		api.stop();
	}
}
