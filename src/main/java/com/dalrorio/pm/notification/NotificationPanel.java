/*
 * Draws an overlay window one status bar high through WindowManager that holds a sliding panel of
 * quick toggles, plus a separate square switch window at the top-right corner. show inflates and
 * adds the panel, sets panelAdded, redraws the toggle icons and registers broadcast receivers, and
 * hide undoes those steps; each refresh method does nothing while panelAdded is false. Clicks
 * change system state through PmUtils and redraw the matching icon, long clicks open the matching
 * system settings screen, and the receivers redraw icons when the system reports changes. A static
 * alive flag records whether an instance has been constructed and not yet destroyed.
 */
package com.dalrorio.pm.notification;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import com.dalrorio.pm.LongPressListener;
import com.dalrorio.pm.R;
import com.dalrorio.pm.ValidPswActivity;
import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.notification.slidinguppanel.SlidingUpPanelLayout;
import com.dalrorio.pm.notification.view.TorchSurfaceView;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmUtils;
import com.dalrorio.pm.util.PmSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class NotificationPanel implements OnClickListener,
		OnLongClickListener {
	/**
	 * Shared by all instances: set true by any constructor and false by any destroy call.
	 */
	private static boolean alive = false;
	private Context appContext;
	private WindowManager windowManager;
	private LayoutInflater inflater;
	private View rootView;
	private View overlayView;
	private PmSettings settings;
	private SlidingUpPanelLayout slidingLayout;
	/**
	 * The two collapsed heights that updatePanelHeight hands to slidingLayout; which one is chosen
	 * also decides whether the corner switch is shown.
	 */
	private int panelHeightLow, panelHeightHigh;
	private View clearAllButton;
	private View helpDesc;
	private CheckBox helpDescCheckBox;
	private View helpDescLabel;
	private WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams();
	private WindowManager.LayoutParams sidePanelParams = new WindowManager.LayoutParams();
	ScrollView scrollView;
	private ImageView wifiIcon;
	private ImageView mobileIcon;
	private ImageView bluetoothIcon;
	private ImageView torchIcon;
	private ImageView muteIcon;
	private ImageView rotationIcon;
	private ImageView lightIcon;
	private View wifiSwitch;
	private TextView wifiText;
	private View mobileSwitch;
	private TextView mobileText;
	private View bluetoothSwitch;
	private TextView bluetoothText;
	private View torchSwitch;
	private TextView torchText;
	private TorchSurfaceView torchSurface;
	private View muteSwitch;
	private TextView muteText;
	private View rotationSwitch;
	private TextView rotationText;
	private View gpsSwitch;
	private View lightSwitch;
	private TextView lightText;
	private ConnectivityReceiver connectivityReceiver;
	private WifiReceiver wifiReceiver;
	private BluetoothReceiver bluetoothReceiver;
	private View switchView;
	/**
	 * Guards the refresh, ad and hide methods, because the views only exist after initPanelViews
	 * runs inside show.
	 */
	private boolean panelAdded = false;
	private boolean switchAdded = false;
	private int colorOn;
	private int colorOff;
	/**
	 * Kept here rather than read back from hardware; toggleTorch flips it and refreshTorchToggle
	 * draws from it, so each new instance starts with it false.
	 */
	private boolean torchOn = false;
	/**
	 * Set by the long-press handler on clearAllButton so that the click delivered when the same
	 * touch is released is swallowed once in onClick instead of opening Settings.
	 */
	private boolean clearAllSuppressed = false;
	private RelativeLayout adsClicker;
	private AdView adView;
	private View closeAds;
	private AdsReceiver adsReceiver;

	/**
	 * Everything stored uses the application context, so no Activity is held. The receivers are
	 * created here but registered only when show succeeds.
	 */
	public NotificationPanel(Context context) {
		appContext = context.getApplicationContext();
		windowManager = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater) appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alive = true;
		settings = new PmSettings(appContext);
		panelHeightLow = appContext.getResources().getDimensionPixelOffset(
				R.dimen.notification_panel_height_l);
		panelHeightHigh = appContext.getResources().getDimensionPixelOffset(
				R.dimen.notification_panel_height_h);
		
		colorOn = context.getResources().getColor(R.color.notify_switch_on_text);
		colorOff = context.getResources().getColor(R.color.notify_switch_off_text);
		connectivityReceiver = new ConnectivityReceiver();
		wifiReceiver = new WifiReceiver();
		bluetoothReceiver = new BluetoothReceiver();
		adsReceiver = new AdsReceiver();
	}

	/**
	 * Removes both windows before clearing alive; hide also unregisters the receivers if the panel
	 * had been added.
	 */
	public void destroy() {
		if (windowManager != null) {
			hide();
			hideSwitchView();
		}
		alive = false;
	}

	/**
	 * Inflates a fresh view tree on every show call, wires the click and long-click listeners to
	 * this object, and fills panelParams so the window starts one status bar tall at the top edge.
	 * It must run before addView, since show passes rootView and panelParams straight to
	 * WindowManager.
	 */
	private void initPanelViews() {
		int statusHeight = getStatusBarHeight();
		rootView = inflater.inflate(R.layout.fake_statusbar, null);
		slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		clearAllButton = rootView.findViewById(R.id.clear_all_button);
		helpDesc = rootView.findViewById(R.id.help_desc);
		helpDescCheckBox = (CheckBox) rootView.findViewById(R.id.help_desc_cb);
		helpDescLabel = rootView.findViewById(R.id.help_desc_cb_label);

		wifiIcon = (ImageView) rootView.findViewById(R.id.wifi);
		mobileIcon = (ImageView) rootView.findViewById(R.id.mobile);
		bluetoothIcon = (ImageView) rootView.findViewById(R.id.blootooth);
		torchIcon = (ImageView) rootView.findViewById(R.id.torch);
		muteIcon = (ImageView) rootView.findViewById(R.id.mute);
		rotationIcon = (ImageView) rootView.findViewById(R.id.rotation);

		wifiSwitch = rootView.findViewById(R.id.wifiSwitch);
		wifiText = (TextView) rootView.findViewById(R.id.wifi_text);
		mobileSwitch = rootView.findViewById(R.id.mobileSwitch);
		mobileText = (TextView) rootView.findViewById(R.id.mobile_text);
		bluetoothSwitch = rootView.findViewById(R.id.blootoothSwitch);
		bluetoothText = (TextView) rootView.findViewById(R.id.blootooth_text);
		torchSwitch = rootView.findViewById(R.id.torchSwitch);
		torchText = (TextView) rootView.findViewById(R.id.torch_text);
		torchSurface = (TorchSurfaceView) rootView.findViewById(R.id.surface);
		muteSwitch = rootView.findViewById(R.id.muteSwitch);
		muteText = (TextView) rootView.findViewById(R.id.mute_text);
		rotationSwitch = rootView.findViewById(R.id.rotationSwitch);
		rotationText = (TextView) rootView.findViewById(R.id.rotation_text);
		gpsSwitch = rootView.findViewById(R.id.gpsSwitch);
		lightIcon = (ImageView) rootView.findViewById(R.id.light);
		lightSwitch = rootView.findViewById(R.id.lightSwitch);
		lightText = (TextView) rootView.findViewById(R.id.light_text);
		adView = (AdView) rootView.findViewById(R.id.adView);
		adsClicker =  (RelativeLayout) rootView.findViewById(R.id.ads_clicker);
		closeAds =  rootView.findViewById(R.id.close_ads);

		wifiSwitch.setOnClickListener(this);
		mobileSwitch.setOnClickListener(this);
		bluetoothSwitch.setOnClickListener(this);
		torchSwitch.setOnClickListener(this);
		muteSwitch.setOnClickListener(this);
		gpsSwitch.setOnClickListener(this);
		rotationSwitch.setOnClickListener(this);
		lightSwitch.setOnClickListener(this);
		adsClicker.setOnClickListener(this);
		closeAds.setOnClickListener(this);

		wifiSwitch.setOnLongClickListener(this);
		mobileSwitch.setOnLongClickListener(this);
		bluetoothSwitch.setOnLongClickListener(this);
		torchSwitch.setOnLongClickListener(this);
		muteSwitch.setOnLongClickListener(this);
		gpsSwitch.setOnLongClickListener(this);
		rotationSwitch.setOnLongClickListener(this);
		lightSwitch.setOnLongClickListener(this);

		// Keeps the tip hidden when the user ticked the box in an earlier session.
		if (!settings.isNotificationTipShow()) {
			hideHelpDesc();
		}

		// Ticking saves the choice; unticking does nothing, so the tip stays hidden until the next
		// inflate reads the saved setting.
		helpDescCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							hideHelpDesc();
							settings.setNotificationTipShow(false);
						}
					}
				});
		// Tapping the label ticks the box, which reaches the listener above.
		helpDescLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				helpDescCheckBox.setChecked(true);
			}
		});

		clearAllButton.setOnClickListener(this);

		// LongPressListener handles the touch stream. The long press sets clearAllSuppressed so
		// the click on release is ignored. With restrict mode on, the password activity opens
		// instead of the real status bar; NEW_TASK is needed because appContext is not an
		// Activity.
		clearAllButton.setOnTouchListener(new LongPressListener() {
			@Override
			protected void onLongPress() {
				clearAllSuppressed = true;
				expandPanel();
				Analytics.logEvent(appContext, "f_n_f_b_c");
				if (settings.isRestrictModeEnabled()) {
					Intent intent = new Intent(appContext,
							ValidPswActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("hidden_app", "_privacy_master_notification");
					appContext.startActivity(intent);
				} else {
					expandStatusBar();
				}
			}
		});

		slidingLayout.setWindowManager(windowManager);
		slidingLayout.setRootView(rootView);
		// The same panelParams object is handed over before its fields are filled in below. It is
		// also the object passed to addView in show.
		slidingLayout.setRootViewLP(panelParams);

		panelParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		panelParams.height = statusHeight;
		panelParams.x = 0;
		panelParams.y = 0;
		panelParams.gravity = Gravity.TOP | Gravity.LEFT;
		panelParams.format = PixelFormat.RGBA_8888;
		panelParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		panelParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// Records the height that was given to the panel window.
		statusBarHeight = statusHeight;

		// The side params take half the live screen width, with 300 pixels as a fallback when the
		// display reports 0; a 1080-pixel screen gives 540.
		sidePanelParams = createLayoutParams();
		sidePanelParams.x = 0;
		sidePanelParams.width = (int) (getScreenWidth() * 0.5f);
		if (sidePanelParams.width == 0) {
			sidePanelParams.width = 300;
		}
	}

	/**
	 * Acts only while the panel is on screen. A status of 2 selects the low height and removes the
	 * corner switch; any other value selects the high height and re-creates the switch.
	 */
	public void updatePanelHeight(int status) {
		if (panelAdded) {
			if (2 == status) {
				slidingLayout.setPanelHeight(panelHeightLow);
				hideSwitchView();
			} else {
				slidingLayout.setPanelHeight(panelHeightHigh);
				showSwitchView();
			}
		}
	}

	/**
	 * Called right after the window is added, so the first frame shows real system states; it also
	 * starts an ad request.
	 */
	private void refreshAllToggles() {
		if (panelAdded) {
			refreshWifiToggle();
			refreshDataToggle();
			refreshBluetoothToggle();
			refreshTorchToggle();
			refreshMuteToggle();
			refreshRotationToggle();
			refreshBrightnessToggle();
			loadAds();
		}
	}

	/**
	 * Each refresh method follows the same pattern: query the state, set the on or off drawable,
	 * and colour the label with colorOn or colorOff.
	 */
	private void refreshWifiToggle() {
		if (panelAdded) {
			if (PmUtils.isWifiEnabled(appContext)) {
				wifiIcon.setImageResource(R.drawable.status_bar_toggle_wifi_on);
				wifiText.setTextColor(colorOn);
			} else {
				wifiIcon.setImageResource(R.drawable.status_bar_toggle_wifi_off);
				wifiText.setTextColor(colorOff);
			}
		}
	}

	private void refreshDataToggle() {
		if (panelAdded) {
			if (PmUtils.isMobileDataEnabled(appContext)) {
				mobileIcon
						.setImageResource(R.drawable.status_bar_toggle_data_on);
				mobileText.setTextColor(colorOn);
			} else {
				mobileIcon
						.setImageResource(R.drawable.status_bar_toggle_data_off);
				mobileText.setTextColor(colorOff);
			}
		}
	}

	private void refreshBluetoothToggle() {
		if (panelAdded) {
			if (PmUtils.isBluetoothEnabled()) {
				bluetoothIcon
						.setImageResource(R.drawable.status_bar_toggle_bluetooth_on);
				bluetoothText.setTextColor(colorOn);
			} else {
				bluetoothIcon
						.setImageResource(R.drawable.status_bar_toggle_bluetooth_off);
				bluetoothText.setTextColor(colorOff);
			}
		}
	}

	/**
	 * Unlike the other toggles, this one reads the torchOn field that toggleTorch maintains, not a
	 * system setting.
	 */
	private void refreshTorchToggle() {
		if (panelAdded) {
			if (torchOn) {
				torchIcon.setImageResource(R.drawable.status_bar_toggle_torch_on);
				torchText.setTextColor(colorOn);
			} else {
				torchIcon.setImageResource(R.drawable.status_bar_toggle_torch_off);
				torchText.setTextColor(colorOff);
			}
		}
	}

	private void refreshMuteToggle() {
		if (panelAdded) {
			// In normal ringer mode the icon uses the mute_off drawable and the text uses colorOn.
			if (PmUtils.isRingerModeNormal(appContext)) {
				muteIcon.setImageResource(R.drawable.status_bar_toggle_mute_off);
				muteText.setTextColor(colorOn);
			} else {
				muteIcon.setImageResource(R.drawable.status_bar_toggle_mute_on);
				muteText.setTextColor(colorOff);
			}
		}
	}

	private void refreshRotationToggle() {
		if (panelAdded) {
			if (PmUtils.isAutoRotateEnabled(appContext)) {
				rotationIcon
						.setImageResource(R.drawable.status_bar_toggle_rotate_on);
				rotationText.setTextColor(colorOn);
			} else {
				rotationIcon
						.setImageResource(R.drawable.status_bar_toggle_rotate_off);
				rotationText.setTextColor(colorOff);
			}
		}
	}

	private void refreshBrightnessToggle() {
		if (panelAdded) {
			if (PmUtils.isAutoBrightness(appContext)) {
				lightIcon
						.setImageResource(R.drawable.status_bar_toggle_brightness_auto);
				lightText.setTextColor(colorOn);
			} else {
				lightIcon
						.setImageResource(R.drawable.status_bar_toggle_brightness_manual);
				lightText.setTextColor(colorOff);
			}
		}
	}

	private void hideHelpDesc() {
		helpDesc.setVisibility(View.GONE);
	}

	/**
	 * Reads the live display width; showSwitchView uses the width saved in settings instead.
	 */
	private int getScreenWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * Builds the shared overlay params: full width, one status bar high, pinned to the top left,
	 * RGBA format, a system-error window type so it draws above other apps, and not focusable so
	 * key input goes to the window below. Callers then override the size and position.
	 */
	public WindowManager.LayoutParams createLayoutParams() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = getStatusBarHeight();
		lp.x = 0;
		lp.y = 0;
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.format = PixelFormat.RGBA_8888;
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		return lp;
	}

	public void show() {
		// The panel is added only when both the switcher setting and privacy mode are on and it is
		// not already added, so repeated calls do nothing. panelAdded is set before
		// refreshAllToggles because every refresh returns early while it is false.
		if (settings.isNotificationSwitcherEnabled() && settings.isPrivacyModeEnabled() && !panelAdded) {
			try {
				initPanelViews();
				windowManager.addView(rootView, panelParams);
				panelAdded = true;
				refreshAllToggles();
				registerReceivers();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes the panel and overlayView if present, then drops the receivers. If removeView
	 * throws, panelAdded stays true and the receivers stay registered.
	 */
	public void hide() {
		if (panelAdded) {
			try {
				if (rootView != null) {
					windowManager.removeView(rootView);
				}
				if (overlayView != null) {
					windowManager.removeView(overlayView);
				}
				panelAdded = false;
				unregisterReceivers();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Re-creates the corner switch, removing any existing one first so two never stack. The window
	 * is a square one status bar high, placed at the right edge using the screen width stored in
	 * settings: a width of 1080 and a status bar of 63 give x = 1017. If no width was stored (0),
	 * nothing is added.
	 */
	public void showSwitchView() {
		if (!settings.isConvientSwitcherEnabled()) {
			return;
		}
		hideSwitchView();
		WindowManager.LayoutParams lp = createLayoutParams();
		lp.width = getStatusBarHeight();
		lp.height = lp.width;
		int sw = settings.getScreenWidth();
		if (sw != 0) {
			switchView = inflater.inflate(R.layout.pm_switch_view, null);
			// A long press flips privacy mode through PmService. When privacy mode is on and
			// restrict mode is on, only the password activity opens and nothing else changes.
			// Otherwise the service gets the start or stop action, the setting is flipped, and a
			// toast reports the new state.
			switchView.setOnTouchListener(new LongPressListener() {
				@Override
				protected void onLongPress() {
					String action = "com.dalrorio.pm.start_privacy_mode";
					final boolean privacyModeOn = settings.isPrivacyModeEnabled();
                    Analytics.logEvent(appContext,"m_s_c_b");
                    if (privacyModeOn) {
                        if (settings.isRestrictModeEnabled()) {
                            Intent intent = new Intent(appContext, ValidPswActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("hidden_app", "_privacy_master_close_switch");
                            appContext.startActivity(intent);
                            return;
                        } else {
                            action = "com.dalrorio.pm.stop_privacy_mode";
                        }
                    }
                    Intent intent = new Intent(appContext, PmService.class);
                    intent.setAction(action);
                    appContext.startService(intent);
					settings.setPrivacyModeEnabled(!privacyModeOn);
					// privacyModeOn holds the state before the flip, so true here means it
					// has just been stopped.
					if (privacyModeOn) {
						Toast.makeText(appContext, R.string.privacy_mode_stoped,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(appContext, R.string.privacy_mode_started,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			lp.x = sw - lp.width;
			lp.y = 0;
			try {
				windowManager.addView(switchView, lp);
				switchAdded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when no switch was added; switchAdded prevents a second removeView on the same
	 * view, which WindowManager would reject.
	 */
	public void hideSwitchView() {
		try {
			if (windowManager != null) {
				if (switchView != null) {
					if (switchAdded) {
						windowManager.removeView(switchView);
						switchAdded = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void expandPanel() {
		slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
	}

	int initialIndex = -1;
	int lastState = -1;
	/**
	 * Stays -1 until initPanelViews stores the measured height.
	 */
	int statusBarHeight = -1;

	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when that resource
	 * is not found, which makes every window built from it zero pixels high.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = appContext.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = appContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Pulls down the real notification shade by reflection on StatusBarManager: API 17 and later
	 * name the method expandNotificationsPanel, and older releases name it expand. Any failure,
	 * such as a missing method or permission, is swallowed so the panel keeps working.
	 */
	private void expandStatusBar() {
		try {
			Object statusBarService = appContext
					.getSystemService("statusbar");
			Method method = null;
			Class<?> statusBarManager = Class
					.forName("android.app.StatusBarManager");
			if (statusBarManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					method = statusBarManager.getMethod("expandNotificationsPanel");
				} else {
					method = statusBarManager.getMethod("expand");
				}
				method.invoke(statusBarService);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Routes every click wired in initPanelViews by view id. Most switches change state and
		// redraw their icon at once, but Wi-Fi and mobile data wait for their broadcast receivers
		// to redraw when the system reports the change.
		switch (v.getId()) {
		case R.id.clear_all_button:
			// A long press has already handled this touch, so the flag is cleared once and the
			// next plain click opens Settings.
			if (clearAllSuppressed) {
				clearAllSuppressed = false;
			} else {
				openSettings();
				expandPanel();
			}
			break;
		case R.id.wifiSwitch:
			PmUtils.setWifiEnabled(appContext, !PmUtils.isWifiEnabled(appContext));
			break;
		case R.id.mobileSwitch:
			PmUtils.setMobileDataEnabled(appContext,!PmUtils.isMobileDataEnabled(appContext));
			break;
		case R.id.torchSwitch:
			toggleTorch();
			break;
		case R.id.rotationSwitch:
			PmUtils.toggleAutoRotate(appContext);
			refreshRotationToggle();
			break;
		case R.id.muteSwitch:
			PmUtils.toggleRingerMode(appContext);
			refreshMuteToggle();
			break;
		case R.id.lightSwitch:
			PmUtils.toggleAutoBrightness(appContext);
			refreshBrightnessToggle();
			break;
		case R.id.blootoothSwitch:
			PmUtils.toggleBluetooth();
			refreshBluetoothToggle();
			break;
		case R.id.gpsSwitch:
			PmUtils.openLocationSettings(appContext);
			expandPanel();
			break;
		case R.id.ads_clicker:
			expandPanel();
			hideAds();
			break;
		case R.id.close_ads:
			hideAds();
			break;
		default:
			break;
		}
	}

	private void openSettings() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}

	/**
	 * Keeps registration and unregistration paired, because unregistering a receiver that was
	 * never registered throws.
	 */
	private boolean receiversRegistered = false;

	/**
	 * Registers the four receivers on the application context. If one call throws partway through,
	 * the flag stays false, so a later call tries all four again.
	 */
	private void registerReceivers() {
		if (!receiversRegistered) {
			try {
				appContext.registerReceiver(wifiReceiver, new IntentFilter(
						WifiManager.WIFI_STATE_CHANGED_ACTION));
				appContext.registerReceiver(connectivityReceiver,
						new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
				appContext.registerReceiver(bluetoothReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED));

				IntentFilter filter = new IntentFilter("com.dalrorio.pm.notification.hide_ads");
				filter.addAction("com.dalrorio.pm.notification.show_ads");
				appContext.registerReceiver(adsReceiver, filter);
				
				receiversRegistered = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The flag is cleared even when an unregister call throws, so a partial failure is not
	 * retried.
	 */
	private void unregisterReceivers() {
		if (receiversRegistered) {
			try {
				appContext.unregisterReceiver(wifiReceiver);
				appContext.unregisterReceiver(connectivityReceiver);
				appContext.unregisterReceiver(bluetoothReceiver);
				appContext.unregisterReceiver(adsReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiversRegistered = false;
		}
	}

	/**
	 * Redraws only on the settled STATE_ON and STATE_OFF and ignores the turning-on and
	 * turning-off steps; an intent without the extra counts as off.
	 */
	class BluetoothReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_OFF
						|| state == BluetoothAdapter.STATE_ON) {
					refreshBluetoothToggle();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Redraws only when Wi-Fi settles at enabled or disabled, and the ENABLING and DISABLING
	 * branches are empty. The state is read again from WifiManager rather than taken from the
	 * intent.
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				WifiManager wifiManager = (WifiManager) appContext
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				}
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					refreshWifiToggle();
				}
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
				}
				if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
					refreshWifiToggle();
				}
			}
		}
	}

	/**
	 * Runs on any connectivity change and redraws the mobile data icon. A device with no mobile
	 * network gives a null NetworkInfo, which the null check covers, and the CONNECTING and
	 * DISCONNECTING branches take no action.
	 */
	class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
						.getAction()))
					return;
				ConnectivityManager cm = (ConnectivityManager) appContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				State mobileState = mobile == null ? null : mobile.getState();
				if (mobileState == State.CONNECTING) {
				}
				if (mobileState == State.DISCONNECTING) {
				}
				refreshDataToggle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flips the local flag first, then drives torchSurface to match it and redraws the icon.
	 */
	private void toggleTorch() {
		torchOn = !torchOn;
		if (torchOn) {
			torchSurface.turnOnTorch();
		}else{
			torchSurface.turnOffTorch();
		}
		refreshTorchToggle();
	}

	@Override
	public boolean onLongClick(View v) {
		// Each long click opens the settings screen for its switch. Torch and any unlisted view
		// fall through to default and return false, which leaves the event unconsumed.
		switch (v.getId()) {
		case R.id.wifiSwitch:
			startSettingsActivity(Settings.ACTION_WIFI_SETTINGS);
			break;
		case R.id.mobileSwitch:
			startSettingsActivity(Settings.ACTION_WIRELESS_SETTINGS);
			break;
		case R.id.rotationSwitch:
			startSettingsActivity(Settings.ACTION_DISPLAY_SETTINGS);
			break;
		case R.id.muteSwitch:
			startSettingsActivity(Settings.ACTION_SOUND_SETTINGS);
			break;
		case R.id.lightSwitch:
			startSettingsActivity(Settings.ACTION_DISPLAY_SETTINGS);
			break;
		case R.id.blootoothSwitch:
			startSettingsActivity(Settings.ACTION_BLUETOOTH_SETTINGS);
			break;
		case R.id.gpsSwitch:
			startSettingsActivity(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			break;
		default:
			return false;
		}
		// Returning true consumes the long click that opened a settings screen, so the release
		// does not also toggle the switch.
		return true;
	}

	/**
	 * NEW_TASK is required to start an activity from a non-Activity context, and the panel is
	 * expanded afterwards. If the device has no screen for the action, startActivity throws; the
	 * exception is printed and ignored.
	 */
	private void startSettingsActivity(String action) {
		try {
			Intent intent = new Intent(action);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
			expandPanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests an ad only while the panel is shown and AdsStatus.isEnabled returns false. The
	 * clicker and close button are made visible only in onAdLoaded, which checks panelAdded again
	 * because the panel may have been hidden while the request was pending.
	 */
	private void loadAds() {
		if (panelAdded && !AdsStatus.getInstance(appContext).isEnabled()
				&& adsClicker != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (panelAdded && adsClicker != null) {
						adsClicker.setVisibility(View.VISIBLE);
						closeAds.setVisibility(View.VISIBLE);
						Analytics.logEvent(appContext, "s_a_s");
					}
				}
			});
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Hides the ad area; used by both ad click targets and by the hide_ads broadcast.
	 */
	private void hideAds() {
		if (panelAdded) {
			if (adsClicker != null) {
				adsClicker.setVisibility(View.GONE);
				closeAds.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Lets other components hide the ad area or start a new load by broadcasting one of the two
	 * actions registered in registerReceivers.
	 */
	class AdsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if ("com.dalrorio.pm.notification.hide_ads".equals(action)) {
					hideAds();
				} else if ("com.dalrorio.pm.notification.show_ads".equals(action)) {
					loadAds();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
