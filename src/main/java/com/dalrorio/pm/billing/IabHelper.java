/*
 * Wraps the store's billing service in three flows that share the service connection and the
 * subscriptions flag. startSetup must run first; before it, both the inventory query and the
 * purchase launch report BILLING_UNAVAILABLE. queryInventoryAsync reads owned purchases on a
 * worker thread, in-app first and then subscriptions, into one Inventory, and posts the outcome to
 * the main thread. launchPurchaseFlow remembers the request code, item type and listener of a
 * single pending purchase. The Activity's result must then be passed to handleActivityResult,
 * which matches it, delivers it once and clears the pending state.
 */
package com.dalrorio.pm.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's billing service: setup, owned purchases and the purchase flow. The public
 * key is only kept; purchases are not signature-checked here.
 */
public class IabHelper {
	/**
	 * Non-negative codes come from the store, and IabResult.describe names some of them. Negative
	 * codes are made here and always carry their own message, since describe calls them Unknown.
	 */
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int BILLING_UNAVAILABLE = 3;
	public static final int BAD_RESPONSE = -1001;
	public static final int JSON_FAILED = -1002;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int UNKNOWN_PURCHASE_RESPONSE = -1008;

	private static final String TAG = "IabHelper";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public interface SetupFinishedListener {
		void onSetupFinished(IabResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase info);
	}

	Context context;
	String publicKey;
	InAppBillingService service;
	boolean debug;
	boolean setupDone;
	boolean subscriptions;
	/**
	 * Volatile because it is set on the calling thread and cleared on the main thread.
	 */
	volatile boolean asyncInProgress;
	/**
	 * These three fields are set only after a buy intent is granted. They are cleared when the
	 * result is handled or the intent fails to send.
	 */
	int requestCode;
	String purchaseType;
	PurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeping the application context means the helper holds no Activity.
		context = ctx.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void setDebugLogging(boolean enable) {
		debug = enable;
	}

	void log(String msg) {
		if (debug) Log.d(TAG, msg);
	}

	/**
	 * Connects to the store and reports whether in-app billing is supported.
	 */
	public void startSetup(SetupFinishedListener listener) {
		service = new InAppBillingService(context);
		String pkg = context.getPackageName();
		int code = service.isBillingSupported(3, pkg, "inapp");
		setupDone = code == OK;
		// Short-circuit: subscriptions are asked about only when in-app billing is supported, so
		// subscriptions is never true while setupDone is false.
		subscriptions = setupDone && service.isBillingSupported(3, pkg, "subs") == OK;
		log("Setup: response " + code + ", subscriptions " + subscriptions);
		// Only the in-app code is reported, so success here says nothing about subscriptions.
		if (listener != null) listener.onSetupFinished(new IabResult(code, null));
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public boolean isConnected() {
		return service != null;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public boolean subscriptionsSupported() {
		return subscriptions;
	}

	/**
	 * Reads the owned purchases on a background thread and reports on the main thread. On failure
	 * the inventory passed is null.
	 */
	public void queryInventoryAsync(final InventoryListener listener) {
		// Set before the thread starts so that isAsyncInProgress is true as soon as this returns.
		asyncInProgress = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult r;
				try {
					r = service == null ? new IabResult(BILLING_UNAVAILABLE, "Billing not set up")
						: queryPurchases(inv, "inapp");
					// A failed subscription query turns the whole result into a failure, so the
					// in-app purchases already read are dropped and the listener gets null.
					if (r.isSuccess() && subscriptions) r = queryPurchases(inv, "subs");
				} catch (JSONException e) {
					r = new IabResult(JSON_FAILED, "Failed to parse purchase data");
				}
				final IabResult result = r;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Cleared on the main thread just before the listener runs, so the
						// listener sees no query in progress.
						asyncInProgress = false;
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Reads one page per call and follows INAPP_CONTINUATION_TOKEN until the store returns none. A
	 * failing page returns its code at once, and purchases from earlier pages stay in inv.
	 */
	IabResult queryPurchases(Inventory inv, String type) throws JSONException {
		String token = null;
		do {
			Bundle b = service.getPurchases(3, context.getPackageName(), type, token);
			int code = b.getInt(RESPONSE_CODE, BAD_RESPONSE);
			if (code != OK) return new IabResult(code, null);
			ArrayList<String> skus = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index, so their sizes must match. The SKU
			// list is only checked for presence.
			if (skus == null || data == null || sigs == null || data.size() != sigs.size()) {
				return new IabResult(BAD_RESPONSE, "Bad purchase list");
			}
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new Purchase(type, data.get(i), sigs.get(i)));
			}
			token = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (token != null);
		log("Owned " + type + " purchases read");
		return new IabResult(OK, null);
	}

	/**
	 * Opens the store's purchase screen. The outcome arrives through handleActivityResult, or at
	 * once when the store refuses.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		if (service == null) {
			listener.onPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing not set up"), null);
			return;
		}
		Bundle b = service.getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
		int code = b.getInt(RESPONSE_CODE, BAD_RESPONSE);
		log("Buy intent for " + sku + ": response " + code);
		if (code != OK) {
			listener.onPurchaseFinished(new IabResult(code, null), null);
			return;
		}
		// Stored before the store screen opens, so that handleActivityResult can match the result
		// that comes back.
		this.requestCode = requestCode;
		purchaseType = itemType;
		purchaseListener = listener;
		PendingIntent pi = b.getParcelable("BUY_INTENT");
		try {
			act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so that no later result is delivered for a purchase that never started.
			purchaseListener = null;
			listener.onPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send intent"), null);
		}
	}

	/**
	 * Passes the store screen's result to the pending purchase listener.
	 * @return false if requestCode isn't the pending purchase's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseFinishedListener listener = purchaseListener;
		if (listener == null || requestCode != this.requestCode) return false;
		// Cleared before the callback, so a repeated result with the same request code returns
		// false and is not delivered twice.
		purchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// Checks run in order: cancel, any other non-OK result, missing intent, store response
		// code, missing purchase JSON, then parsing.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELED, null);
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
		} else if (data == null) {
			result = new IabResult(BAD_RESPONSE, "No purchase data");
		} else {
			int code = data.getIntExtra(RESPONSE_CODE, BAD_RESPONSE);
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (code != OK) {
				result = new IabResult(code, null);
			} else if (json == null) {
				result = new IabResult(BAD_RESPONSE, "No purchase data");
			} else {
				try {
					// The type comes from the launch, because the result intent does not carry it.
					purchase = new Purchase(purchaseType, json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
					result = new IabResult(OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(JSON_FAILED, "Failed to parse purchase data");
				}
			}
		}
		log("Purchase result: " + result);
		listener.onPurchaseFinished(result, purchase);
		return true;
	}
}
