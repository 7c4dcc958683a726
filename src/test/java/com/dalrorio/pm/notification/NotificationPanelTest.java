/*
 * Drives PmService's overlay windows: the notification panel (the window holding sliding_layout)
 * and the convenient switch (any other window). send builds one service on first use, hands it a
 * com.dalrorio.pm action and idles the main looper; windows reads the views held by Robolectric's
 * window manager. The tests check when each window exists, whether the ad view shows, and what the
 * quick toggles do to wifi, rotation, ringer, brightness, Bluetooth and torch and to their icons.
 * They also cover long presses on clear-all and on the switch, the help tip, and the panel height
 * per orientation. deliver replays an intent the app started so that the same service instance
 * handles it.
 */
package com.dalrorio.pm.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrorio.pm.R;
import com.dalrorio.pm.ValidPswActivity;
import com.dalrorio.pm.notification.slidinguppanel.SlidingUpPanelLayout;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationPanelTest {
	Application app;
	PmSettings settings;
	PmService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new PmSettings(app);
		settings.setPrivacyModeEnabled(true);
		// A nonzero width is the default here; the first test shows that a width of 0 keeps the
		// switch from being added.
		settings.setScreenWidth(1080);
	}

	void send(String action) {
		// One service instance is kept for the whole test so that it can remove the windows it
		// added.
		if (service == null) {
			service = Robolectric.buildService(PmService.class).create().get();
		}
		// The intent carries only the action; every send uses start id 1.
		service.onStartCommand(new Intent("com.dalrorio.pm." + action), 0, 1);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<View> windows() {
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	View panel() {
		for (View v : windows()) {
			if (v.findViewById(R.id.sliding_layout) != null) {
				return v;
			}
		}
		return null;
	}

	View switchView() {
		for (View v : windows()) {
			// panel() is evaluated again for each window. With the panel and the switch as the
			// only windows, the first view that is not the panel is the switch.
			if (v != panel()) {
				return v;
			}
		}
		return null;
	}

	int icon(int id) {
		// Returns the drawable resource the icon was created from, so the tests compare icons by
		// resource id.
		return shadowOf(((ImageView) panel().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void click(int id) {
		panel().findViewById(id).performClick();
		idle();
	}

	// LongPressListener reads the wall clock, which Robolectric doesn't move: a long press takes real time
	static void longPress(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// 1850 ms counts as a long press in these tests (300 ms in PmServiceTest does not). The
		// looper is then advanced by the same span so that posted callbacks run.
		Thread.sleep(1850);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1850));
		// The up event's time, t + 1850, matches the real time slept.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1850, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	// hands the service the intent that the app started it with
	void deliver(String action) {
		// Checks the queued start intent's action, then runs it on the held service with start id
		// 2.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("com.dalrorio.pm." + action, i.getAction());
		service.onStartCommand(i, 0, 2);
		idle();
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void privacyModeShowsPanelWithAdUnlessPaidAndSwitchUntilDestroyed() {
		// At width 0 this start adds no window; the empty check after the next send proves it,
		// since no stop is sent in between.
		settings.setScreenWidth(0);
		send("start_convient_switch");
		settings.setScreenWidth(1080);
		// With the switcher setting off, the start action adds nothing.
		settings.setConvientSwitcherEnabled(false);
		send("start_convient_switch");
		assertTrue(windows().isEmpty());
		settings.setConvientSwitcherEnabled(true);
		send("start_privacy_mode");
		// Privacy mode adds two windows, the panel and the switch, and an unpaid user sees the ad
		// view.
		assertEquals(2, windows().size());
		assertEquals(View.VISIBLE, panel().findViewById(R.id.ads_clicker).getVisibility());
		// Stopping privacy mode removes only the panel; the switch stays until its own stop
		// action.
		send("stop_privacy_mode");
		assertNotNull(switchView());
		assertNull(panel());
		send("stop_convient_switch");
		assertTrue(windows().isEmpty());
		// A paid user gets the panel without the ad view.
		settings.setUserPaied(true);
		send("start_privacy_mode");
		assertEquals(View.GONE, panel().findViewById(R.id.ads_clicker).getVisibility());
		send("stop_privacy_mode");
		// With the notification switcher off, privacy mode shows the switch but no panel.
		settings.setNotificationSwitcherEnabled(false);
		send("start_privacy_mode");
		assertNull(panel());
		assertNotNull(switchView());
		// onDestroy removes every remaining window.
		service.onDestroy();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void togglesChangeDeviceStateAndIcons() throws Exception {
		// Registers camera 0 with a flash so the torch toggle has a camera to use.
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cm).addCamera("0", cc);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		send("start_privacy_mode");

		// A long press on the wifi toggle opens wifi settings and leaves wifi off; a tap then
		// turns it on.
		longPress(panel().findViewById(R.id.wifiSwitch));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
		assertFalse(wifi.isWifiEnabled());
		click(R.id.wifiSwitch);
		assertTrue(wifi.isWifiEnabled());
		// The icon is only checked after this state-change broadcast, which the test sends itself.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertEquals(R.drawable.status_bar_toggle_wifi_on, icon(R.id.wifi));

		click(R.id.rotationSwitch);
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals(R.drawable.status_bar_toggle_rotate_on, icon(R.id.rotation));

		// A normal ringer shows mute off, and the tap switches to vibrate rather than silent.
		assertEquals(R.drawable.status_bar_toggle_mute_off, icon(R.id.mute));
		click(R.id.muteSwitch);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(R.drawable.status_bar_toggle_mute_on, icon(R.id.mute));

		// From its starting state, the brightness tap sets automatic mode and the matching icon.
		click(R.id.lightSwitch);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
				Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(R.drawable.status_bar_toggle_brightness_auto, icon(R.id.light));

		// Bluetooth's starting state is read first because the tap flips it either way, and the
		// expected icon depends on it.
		boolean bt = BluetoothAdapter.getDefaultAdapter().isEnabled();
		click(R.id.blootoothSwitch);
		assertEquals(!bt, BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(bt ? R.drawable.status_bar_toggle_bluetooth_off : R.drawable.status_bar_toggle_bluetooth_on,
				icon(R.id.blootooth));

		// Two taps turn camera 0's torch on and then off, and the icon follows each time.
		click(R.id.torchSwitch);
		assertTrue(shadowOf(cm).getTorchMode("0"));
		assertEquals(R.drawable.status_bar_toggle_torch_on, icon(R.id.torch));
		click(R.id.torchSwitch);
		assertFalse(shadowOf(cm).getTorchMode("0"));
		assertEquals(R.drawable.status_bar_toggle_torch_off, icon(R.id.torch));
	}

	@Test
	public void clearAllTapOpensSettingsAndLongPressInRestrictModeOpensPinScreen() throws Exception {
		settings.setRestrictModeEnabled(true);
		send("start_privacy_mode");
		// A tap on clear-all opens system settings even in restrict mode.
		click(R.id.clear_all_button);
		assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
		// In restrict mode the long press opens only the PIN screen, in notification mode; a later
		// tap still opens settings.
		longPress(panel().findViewById(R.id.clear_all_button));
		Intent i = nextActivity();
		assertEquals(ValidPswActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("_privacy_master_notification", i.getStringExtra("hidden_app"));
		assertNull(nextActivity());
		click(R.id.clear_all_button);
		assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
	}

	@Test
	public void helpTipHidesForGood() {
		send("start_privacy_mode");
		// Hiding the tip is saved, so a restarted panel stays without it.
		click(R.id.help_desc_cb_label);
		assertEquals(View.GONE, panel().findViewById(R.id.help_desc).getVisibility());
		assertFalse(settings.isNotificationTipShow());
		send("stop_privacy_mode");
		send("start_privacy_mode");
		assertEquals(View.GONE, panel().findViewById(R.id.help_desc).getVisibility());
	}

	@Test
	public void expandGrowsWindowToHeightOfOrientation() {
		send("start_privacy_mode");
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) panel().getLayoutParams();
		// Height before expanding, compared again after collapsing.
		int collapsed = lp.height;
		Configuration c = new Configuration();
		c.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The service gets the orientation before expanding. The expanded height uses that
		// orientation's dimension and follows a later change to landscape.
		service.onConfigurationChanged(c);
		SlidingUpPanelLayout sliding = panel().findViewById(R.id.sliding_layout);
		sliding.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.notification_panel_height_h), lp.height);
		c.orientation = Configuration.ORIENTATION_LANDSCAPE;
		service.onConfigurationChanged(c);
		assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.notification_panel_height_l), lp.height);
		// While the panel is expanded, the switch window is absent.
		assertNull(switchView());
		sliding.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		assertEquals(collapsed, lp.height);
	}

	@Test
	public void switchLongPressTurnsPrivacyModeOffAndOn() throws Exception {
		send("start_privacy_mode");
		// The long press makes the app start PmService with stop_privacy_mode, and deliver passes
		// that intent to the same service.
		longPress(switchView());
		deliver("stop_privacy_mode");
		assertFalse(settings.isPrivacyModeEnabled());
		assertEquals(app.getString(R.string.privacy_mode_stoped), ShadowToast.getTextOfLatestToast());
		assertNull(panel());
		longPress(switchView());
		deliver("start_privacy_mode");
		assertTrue(settings.isPrivacyModeEnabled());
		assertNotNull(panel());
		assertEquals(app.getString(R.string.privacy_mode_started), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchInRestrictModeAsksForPinAndKeepsPrivacyMode() throws Exception {
		settings.setRestrictModeEnabled(true);
		send("start_convient_switch");
		longPress(switchView());
		// In restrict mode the switch's long press opens the PIN screen in close-switch mode and
		// starts no service, so privacy mode stays on.
		assertEquals("_privacy_master_close_switch", nextActivity().getStringExtra("hidden_app"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(settings.isPrivacyModeEnabled());
	}
}
