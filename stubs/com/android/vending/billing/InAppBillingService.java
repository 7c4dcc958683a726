// Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid: billing and subscriptions supported, no purchase owned, and a purchase flow that ends without payment (the user cancels). Only test code fills ownedPurchases or sets paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers the billing calls the app makes, in the shape of the store's Bundles.
 */
public class InAppBillingService {
	/** Owned purchases as {type, sku, json, signature}. */
	public static final List<String[]> ownedPurchases = new ArrayList<String[]>();
	/** When true, getBuyIntent completes a purchase instead of ending canceled. */
	public static boolean paid = false;
	/** The result the store's screen would return for the last paid purchase. */
	public static Intent lastPurchaseResult;

	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> sigs = new ArrayList<String>();
		for (String[] p : ownedPurchases) {
			if (p[0].equals(type)) {
				skus.add(p[1]);
				data.add(p[2]);
				sigs.add(p[3]);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		if (!paid) {
			b.putInt("RESPONSE_CODE", 1);
			return b;
		}
		long now = System.currentTimeMillis();
		String json;
		try {
			json = new JSONObject().put("orderId", "standin." + now).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", now).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", "token." + now).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		ownedPurchases.add(new String[] {type, sku, json, ""});
		lastPurchaseResult = new Intent().putExtra("RESPONSE_CODE", 0)
			.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
				new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}
}
