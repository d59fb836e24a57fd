package kic.android.replaylocker;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** TEMP: screenshots of every screen (deleted at the end). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotsTmpTest extends ScreensTest
{
	private int n = 0;

	@Override
	protected void shown(Activity a) throws Exception
	{
		AppHost.run(1500);
		String name = String.format("shot%02d-%s", n++, a.getClass().getSimpleName());
		AppHost.screenshot(a, name);
		System.out.println("SHOT " + name + " " + AppHost.texts(a));
	}
}
