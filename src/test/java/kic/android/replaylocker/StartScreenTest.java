/*
 * Launches the app as its launcher does and checks that the start screen comes up with its At Game
 * view, its logo and some text.
 */
package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest
{
	@Test
	public void launcherShowsTheStartScreen()
	{
		Activity a = AppHost.launch();
		assertTrue(a instanceof ReplayLockerControllerActivity);
		// Lets 1.5 s of the main looper run before the start screen's views are checked.
		AppHost.run(1500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.slash_AtGame).getVisibility());
		assertTrue(a.findViewById(R.id.startscreen_logo).isShown());
		assertTrue(AppHost.texts(a).toString(), AppHost.texts(a).size() > 0);
	}
}
