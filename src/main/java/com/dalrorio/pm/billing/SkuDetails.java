/*
 * Parses one product's JSON into fields, with missing keys read as "". Only the sku has a getter.
 * toString returns the raw JSON, and the constructor throws only on JSON that cannot be parsed.
 */
package com.dalrorio.pm.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String originalJson;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		originalJson = jsonSkuDetails;
		JSONObject o = new JSONObject(originalJson);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + originalJson;
	}
}
