/*
 * Robolectric tests for the subscription recheck that PmService runs when it is created.
 * startService fills the fake billing service's owned purchases and then creates the service. The
 * tests wait for the stored paid end time to equal the purchase time plus a month or a year,
 * depending on the SKU. They also check that no recheck happens when the user is unpaid or was
 * checked recently, and that a recheck finding nothing owned clears the paid flag and the end
 * time.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;

import com.android.vending.billing.InAppBillingService;
import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayStatusTest {
	PmSettings settings = new PmSettings(RuntimeEnvironment.getApplication());

	/**
	 * Clears owned purchases so each call starts from a known billing state; a null sku leaves
	 * nothing owned. The service is only created, never sent a start command.
	 */
	void startService(String sku, long time) throws Exception {
		InAppBillingService.ownedPurchases.clear();
		if (sku != null) {
			SubscriptionTest.own(sku, "pay_load_peek_plum", time);
		}
		Robolectric.buildService(PmService.class).create();
	}

	@Test
	public void recheckStoresMonthAndYearEndDates() throws Exception {
		settings.setUserPaied(true);
		startService(SubscriptionTest.MONTH, 7000);
		// The recheck finishes after create returns, so the test polls until the stored end time
		// matches.
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneMonth(7000));
		startService("dalrorio_sub_yeah", 9000);
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneYear(9000));
		assertTrue(settings.isUserPaied());
	}

	@Test
	public void recheckRunsOnlyWhenPaidAndDueAndEndsALapsedSubscription() throws Exception {
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.idle(300);
		// Not paid, so no recheck runs and the end time keeps its unset value of -1.
		assertEquals(-1, settings.getUserPaiedEndTime());
		settings.setUserPaied(true);
		long end = System.currentTimeMillis() + 100000;
		settings.setUserPaiedEndTime(end);
		settings.setUserPaiedCheckTime(System.currentTimeMillis());
		startService(null, 0);
		SubscriptionTest.idle(300);
		// A check made just now is not due, so the stored end time is kept even though nothing is
		// owned.
		assertEquals(end, settings.getUserPaiedEndTime());
		assertTrue(settings.isUserPaied());
		// Moves the last check 8 days back (8 × 86400000 ms), which makes the next recheck due.
		settings.setUserPaiedCheckTime(System.currentTimeMillis() - 8L * 86400000);
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneMonth(7000));
		// checked just now, but past its end time with nothing owned any more
		startService(null, 0);
		SubscriptionTest.await(() -> !settings.isUserPaied());
		assertEquals(-1, settings.getUserPaiedEndTime());
	}
}
