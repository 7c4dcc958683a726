/*
 * Drives IabHelper against the test InAppBillingService, whose static owned-purchase list and paid
 * flag each test fills before it queries. query clears the shared result slot, runs the async
 * inventory query and polls until the callback has written it, so the assertions read the
 * callback's values. The tests check that items of both types land in one inventory, that a
 * purchase without token falls back to purchaseToken, and that bad purchase JSON yields
 * JSON_FAILED from a query and from a purchase result.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.dalrorio.pm.billing.IabHelper;
import com.dalrorio.pm.billing.IabResult;
import com.dalrorio.pm.billing.Inventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingJsonTest {
	IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "key");
	/**
	 * One-element arrays let the lambdas write their results where the test can read them.
	 */
	IabResult[] result = new IabResult[1];
	Inventory[] inv = new Inventory[1];

	@Before
	public void setUp() {
		// The service state is static and survives between tests, so it is reset before setup.
		InAppBillingService.ownedPurchases.clear();
		InAppBillingService.paid = false;
		helper.startSetup(null);
	}

	void query() throws Exception {
		// Cleared first so the wait cannot pass on the previous call's result.
		result[0] = null;
		helper.queryInventoryAsync((r, i) -> { result[0] = r; inv[0] = i; });
		SubscriptionTest.await(() -> result[0] != null);
	}

	@Test
	public void inventoryHoldsBothTypesAndTokenFallsBack() throws Exception {
		InAppBillingService.ownedPurchases.add(new String[] {"inapp", "a",
				"{\"productId\":\"a\",\"token\":\"t1\",\"purchaseToken\":\"p1\"}", ""});
		InAppBillingService.ownedPurchases.add(new String[] {"subs", "b",
				"{\"productId\":\"b\",\"purchaseToken\":\"p2\",\"purchaseState\":1}", ""});
		query();
		assertTrue(result[0].isSuccess());
		assertEquals("t1", inv[0].getPurchase("a").getToken());
		assertEquals("inapp", inv[0].getPurchase("a").getItemType());
		assertEquals("p2", inv[0].getPurchase("b").getToken());
		assertEquals("subs", inv[0].getPurchase("b").getItemType());
		assertEquals(1, inv[0].getPurchase("b").getPurchaseState());
	}

	@Test
	public void malformedJsonGivesFailure() throws Exception {
		InAppBillingService.ownedPurchases.add(new String[] {"subs", "b", "{bad", ""});
		query();
		assertEquals(IabHelper.JSON_FAILED, result[0].getResponse());
		assertNull(inv[0]);
		InAppBillingService.paid = true;
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		helper.launchPurchaseFlow(act, "b", "subs", 7, (r, p) -> { result[0] = r; assertNull(p); }, "x");
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{bad");
		// Request code 8 differs from the 7 the flow was launched with, so the helper does not
		// claim it. Code 7 is handled and reports the unparsable purchase data.
		assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, data));
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, data));
		assertEquals(IabHelper.JSON_FAILED, result[0].getResponse());
	}
}
