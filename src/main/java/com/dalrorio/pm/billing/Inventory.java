/*
 * Holds SKU details and purchases, each keyed by SKU string. Package-private add methods fill it,
 * and callers read purchases by SKU or collect SKUs by item type.
 */
package com.dalrorio.pm.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

	Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	Inventory() {}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/**
	 * Scans every stored purchase, so the order follows the HashMap; a type with no match yields
	 * an empty list, never null.
	 */
	List<String> getSkusByType(String itemType) {
		List<String> result = new ArrayList<String>();
		for(Purchase p:purchaseMap.values()) {
			if(p.getItemType().equals(itemType)) {
				result.add(p.getSku());
			}
		}
		return result;
	}

	void addSkuDetails(SkuDetails d){
		skuDetailsMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		// A later purchase with the same SKU replaces the earlier one.
		purchaseMap.put(p.getSku(), p);
	}
}
