// Stand-in for the Flurry analytics SDK, which can't be had here: it logs what it is given to
// android.util.Log under the tag "Analytics" and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "Analytics";

	/** Starts the analytics with the app's key. */
	public static void init(Context context, String apiKey) {
		Log.i(TAG, "start " + apiKey);
	}

	/** Opens a session. */
	public static void onStartSession(Context context) {
		Log.i(TAG, "session start " + context.getClass().getName());
	}

	/** Closes a session. */
	public static void onEndSession(Context context) {
		Log.i(TAG, "session end " + context.getClass().getName());
	}

	/** Logs an event with its parameters. */
	public static void logEvent(String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + " " + params);
	}

	/** Capture uncaught exceptions. */
	public static void setCaptureUncaughtExceptions(boolean enabled) {
		Log.i(TAG, "captureUncaughtExceptions " + enabled);
	}

	/** Continue session. */
	public static void setContinueSession(boolean enabled) {
		Log.i(TAG, "continueSession " + enabled);
	}

	/** Report location. */
	public static void setReportLocation(boolean enabled) {
		Log.i(TAG, "reportLocation " + enabled);
	}

	/** Log enabled. */
	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "logEnabled " + enabled);
	}

	/** Log level. */
	public static void setLogLevel(int level) {
		Log.i(TAG, "logLevel " + level);
	}

	/** Version name. */
	public static void setVersionName(String versionName) {
		Log.i(TAG, "versionName " + versionName);
	}

	/** User id. */
	public static void setUserId(String userId) {
		Log.i(TAG, "userId " + userId);
	}
}
