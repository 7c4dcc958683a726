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

	void startService(String sku, long time) throws Exception {
		InAppBillingService.ownedPurchases.clear();
		SubscriptionTest.own(sku, "pay_load_peek_plum", time);
		Robolectric.buildService(PmService.class).create();
	}

	@Test
	public void recheckStoresMonthAndYearEndDates() throws Exception {
		settings.setGooglePaySupport(true);
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneMonth(7000));
		startService("dalrorio_sub_yeah", 9000);
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneYear(9000));
		assertTrue(settings.isUserPaied());
	}

	@Test
	public void recheckRunsOnlyWhenSupportedAndDue() throws Exception {
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.idle(300);
		assertEquals(-1, settings.getUserPaiedEndTime());
		settings.setGooglePaySupport(true);
		long end = System.currentTimeMillis() + 100000;
		settings.setUserPaiedEndTime(end);
		settings.setUserPaiedCheckTime(System.currentTimeMillis());
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.idle(300);
		assertEquals(end, settings.getUserPaiedEndTime());
		settings.setUserPaiedCheckTime(System.currentTimeMillis() - 8L * 86400000);
		startService(SubscriptionTest.MONTH, 7000);
		SubscriptionTest.await(() -> settings.getUserPaiedEndTime() == AdsStatus.addOneMonth(7000));
	}
}
