/*
 * Tests the subscription screen against InAppBillingService, whose static fields hold the owned
 * purchases, whether a buy succeeds and the last purchase result; reset clears them before each
 * test. own adds a purchase record as JSON. open builds UserActivity and waits until a paid check
 * time is stored and the latest dialog has closed. tap clicks a view and waits for its dialog to
 * close. The tests check which user panel is visible and the stored end time, and one checks that
 * a subscriber can hide eleven apps.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.util.PmSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
	/**
	 * Monthly product id, used as the sku of the purchases that own adds.
	 */
	static final String MONTH = "dalrorio_sub_month";
	PmSettings settings;

	@Before
	public void reset() {
		InAppBillingService.ownedPurchases.clear();
		InAppBillingService.paid = false;
		InAppBillingService.lastPurchaseResult = null;
		settings = new PmSettings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Polls up to 250 times with a 20 ms sleep each, giving background work about 5 seconds of
	 * real time before the final assertion fails.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			idle(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Runs the queued main-looper tasks, sleeps so work on other threads has time to post back,
	 * then runs what was posted.
	 */
	static void idle(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void own(String sku, String payload, long time) throws Exception {
		String json = new JSONObject().put("productId", sku).put("purchaseTime", time)
				.put("purchaseState", 0).put("developerPayload", payload).toString();
		// Each entry is a four-element array: item type, sku, purchase JSON and an empty string.
		InAppBillingService.ownedPurchases.add(new String[] {"subs", sku, json, ""});
	}

	UserActivity open() throws Exception {
		UserActivity a = Robolectric.buildActivity(UserActivity.class).setup().get();
		// The check time is read as -1 until the paid check has run, so the wait ends only after
		// that check and once its dialog is gone.
		await(() -> settings.getUserPaiedCheckTime() != -1 && !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	boolean senior(Activity a) {
		return a.findViewById(R.id.senior_user).getVisibility() == View.VISIBLE
				&& a.findViewById(R.id.normal_user).getVisibility() == View.GONE;
	}

	void tap(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unpaidAndUnmarkedPurchasesGiveNoPremium() throws Exception {
		// The owned purchase carries payload "other" and paid is false, so neither the record nor
		// the two upgrade taps may grant premium.
		own(MONTH, "other", 1000);
		UserActivity a = open();
		tap(a, R.id.upgrade_month);
		tap(a, R.id.upgrade_year);
		assertFalse(senior(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.normal_user).getVisibility());
		assertFalse(settings.isUserPaied());
	}

	@Test
	public void paidYearPurchaseShowsSenior() throws Exception {
		// With paid set, the purchase flow leaves a result in lastPurchaseResult, and the test
		// feeds it back below.
		InAppBillingService.paid = true;
		UserActivity a = open();
		assertNull("opening alone buys nothing", shadowOf(a).getNextStartedActivityForResult());
		tap(a, R.id.upgrade_year);
		ShadowActivity.IntentForResult store = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.vending.billing.PURCHASE", store.intent.getAction());
		Intent result = InAppBillingService.lastPurchaseResult;
		// Robolectric runs no store, so the recorded result is passed to onActivityResult by hand
		// with the request code the activity used.
		a.onActivityResult(store.requestCode, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(senior(a));
		long t = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA")).getLong("purchaseTime");
		// The expected end is derived from the purchase's own time in the returned JSON, not from
		// the current clock.
		assertEquals(AdsStatus.addOneYear(t), settings.getUserPaiedEndTime());
		assertEquals(a.getString(R.string.buy_suc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedSubscriptionLiftsHiddenAppLimit() throws Exception {
		// With this payload, an owned monthly purchase alone makes the user senior on open, and
		// the end becomes one month after purchaseTime 5000.
		own(MONTH, "pay_load_peek_plum", 5000);
		UserActivity a = open();
		assertTrue(senior(a));
		assertEquals(AdsStatus.addOneMonth(5000), settings.getUserPaiedEndTime());
		// Installs eleven packages so the hidden-app list has eleven rows, then expects a
		// subscriber to be able to hide all of them.
		for (int i = 0; i < 11; i++) {
			PackageInfo p = new PackageInfo();
			p.packageName = "app.n" + i;
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = p.packageName;
			p.applicationInfo.nonLocalizedLabel = "App " + i;
			shadowOf(a.getPackageManager()).installPackage(p);
		}
		HidenAppActivity h = Robolectric.buildActivity(HidenAppActivity.class).setup().get();
		ListView list = h.findViewById(R.id.list);
		// The adapter appears only once the app list has loaded, so the test waits for it before
		// tapping rows.
		await(() -> list.getAdapter() != null);
		for (int i = 0; i < 11; i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox_ly).performClick();
		}
		assertEquals(11, AppInfoProvider.getInstance(h).getHiddenApps().size());
	}
}
