package kic.android.replaylocker;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs the launcher activity as Android would, prints what its screen shows and saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Activity a = AppHost.launch();
		AppHost.run(Long.getLong("start.seconds", 3) * 1000);
		System.out.println("Screen of " + a.getClass().getSimpleName() + ":");
		for(String t : AppHost.texts(a))
			System.out.println("  " + t);
		System.out.println("Picture: " + AppHost.screenshot(a, "start").getAbsolutePath());
	}
}
