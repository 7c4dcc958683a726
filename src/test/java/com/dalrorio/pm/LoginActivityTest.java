/*
 * Robolectric tests for the PIN keypad in LoginActivity. They cover first-run set-and-confirm
 * storing only the PIN's hash, restarting setup on a mismatch, logging in as soon as the typed
 * digits match, a 15-digit input cap, and asking for the PIN again after more than a minute away.
 * type() turns a key string into button clicks. setUp resets the static ValidActivity fields
 * because static state can carry over from earlier tests, and it marks the welcome as shown so
 * login does not forward to WelcomeActivity.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * The index into KEYS is the digit, so KEYS[d] is the button for digit d.
	 */
	private static final int[] KEYS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
			R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
	private PmSettings settings;

	static void type(Activity a, String keys) {
		for (char c : keys.toCharArray()) {
			// Maps 'k' to okay, 'b' to backspace and 'c' to clear; any other character is taken as
			// a digit. A non-digit outside these would index outside KEYS.
			a.findViewById(c == 'k' ? R.id.okay : c == 'b' ? R.id.num_back : c == 'c' ? R.id.num_clear : KEYS[c - '0']).performClick();
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Before
	public void setUp() {
		ValidActivity.privacyModeActive = false;
		ValidActivity.pauseTimeMillis = -1;
		settings = new PmSettings(RuntimeEnvironment.getApplication());
		settings.setUserWelcomeShow(true);
	}

	private Activity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void assertOpened(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void setPinStoresOnlyItsHashAndOpensList() {
		Activity a = login();
		// The first entry only moves to the confirm step: the title changes, the field is cleared
		// and nothing is stored yet.
		type(a, "0427k");
		assertEquals(a.getString(R.string.confirm_password), text(a, R.id.title));
		assertEquals("", text(a, R.id.psw));
		assertEquals("", settings.getPassword());
		type(a, "0427k");
		assertEquals(PasswordHasher.hash("0427"), settings.getPassword());
		// A fixed expected value makes any change to the hash output fail here, since a changed
		// hash would no longer match PINs stored earlier.
		assertEquals("23aa8fdf4bfe8a127f4cfb1a71513afe", settings.getPassword());
		assertOpened(a, HidenAppActivity.class);
		assertTrue(a.isFinishing());
		assertTrue(ValidActivity.privacyModeActive);
	}

	@Test
	public void pinMismatchStartsSetupOver() {
		Activity a = login();
		// "12" set and then "13" confirmed do not match. Setup returns to its first step with an
		// error, nothing stored and nothing started.
		type(a, "12k13k");
		assertEquals(a.getString(R.string.psw_confirm_fail), text(a, R.id.psw_desc));
		assertEquals(a.getString(R.string.set_password), text(a, R.id.title));
		assertEquals("", settings.getPassword());
		assertNull(shadowOf(a).getNextStartedActivity());
		type(a, "13k13k");
		assertEquals(PasswordHasher.hash("13"), settings.getPassword());
		assertOpened(a, HidenAppActivity.class);
	}

	@Test
	public void rightDigitsLogInWithoutOkay() {
		settings.setPassword(PasswordHasher.hash("2580"));
		Activity a = login();
		// With a PIN stored, okay is hidden; login fires when the typed digits equal the PIN.
		assertEquals(View.GONE, a.findViewById(R.id.okay).getVisibility());
		assertEquals(a.getString(R.string.lgoin), text(a, R.id.title));
		// A wrong fourth digit does nothing. Backspace removes one digit, leaving "258", and clear
		// empties the field.
		type(a, "2581");
		assertNull(shadowOf(a).getNextStartedActivity());
		type(a, "b");
		assertEquals("258", text(a, R.id.psw));
		type(a, "c");
		assertEquals("", text(a, R.id.psw));
		type(a, "2580");
		assertOpened(a, HidenAppActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void inputStopsAtFifteenDigits() {
		// The stored PIN has 16 digits while input stops at 15, so no typing can match it. This
		// shows the extra key presses are dropped rather than accepted.
		settings.setPassword(PasswordHasher.hash("1111111111111111"));
		Activity a = login();
		type(a, "11111111111111111111");
		assertEquals("111111111111111", text(a, R.id.psw));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void screenResumedAfterMinuteAwayAsksPinAgain() {
		settings.setPassword(PasswordHasher.hash("55"));
		ValidActivity.privacyModeActive = true;
		ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
		Activity about = c.get();
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After 30 s away the screen resumes without asking for the PIN.
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(about).getNextStartedActivity());
		c.pause().stop();
		// the app reads the wall clock, so the pause is moved 61 s back
		ValidActivity.pauseTimeMillis -= 61000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The lock screen is told not to open the main list after unlocking.
		assertFalse(next.getBooleanExtra("start_main", true));
		Activity a = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		// Back does not dismiss the lock screen.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		// The correct PIN closes login and starts nothing, returning to the screen that was
		// locked, and the unlocked flag stays set.
		type(a, "55");
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(ValidActivity.privacyModeActive);
	}
}
