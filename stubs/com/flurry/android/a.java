// Stand-in for the Flurry analytics SDK, which can't be had here: it logs what it is given to
// android.util.Log under the tag "Analytics" and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class a {

	private static final String TAG = "Analytics";

	/** Starts the analytics with the app's key. */
	public static void a(Context context, String apiKey) {
		Log.i(TAG, "start " + apiKey);
	}

	/** Opens a session. */
	public static void a(Context context) {
		Log.i(TAG, "session start " + context.getClass().getName());
	}

	/** Closes a session. */
	public static void b(Context context) {
		Log.i(TAG, "session end " + context.getClass().getName());
	}

	/** Logs an event with its parameters. */
	public static void a(String event, Map<String, String> params) {
		Log.i(TAG, "event " + event + " " + params);
	}

	/** Capture uncaught exceptions. */
	public static void a(boolean enabled) {
		Log.i(TAG, "captureUncaughtExceptions " + enabled);
	}

	/** Continue session. */
	public static void b(boolean enabled) {
		Log.i(TAG, "continueSession " + enabled);
	}

	/** Report location. */
	public static void c(boolean enabled) {
		Log.i(TAG, "reportLocation " + enabled);
	}

	/** Log enabled. */
	public static void d(boolean enabled) {
		Log.i(TAG, "logEnabled " + enabled);
	}

	/** Log level. */
	public static void a(int level) {
		Log.i(TAG, "logLevel " + level);
	}

	/** Version name. */
	public static void a(String versionName) {
		Log.i(TAG, "versionName " + versionName);
	}

	/** User id. */
	public static void b(String userId) {
		Log.i(TAG, "userId " + userId);
	}
}
