/*
 * Robolectric tests that drive the app from its start screen through AppHost. They open About
 * through the card flip and go back, check the running notification and its service once the app
 * is left, and check that the flip is rebuilt on recreation. Activities the app asks for are
 * started by the tests themselves, so each step waits for the matching intent before starting it.
 */
package kic.android.replaylocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** From the start screen: Info flips to About; leaving the app posts its "running" notification. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndBackgroundTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** A finger down and up on the view (the app's buttons act on touch). */
	private static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		// Both events fall at (1, 1) in the view's own coordinates, 50 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Starts the activity of that class once the app has asked for it. */
	private Activity next(Class<?> cls)
	{
		// Peeks so that the intent stays queued for startNext, and fails with the class's simple
		// name if nothing matching is asked for within 5 s.
		assertTrue(cls.getSimpleName(), AppHost.runUntil(5000, () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		}));
		return AppHost.startNext();
	}

	private AboutReplayLockerActivity openAbout()
	{
		ReplayLockerControllerActivity home = (ReplayLockerControllerActivity) AppHost.launch();
		AppHost.run(1500);
		tap(home.findViewById(R.id.Info));
		Activity flip = next(CardFlipActivity.class);
		Activity about = next(AboutReplayLockerActivity.class);
		// The flip activity starts About on its own and is expected to have finished itself by
		// then.
		assertTrue(flip.isFinishing());
		return (AboutReplayLockerActivity) about;
	}

	@Test
	public void infoFlipsToAboutWhichShowsTheVersionAsksForTheSiteAndReturns()
	{
		AboutReplayLockerActivity about = openAbout();
		assertTrue(AppHost.texts(about).toString(), AppHost.texts(about).contains("Version 1.0"));

		about.findViewById(R.id.btnReplayLockerCom).performClick();
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://vendor.example", site.getDataString());

		// Clears the site intent so that next() waits for the intent Back produces.
		shadowOf(app).clearNextStartedActivities();
		about.findViewById(R.id.Back).performClick();
		Activity flip = next(CardFlipActivity.class);
		assertTrue(about.isFinishing());
		assertTrue(CardFlipActivity.bRev);
		// The flip must finish within 3 s and start nothing else.
		assertTrue(AppHost.runUntil(3000, flip::isFinishing));
		assertNull(shadowOf(app).getNextStartedActivity()); // home again, nothing else opened
	}

	@Test
	public void leavingTheAppPostsTheRunningNotificationAndTheServiceClearsItOnceTheAppIsGone()
	{
		AboutReplayLockerActivity about = openAbout();
		ReplayLockerControllerActivity home = ReplayLockerControllerActivity.myInstant;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Pausing and stopping About while the home activity is still alive acts as leaving the
		// app.
		AppHost.controller(about).pause().stop(); // Home pressed
		assertEquals("Running ReplayLocker", shadowOf(nm).getNotification(7584698).tickerText.toString());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CheckAppRunningService.class.getName(), service.getComponent().getClassName());
		// The app only asked for the service, so the test builds it from that intent and creates
		// it, then checks that the notification outlives 1.5 s of it running.
		ServiceController<CheckAppRunningService> s = Robolectric.buildService(CheckAppRunningService.class, service).create();
		AppHost.run(1500);
		assertNotNull(shadowOf(nm).getNotification(7584698));

		// Destroying home is what the service waits for: it must stop itself within 4 s, and once
		// it is destroyed the notification is gone.
		AppHost.controller(home).pause().stop().destroy(); // the app is gone
		assertTrue(AppHost.runUntil(4000, () -> shadowOf(s.get()).isStoppedBySelf()));
		s.destroy();
		assertNull(shadowOf(nm).getNotification(7584698));
	}

	@Test
	public void theCardFlipIsRebuiltWhenRecreated()
	{
		// Set before the activity is built; after recreate the container must again hold a
		// fragment.
		CardFlipActivity.nType = -1;
		ActivityController<CardFlipActivity> flip = Robolectric.buildActivity(CardFlipActivity.class).setup();
		AppHost.run(0);
		flip.recreate(); // e.g. the device turned
		assertNotNull(flip.get().getFragmentManager().findFragmentById(R.id.container));
	}
}
