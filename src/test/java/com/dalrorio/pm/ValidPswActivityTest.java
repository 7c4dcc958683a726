/*
 * Tests the PIN screen that opens for a hidden app, with "4711" as the stored PIN. open builds
 * ValidPswActivity with the hidden_app and pkg_name extras and drops the services started during
 * setup. The hidden_app value selects the mode: an app name unlocks pkg_name, the close-switch
 * value stops privacy mode, and the notification value only closes the screen. The title and PIN
 * entry go through helpers from LoginActivityTest.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValidPswActivityTest {

	private Application app;
	private PmSettings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new PmSettings(app);
		settings.setPassword(PasswordHasher.hash("4711"));
		settings.setPrivacyModeEnabled(true);
		// launchedPackage is static and survives between tests, so it is reset here; the tests
		// read null as "no app unlocked".
		PmService.launchedPackage = null;
	}

	private Activity open(String hiddenApp) {
		Intent intent = new Intent(app, ValidPswActivity.class).putExtra("hidden_app", hiddenApp)
				.putExtra("pkg_name", "com.example.maps");
		Activity a = Robolectric.buildActivity(ValidPswActivity.class, intent).setup().get();
		// Dropping these services means getNextStartedService afterwards sees only the services
		// started by entering the PIN.
		shadowOf(app).clearStartedServices();
		return a;
	}

	@Test
	public void rightPinUnlocksTheApp() {
		Activity a = open("Maps");
		assertEquals(a.getString(R.string.valid_psw, "Maps"), LoginActivityTest.text(a, R.id.title));
		// A wrong PIN must neither finish the screen nor record a launched package.
		LoginActivityTest.type(a, "4712");
		assertFalse(a.isFinishing());
		assertNull(PmService.launchedPackage);
		LoginActivityTest.type(a, "c4711");
		assertTrue(a.isFinishing());
		assertEquals("com.example.maps", PmService.launchedPackage);
		assertEquals("com.example.maps", settings.getLastValidPkgName());
		// Unlocking one app leaves privacy mode on.
		assertTrue(settings.isPrivacyModeEnabled());
	}

	@Test
	public void closeSwitchModeStopsPrivacyMode() {
		Activity a = open("_privacy_master_close_switch");
		assertEquals(a.getString(R.string.valid_psw2, a.getString(R.string.close_pm_switch)),
				LoginActivityTest.text(a, R.id.title));
		LoginActivityTest.type(a, "4711");
		Intent stop = shadowOf(app).getNextStartedService();
		assertEquals(PmService.class.getName(), stop.getComponent().getClassName());
		assertEquals("com.dalrorio.pm.stop_privacy_mode", stop.getAction());
		assertFalse(settings.isPrivacyModeEnabled());
		assertEquals(a.getString(R.string.privacy_mode_stoped), ShadowToast.getTextOfLatestToast());
		assertNull(PmService.launchedPackage);
		assertTrue(a.isFinishing());
	}

	@Test
	public void notificationModeOnlyClosesTheLock() {
		Activity a = open("_privacy_master_notification");
		assertEquals(a.getString(R.string.valid_psw2, a.getString(R.string.system_notificatios)),
				LoginActivityTest.text(a, R.id.title));
		LoginActivityTest.type(a, "4711");
		assertTrue(a.isFinishing());
		// No service is started in this mode, unlike the close-switch case.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(settings.isPrivacyModeEnabled());
		assertNull(PmService.launchedPackage);
	}

	@Test
	public void backIsIgnoredAndOkayGoesHome() {
		Activity a = open("Maps");
		// Back is ignored, so without the PIN the only way out is okay, which starts the home
		// screen.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.findViewById(R.id.okay).performClick();
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertNull(PmService.launchedPackage);
	}
}
