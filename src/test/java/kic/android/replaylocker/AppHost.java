package kic.android.replaylocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;

/** Plays the host's part under Robolectric: launches, runs the looper, starts what the app asks for, hands results back. */
public final class AppHost
{
	private AppHost() {}

	/** The app ends processes with System.exit; under one JVM that would end the run, so the app's calls are refused here. */
	@SuppressWarnings("removal")
	public static void guardExit()
	{
		if(System.getSecurityManager() != null)
			return;
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				for(StackTraceElement e : new Throwable().getStackTrace())
					if(e.getClassName().matches("(kic\\.android|utility|webservice)\\..*") && !e.getClassName().startsWith(AppHost.class.getName()))
						throw new SecurityException("System.exit(" + status + ") refused");
			}
		});
	}

	/** Resolves the manifest's MAIN/LAUNCHER activity and creates, starts and resumes it. */
	public static Activity launch()
	{
		guardExit();
		pending.clear();
		// a device with room on its storage (Robolectric's StatFs reports no blocks unless told)
		for(File dir : new File[] {RuntimeEnvironment.getApplication().getFilesDir(), Environment.getExternalStorageDirectory()})
			ShadowStatFs.registerStats(dir, 1000000, 1000000, 1000000);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent)
	{
		guardExit();
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			controllers.put(c.get(), c);
			run(0);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** The lifecycle of an activity that start() made, to pause, stop or destroy it as Android does (Home pressed, app ended). */
	public static ActivityController<? extends Activity> controller(Activity a)
	{
		return controllers.get(a);
	}

	/** Starts the next activity the app asked for (null if none), as the host would. */
	public static Activity startNext()
	{
		run(0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null || next.getComponent() == null ? null : start(next);
	}

	/** Starts the next activity that `from` asked for with startActivityForResult, and hands its result back to `from` when it finishes. */
	public static Activity startNextForResult(Activity from)
	{
		run(0);
		IntentForResult next;
		do // plain startActivity calls are queued here too, with request code -1
			next = shadowOf(from).getNextStartedActivityForResult();
		while(next != null && next.requestCode < 0);
		if(next == null)
			return null;
		Activity a = start(next.intent);
		pending.add(new Object[] { a, from, next.intent, next.requestCode });
		return a;
	}

	private static final List<Object[]> pending = new ArrayList<Object[]>();

	/** Hands the result of each finished activity back to the activity that asked for it. */
	public static void deliverResults()
	{
		for(Object[] p : new ArrayList<Object[]>(pending)) {
			Activity done = (Activity) p[0];
			if(!done.isFinishing())
				continue;
			pending.remove(p);
			shadowOf((Activity) p[1]).receiveResult((Intent) p[2], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
		run(0);
	}

	/** Lets the main looper and the app's threads run for about ms milliseconds of real and looper time. */
	public static void run(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(ms > 0)
				sleep(20);
		} while(System.currentTimeMillis() < end);
	}

	/** Runs the looper until the condition holds or ms pass; returns the condition. */
	public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end)
				return false;
			run(50);
		}
		return true;
	}

	public static void sleep(long ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/** The texts of the shown TextViews (buttons included), in layout order. */
	public static List<String> texts(Activity a)
	{
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out)
	{
		if(!v.isShown())
			return;
		if(v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** How many of this process's open files (/proc/self/fd) lead to a target that matches, e.g. a path or "socket:[..]". */
	public static int openFiles(java.util.function.Predicate<String> target)
	{
		int n = 0;
		for(File fd : new File("/proc/self/fd").listFiles())
			try {
				n += target.test(java.nio.file.Files.readSymbolicLink(fd.toPath()).toString()) ? 1 : 0;
			} catch (java.io.IOException e) {} // closed meanwhile
		return n;
	}

	/** Draws the activity's window into target/&lt;name&gt;.png (needs native graphics). */
	public static File screenshot(Activity a, String name) throws Exception
	{
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target", name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
