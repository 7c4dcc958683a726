/*
 * Tests PmService's watch on the foreground app, with SECRET stored as a hidden app. front posts a
 * foreground event through the usage-stats shadow and advances the main looper 600 ms; next reads
 * the activity the service started. A hidden app in front opens AppFakeANRActivity. Its okay
 * button goes home, and holding its wait button either unlocks the app or, in restrict mode, opens
 * the PIN screen. An unlock lasts until another app comes to front. The last tests cover the help
 * checkbox, a start without an action, and the stop action.
 */
package com.dalrorio.pm.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalrorio.pm.AppFakeANRActivity;
import com.dalrorio.pm.R;
import com.dalrorio.pm.ValidPswActivity;
import com.dalrorio.pm.db.HiddenAppStore;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PmServiceTest {
	/**
	 * SECRET is marked hidden in setUp; OTHER never is.
	 */
	static final String SECRET = "com.example.secret", OTHER = "com.example.other";
	Application app;
	PmSettings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new PmSettings(app);
		settings.setPrivacyModeEnabled(true);
		HiddenAppStore.getInstance(app).addApp(SECRET);
		// launchedPackage is static and kept between tests, so it is cleared here; null means
		// nothing is unlocked.
		PmService.launchedPackage = null;
	}

	PmService start(String action) {
		// The action is given to buildService so that startCommand delivers it with start id 1.
		return Robolectric.buildService(PmService.class, new Intent(action)).create().startCommand(0, 1).get();
	}

	void front(String pkg) {
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
		// Advancing the looper lets the delayed tasks the service posted run and see the new
		// event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	Activity anr() {
		Intent i = next();
		assertEquals(AppFakeANRActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(SECRET, i.getStringExtra("pkg_name"));
		// The screen is started from the service's context, which on Android needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Robolectric only records the start request, so the activity is built here to get its
		// dialog.
		return Robolectric.buildActivity(AppFakeANRActivity.class, i).setup().get();
	}

	// LongPressListener reads the wall clock, which Robolectric doesn't move: a long press takes real time
	static void press(View v, long ms) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(ms);
		// Advances the looper by the same span so that callbacks the listener posted have run
		// before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hiddenAppInFrontGetsFakeAnrWhoseOkGoesHome() {
		start("com.dalrorio.pm.start_privacy_mode");
		front(OTHER);
		// A non-hidden app in front starts nothing.
		assertNull(next());
		front(SECRET);
		Activity a = anr();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.btn_okay).performClick();
		Intent home = next();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(a.isFinishing());
		assertFalse(d.isShowing());
	}

	@Test
	public void longPressOnWaitUnlocksUntilAnotherAppComesToFront() throws Exception {
		start("com.dalrorio.pm.start_privacy_mode");
		front(SECRET);
		Activity a = anr();
		View wait = ShadowDialog.getLatestDialog().findViewById(R.id.btn_wait);
		// A 300 ms hold does not unlock; the 1850 ms hold below does.
		press(wait, 300);
		assertNull(PmService.launchedPackage);
		assertFalse(a.isFinishing());
		press(wait, 1850);
		assertEquals(SECRET, PmService.launchedPackage);
		assertEquals(SECRET, settings.getLastValidPkgName());
		assertTrue(a.isFinishing());
		// Unlocking starts no further screen.
		assertNull(next());
		// This app's own package in front keeps the unlock; only OTHER ends it, after which SECRET
		// gets the ANR screen again.
		front(app.getPackageName());
		front(SECRET);
		assertNull(next());
		front(OTHER);
		front(SECRET);
		anr();
	}

	@Test
	public void longPressOnWaitInRestrictModeOpensPinScreen() throws Exception {
		settings.setRestrictModeEnabled(true);
		start("com.dalrorio.pm.start_privacy_mode");
		front(SECRET);
		anr();
		// In restrict mode the hold opens the PIN screen with SECRET in both extras instead of
		// unlocking, and nothing else is started.
		press(ShadowDialog.getLatestDialog().findViewById(R.id.btn_wait), 1850);
		Intent i = next();
		assertEquals(ValidPswActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(SECRET, i.getStringExtra("pkg_name"));
		assertEquals(SECRET, i.getStringExtra("hidden_app"));
		assertNull(PmService.launchedPackage);
		assertNull(next());
	}

	@Test
	public void helpCheckboxHidesHelpForGood() {
		Intent i = new Intent(app, AppFakeANRActivity.class).putExtra("pkg_name", SECRET);
		// Built directly rather than through the service, since only the dialog's help part is
		// under test.
		Robolectric.buildActivity(AppFakeANRActivity.class, i).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.help_desc).getVisibility());
		d.findViewById(R.id.help_desc_cb_label).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.help_desc).getVisibility());
		assertFalse(settings.isAppHideTipShow());
		// A second instance reads the saved flag and starts with help hidden.
		Robolectric.buildActivity(AppFakeANRActivity.class, i).setup();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.help_desc).getVisibility());
	}

	@Test
	public void startWithoutActionResumesOnlyWhenOnAndStopEndsWatching() {
		settings.setPrivacyModeEnabled(false);
		settings.setScreenWidth(1080);
		// An action-less start while privacy mode is off does not watch, so the hidden app in
		// front opens nothing.
		Robolectric.buildService(PmService.class).create().startCommand(0, 1);
		front(SECRET);
		assertNull(next());
		// the convenient switch shows while privacy mode is off, so that it can turn it on
		assertEquals(1, ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
		settings.setPrivacyModeEnabled(true);
		// With privacy mode on, the same action-less start resumes watching; SECRET is still the
		// latest foreground event, so the ANR screen follows without a new front call.
		PmService s = Robolectric.buildService(PmService.class).create().startCommand(0, 1).get();
		assertTrue(PmService.running);
		anr();
		// The stop action ends watching while the service object stays alive.
		s.onStartCommand(new Intent("com.dalrorio.pm.stop_privacy_mode"), 0, 2);
		front(OTHER);
		front(SECRET);
		assertNull(next());
		// running is static: it is set while the service runs and cleared by onDestroy.
		s.onDestroy();
		assertFalse(PmService.running);
	}
}
