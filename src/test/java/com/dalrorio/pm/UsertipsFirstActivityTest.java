/*
 * Checks the first-run tips screen. The start button turns privacy mode on, marks the tips as
 * seen, starts PmService with the start action and finishes. The two switch rows ask for
 * confirmation before turning off but turn back on without asking. tap clears recorded dialogs,
 * clicks a row and either checks the confirmation text or checks that no dialog appeared. The last
 * step opens FunctionSettingActivity to confirm that it shows the same saved switch states.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.view.PmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsertipsFirstActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final PmSettings settings = new PmSettings(app);
	/**
	 * Field initializers run per test instance, and JUnit makes a new instance for each test, so
	 * each test gets a fresh activity.
	 */
	private final UsertipsFirstActivity activity = Robolectric.buildActivity(UsertipsFirstActivity.class).setup().get();

	private PmDialog tap(int row, int msg) {
		// Clearing first makes getLatestDialog return null when the click opens no dialog, which
		// the msg 0 branch asserts.
		ShadowDialog.reset();
		activity.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PmDialog d = (PmDialog) ShadowDialog.getLatestDialog();
		// msg 0 means the click is expected to act without showing a dialog.
		if (msg != 0) {
			assertTrue(d.isShowing());
			assertEquals(activity.getString(msg), ((TextView) d.findViewById(R.id.msg)).getText().toString());
		} else {
			assertNull(d);
		}
		return d;
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void startTurnsPrivacyModeOnMarksTipsSeenAndStartsTheService() {
		shadowOf(app).clearStartedServices();
		activity.findViewById(R.id.start_pricavy_btn).performClick();
		assertTrue(settings.isPrivacyModeEnabled());
		assertTrue(settings.isUserTipsShowed());
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(PmService.class.getName(), i.getComponent().getClassName());
		assertEquals("com.dalrorio.pm.start_privacy_mode", i.getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void turningASwitchOffAsksFirstAndSettingsShowsTheSameState() {
		assertTrue(checked(R.id.sc_checkbox));
		assertTrue(checked(R.id.notification_checkbox));
		// Cancel must leave both the checkbox and the saved setting on.
		tap(R.id.notification_switcher, R.string.close_fake_notification_confirm).findViewById(R.id.btn_cancel).performClick();
		assertTrue(checked(R.id.notification_checkbox));
		assertTrue(settings.isNotificationSwitcherEnabled());
		tap(R.id.notification_switcher, R.string.close_fake_notification_confirm).findViewById(R.id.btn_okay).performClick();
		assertFalse(checked(R.id.notification_checkbox));
		assertFalse(settings.isNotificationSwitcherEnabled());
		tap(R.id.switch_shortcut, R.string.close_convinent_switch_confirm).findViewById(R.id.btn_okay).performClick();
		assertFalse(checked(R.id.sc_checkbox));
		assertFalse(settings.isConvientSwitcherEnabled());
		// Turning a switch back on applies at once, with no dialog.
		tap(R.id.notification_switcher, 0);
		assertTrue(checked(R.id.notification_checkbox));
		assertTrue(settings.isNotificationSwitcherEnabled());
		// A screen built afterwards must read the saved states: shortcut off and notification
		// switch on.
		FunctionSettingActivity shown = Robolectric.buildActivity(FunctionSettingActivity.class).setup().get();
		assertFalse(((CheckBox) shown.findViewById(R.id.sc_checkbox)).isChecked());
		assertTrue(((CheckBox) shown.findViewById(R.id.notification_checkbox)).isChecked());
	}
}
