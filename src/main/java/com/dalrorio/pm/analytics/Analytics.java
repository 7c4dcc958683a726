/*
 * Wraps the Flurry analytics agent in static helpers and keeps no state of its own. start
 * configures the agent and initialises it. startSession and endSession mark the bounds of a
 * session. logEvent and logEventWithStatus send named events. Each event carries a fresh parameter
 * map from buildCommonParams, whose device id comes from DeviceIdHelper.
 */
package com.dalrorio.pm.analytics;

import android.content.Context;
import android.util.Log;

import com.dalrorio.pm.util.PmUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

	/**
	 * The settings are applied before the final call so that they are in place before it runs.
	 * Calling getDeviceId may touch settings, storage and the telephony service.
	 */
	public static void start(Context context) {
		Analytics.setCaptureUncaughtExceptions(false);
		Analytics.setReportLocation(false);
		Analytics.setLogEnabled(true);
		Analytics.setLogLevel(Log.VERBOSE);
		Analytics.setVersionName(PmUtils.getAppVersionName(context));
		// The user id is the same string that buildCommonParams puts under "deviceId", so events
		// and the Flurry user share one identifier.
		Analytics.setUserId(DeviceIdHelper.getDeviceId(context));
		Analytics.setContinueSession(true);
		FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Each call rebuilds the map and calls getDeviceId again, which can repeat settings or file
	 * access.
	 */
	public static Map<String, String> buildCommonParams(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("conutry", PmUtils.getCountryCode());
		// The channel value is fixed at "1" for every event.
		params.put("channel", "1");
		params.put("deviceId", DeviceIdHelper.getDeviceId(context));
		params.put("version", PmUtils.getAppVersionName(context));
		params.put("language", PmUtils.getCountryCode());
		return params;
	}

	public static void startSession(Context context) {
		FlurryAgent.onStartSession(context);
	}

	public static void endSession(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent(Context context, String event) {
		FlurryAgent.logEvent(event, buildCommonParams(context));
	}

	/**
	 * The status values are inverted against the flag: success sends "0" and failure sends "1".
	 * For example, logEventWithStatus(ctx, "pay", false) sends the five common keys plus status=1,
	 * six entries in all.
	 */
	public static void logEventWithStatus(Context context, String event, boolean success) {
		Map<String, String> params = buildCommonParams(context);
		if (success) {
			params.put("status", "0");
		} else {
			params.put("status", "1");
		}
		FlurryAgent.logEvent(event, params);

	}

	public static void setLogEnabled(boolean enabled) {
		FlurryAgent.setLogEnabled(enabled);
	}

	public static void setCaptureUncaughtExceptions(boolean enabled) {
		FlurryAgent.setCaptureUncaughtExceptions(enabled);
	}

	public static void setContinueSession(boolean enabled) {
		FlurryAgent.setContinueSession(enabled);
	}

	public static void setUserId(String userId) {
		FlurryAgent.setUserId(userId);
	}

	public static void setLogLevel(int logLevel) {
		FlurryAgent.setLogLevel(logLevel);
	}

	public static void setReportLocation(boolean enabled) {
		FlurryAgent.setReportLocation(enabled);
	}

	public static void setVersionName(String versionName) {
		FlurryAgent.setVersionName(versionName);
	}
}
