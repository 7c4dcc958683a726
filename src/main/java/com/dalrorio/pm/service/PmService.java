package com.dalrorio.pm.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;

import com.dalrorio.pm.AppFakeANRActivity;
import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.notification.NotificationPanel;
import com.dalrorio.pm.util.PmSettings;

/**
 * Runs privacy mode: watches which app is in the foreground and covers a hidden one with the fake
 * ANR screen, and shows the fake status-bar panel and the convenient switch.
 */
public class PmService extends Service {

	public static boolean running = false;

	/**
	 * The app the user has just unlocked; it stays unlocked until another app comes to the front.
	 */
	public static String launchedPackage;

	private PmSettings settings;
	private NotificationPanel panel;
	private Handler handler = new Handler();
	private boolean watching = false;

	private Runnable watchRunnable = new Runnable() {
		@Override
		public void run() {
			checkForegroundApp();
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		settings = new PmSettings(this);
		panel = new NotificationPanel(this);
		Analytics.start(this);
		AdsStatus.getInstance(this).checkPayStatus();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (action == null) {
			if (settings.isPrivacyModeEnabled()) {
				startPrivacyMode();
			} else {
				panel.showSwitchView();
			}
		} else if ("com.dalrorio.pm.start_privacy_mode".equals(action)) {
			startPrivacyMode();
		} else if ("com.dalrorio.pm.stop_privacy_mode".equals(action)) {
			stopPrivacyMode();
		} else if ("com.dalrorio.pm.start_privacy_mode_timing".equals(action)) {
			settings.setPrivacyModeEnabled(true);
			startPrivacyMode();
		} else if ("com.dalrorio.pm.start_convient_switch".equals(action)) {
			panel.showSwitchView();
		} else if ("com.dalrorio.pm.stop_convient_switch".equals(action)) {
			panel.hideSwitchView();
		} else if ("com.dalrorio.pm.start_notification_switch".equals(action)) {
			panel.show();
		} else if ("com.dalrorio.pm.stop_notification_switch".equals(action)) {
			panel.hide();
		}
		return START_STICKY;
	}

	private void startPrivacyMode() {
		if (!watching) {
			watching = true;
			handler.post(watchRunnable);
		}
		panel.show();
		panel.showSwitchView();
		panel.updatePanelHeight(getResources().getConfiguration().orientation);
	}

	private void stopPrivacyMode() {
		watching = false;
		handler.removeCallbacks(watchRunnable);
		panel.hide();
	}

	/**
	 * Covers a hidden app that has just come to the front, unless it is the app just unlocked.
	 * This app's own screens neither lock nor forget the unlock.
	 */
	private void checkForegroundApp() {
		String pkg = getForegroundPackage();
		if (pkg == null || pkg.equals(settings.getLastPkgName())) {
			return;
		}
		settings.setLastPkgName(pkg);
		if (pkg.equals(getPackageName()) || pkg.equals(launchedPackage)) {
			return;
		}
		launchedPackage = null;
		if (AppInfoProvider.getInstance(this).getAppInfo(pkg) != null) {
			Intent intent = new Intent(this, AppFakeANRActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pkg_name", pkg);
			startActivity(intent);
		}
	}

	/**
	 * The package of the last activity moved to the front in the past minute, from the usage-stats
	 * events; null when there is none.
	 */
	private String getForegroundPackage() {
		UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		UsageEvents events = usm.queryEvents(now - 60000, now);
		UsageEvents.Event event = new UsageEvents.Event();
		String pkg = null;
		while (events != null && events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				pkg = event.getPackageName();
			}
		}
		return pkg;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		panel.updatePanelHeight(newConfig.orientation);
	}

	@Override
	public void onDestroy() {
		stopPrivacyMode();
		panel.destroy();
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
