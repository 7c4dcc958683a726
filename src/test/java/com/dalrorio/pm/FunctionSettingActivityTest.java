/*
 * Robolectric tests that drive the function-settings screen by clicking its views and then check
 * three effects: flags stored through PmSettings, start intents sent to PmService, and alarms held
 * by the shadow AlarmManager. setUp builds a fresh activity and clears the recorded service
 * starts, so each test sees only the intents its own clicks cause. open() is called again partway
 * through some tests to show that state read back from storage survives a rebuild. The tests also
 * cover the daily-timing time picker, rows that launch other screens, and the hide-icon flow,
 * which is unlocked by an outgoing-call broadcast carrying a set dial code.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.view.PmDialog;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FunctionSettingActivityTest {
	private Application app;
	/**
	 * Built on the same application context as the activity, so its getters show what the
	 * activity's clicks stored without any extra plumbing.
	 */
	private PmSettings settings;
	private FunctionSettingActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new PmSettings(app);
		open();
	}

	private void open() {
		activity = Robolectric.buildActivity(FunctionSettingActivity.class).setup().get();
		// Setup can record service starts of its own. Dropping them here lets nextServiceAction
		// pair each recorded start with the click that caused it.
		shadowOf(app).clearStartedServices();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper, such as dialog or view updates,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	private String desc() {
		return ((TextView) activity.findViewById(R.id.timing_desc)).getText().toString();
	}

	private String nextServiceAction() {
		// Pops the oldest recorded start. If nothing was recorded this returns null and the next
		// line fails with a NullPointerException rather than an assertion message.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(PmService.class.getName(), i.getComponent().getClassName());
		return i.getAction();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	/**
	 * Expects exactly one alarm at the given local hour and minute. The lead time must be positive
	 * and at most 90000000 ms, which is 25 h, so any next daily occurrence passes with an hour of
	 * slack.
	 */
	private void assertAlarmAt(int hour, int min) {
		assertEquals(1, alarms().size());
		ScheduledAlarm a = alarms().get(0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(a.triggerAtTime);
		assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(min, c.get(Calendar.MINUTE));
		long ahead = a.triggerAtTime - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= 90000000L);
	}

	@Test
	public void switchesShowDefaultsFlipStoreAndDriveTheService() {
		// Defaults on a fresh install: shortcut and notification switches are on, while timing and
		// restrict mode are off.
		assertTrue(checked(R.id.sc_checkbox));
		assertTrue(checked(R.id.notification_checkbox));
		assertFalse(checked(R.id.timing_checkbox));
		assertFalse(checked(R.id.restrict_checkbox));
		assertEquals(activity.getString(R.string.timing_start_desc), desc());
		// Each click flips the checkbox and the stored flag, and it sends a stop or start action
		// to PmService that matches the new state.
		click(R.id.switch_shortcut);
		assertFalse(checked(R.id.sc_checkbox));
		assertFalse(settings.isConvientSwitcherEnabled());
		assertEquals("com.dalrorio.pm.stop_convient_switch", nextServiceAction());
		click(R.id.switch_shortcut);
		assertTrue(settings.isConvientSwitcherEnabled());
		assertEquals("com.dalrorio.pm.start_convient_switch", nextServiceAction());
		click(R.id.notification_switcher);
		assertFalse(checked(R.id.notification_checkbox));
		assertFalse(settings.isNotificationSwitcherEnabled());
		assertEquals("com.dalrorio.pm.stop_notification_switch", nextServiceAction());
		click(R.id.notification_switcher);
		assertTrue(settings.isNotificationSwitcherEnabled());
		assertEquals("com.dalrorio.pm.start_notification_switch", nextServiceAction());
		click(R.id.restrict_mode);
		assertTrue(checked(R.id.restrict_checkbox));
		assertTrue(settings.isRestrictModeEnabled());
		// Rebuilding the activity shows that the restrict checkbox is read back from storage
		// rather than held only in the view.
		open();
		assertTrue(checked(R.id.restrict_checkbox));
	}

	@Test
	public void timingSetsDailyAlarmThatStartsPrivacyModeAndOffCancelsIt() {
		// While timing is off, tapping the config row opens no time picker.
		click(R.id.timing_config);
		assertNull(ShadowDialog.getLatestDialog());
		click(R.id.timing_checkbox_ly);
		assertTrue(checked(R.id.timing_checkbox));
		assertTrue(settings.isTimingScEnabled());
		// Turning timing on shows the default time of 18:00 and schedules that alarm at once.
		assertEquals(activity.getString(R.string.timing_start_desc2, "18:00"), desc());
		assertAlarmAt(18, 0);
		ScheduledAlarm a = alarms().get(0);
		assertEquals(AlarmManager.RTC, a.type);
		// RTC with an 86400000 ms (24 h) interval makes the alarm repeat daily on the wall clock,
		// without waking the device.
		assertEquals(86400000L, a.interval);
		// The saved intent is the one wrapped by the PendingIntent. Delivering it to the service
		// by hand stands in for the alarm going off.
		Intent fired = shadowOf(a.operation).getSavedIntent();
		assertEquals("com.dalrorio.pm.start_privacy_mode_timing", fired.getAction());
		assertFalse(settings.isPrivacyModeEnabled());
		Robolectric.buildService(PmService.class, fired).create().startCommand(0, 1).destroy();
		assertTrue(settings.isPrivacyModeEnabled());
		// Turning timing off restores the plain description and removes the alarm.
		click(R.id.timing_checkbox_ly);
		assertFalse(settings.isTimingScEnabled());
		assertEquals(activity.getString(R.string.timing_start_desc), desc());
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void timePickerStoresTimeShowsItAndReschedules() {
		click(R.id.timing_checkbox_ly);
		// The picker must open at the default 18:00; the test then chooses 7:05.
		pick(18, 0, 7, 5);
		assertEquals(7, settings.getTimingHour());
		assertEquals(5, settings.getTimingMin());
		// The stored 7:05 is shown as "7:05": no leading zero on the hour, two digits for the
		// minute.
		assertEquals(activity.getString(R.string.timing_start_desc2, "7:05"), desc());
		assertAlarmAt(7, 5);
		// A second pick must open at the newly stored 7:05, and it replaces the single alarm
		// rather than adding one.
		pick(7, 5, 18, 10);
		assertEquals(activity.getString(R.string.timing_start_desc2, "18:10"), desc());
		assertAlarmAt(18, 10);
	}

	/**
	 * Opens the picker and checks that it starts at the previously stored time in 24-hour view. It
	 * then sets the new time and confirms with the positive button, and idles so the time-set
	 * callback's work finishes.
	 */
	private void pick(int oldHour, int oldMin, int hour, int min) {
		click(R.id.timing_config);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(oldHour, shadowOf(d).getHourOfDay());
		assertEquals(oldMin, shadowOf(d).getMinute());
		assertTrue(shadowOf(d).getIs24HourView());
		d.updateTime(hour, min);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsOpenNotificationSettingsAndScreens() {
		// This row opens the system notification settings, not a screen of the app.
		click(R.id.notification_when_lock);
		assertEquals("android.settings.NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		// Parallel arrays: clicking rows[i] must start screens[i].
		Class<?>[] screens = {PswChangeActivity.class, UserActivity.class, AboutActivity.class};
		int[] rows = {R.id.psw_change, R.id.user_info, R.id.about};
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void hideIconIsGatedByTheDialCodeThenTogglesTheLauncherComponent() {
		// Before the dial code has been entered, the row shows a PmDialog instead of toggling the
		// icon. Cancelling that dialog sends the user to the dialer.
		click(R.id.hide_app_icon);
		PmDialog d = (PmDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		// A number that is not the code passes through unchanged: the result data is still the
		// number, the flag stays false and nothing is started.
		assertEquals("12345", dial("12345"));
		assertFalse(settings.isHideIconWorkSuc());
		assertNull(shadowOf(app).getNextStartedActivity());
		String code = app.getString(R.string.hide_icon_code);
		// Dialing the code makes the final result data null, sets the success flag and starts
		// LoginActivity. Android needs FLAG_ACTIVITY_NEW_TASK for a start made outside an activity
		// context.
		assertNull(dial(code));
		assertTrue(settings.isHideIconWorkSuc());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// After success, a rebuilt screen toggles the launcher component FakeMainActivity between
		// disabled and enabled on each click, and the arrow checkbox mirrors that state.
		open();
		ComponentName main = new ComponentName(app, FakeMainActivity.class);
		PackageManager pm = app.getPackageManager();
		click(R.id.hide_app_icon);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
		assertTrue(checked(R.id.hide_app_icon_arrow));
		click(R.id.hide_app_icon);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
		assertFalse(checked(R.id.hide_app_icon_arrow));
	}

	/**
	 * Sends an ordered ACTION_NEW_OUTGOING_CALL broadcast with the number as both the extra and
	 * the initial result data. The final receiver records the result data left after the app's
	 * receivers ran; the preset text remains only if it was never called.
	 */
	private String dial(String number) {
		final String[] result = {"not delivered"};
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(call, null, new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, Intent i) {
				result[0] = getResultData();
			}
		}, null, 0, number, null);
		// Ordered broadcasts are delivered on the main looper, so idling here runs the receivers
		// before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}
}
