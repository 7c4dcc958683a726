/*
 * Parses one purchase's JSON into fields and keeps the raw JSON and its signature beside them. The
 * opt* reads turn missing keys into "" or 0 instead of throwing. Only JSON that cannot be parsed
 * makes the constructor throw JSONException.
 */
package com.dalrorio.pm.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String itemType;
	String orderId;
	String packageName;
	String sku;
	long purchaseTime;
	int purchaseState;
	String developerPayload;
	String token;
	String originalJson;
	String signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(originalJson);
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
		// The token is read from "token" first, then from "purchaseToken". If neither key is
		// present it is "".
		token = o.optString("token", o.optString("purchaseToken"));
		this.signature = signature;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		// The output includes the raw JSON and the signature as well as the parsed fields.
		return "Purchase [mItemType=" + itemType + ", mOrderId=" + orderId + ", mPackageName=" + packageName
			   + ", mSku=" + sku + ", mPurchaseTime=" + purchaseTime + ", mPurchaseState=" + purchaseState
			   + ", mDeveloperPayload=" + developerPayload + ", mToken=" + token + ", mOriginalJson=" + originalJson
			   + ", mSignature=" + signature + "]";
	}
}
