/*
 * Robolectric tests for the hidden-app list. The tests install fake packages, wait for the list to
 * fill, tick rows, and check ordering, persistence through HiddenAppStore and AppInfoProvider, the
 * premium gate on an eleventh app, search, the privacy-mode button, ads and the review prompt.
 * start() polls with idle(), which both advances the main looper and sleeps in real time, because
 * the list and icons arrive after setup returns. row() scrolls a label into view and maps it to a
 * child view, and tick() clicks a row's checkbox area and reports the check state afterwards.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.db.HiddenAppStore;
import com.dalrorio.pm.model.AppInfo;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidenAppActivityTest {

	private Application app;
	private PmSettings settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		settings = new PmSettings(app);
		// Sets the flag the login tests show a successful PIN entry sets, so the screen opens as
		// if already unlocked.
		ValidActivity.privacyModeActive = true;
		// Labels are mixed-case and given unsorted; the list must show them as Apple, banana,
		// cherry, so its sort ignores case.
		install("banana", "Apple", "cherry");
	}

	/**
	 * Each label becomes package "pkg." plus the label. Its label is set as nonLocalizedLabel, so
	 * no string resource is needed.
	 */
	static void install(String... labels) {
		for (String l : labels) {
			PackageInfo p = new PackageInfo();
			p.packageName = "pkg." + l;
			p.applicationInfo = new ApplicationInfo();
			p.applicationInfo.packageName = p.packageName;
			p.applicationInfo.nonLocalizedLabel = l;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		}
	}

	/**
	 * Advances simulated time by 20 ms, then sleeps 20 ms of real time so background threads can
	 * post their results to the looper.
	 */
	static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	}

	static HidenAppActivity start() throws Exception {
		HidenAppActivity a = Robolectric.buildActivity(HidenAppActivity.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		// Waits at most 250 rounds, about 5 s of real sleep, for the first rows to appear.
		for (int i = 0; i < 250 && list.getChildCount() == 0; i++) {
			idle();
		}
		while (shadowOf(a.getApplication()).getNextStartedService() != null);
		return a;
	}

	static List<String> labels(HidenAppActivity a) {
		List<String> labels = new ArrayList<String>();
		ListView list = a.findViewById(R.id.list);
		for (AppInfo info : ((HidenAppActivity.AppListAdapter) list.getAdapter()).getApps()) {
			labels.add(info.label);
		}
		return labels;
	}

	/**
	 * Scrolls the label's adapter position into view so a row view exists for it. It then converts
	 * that position to a child index by subtracting the first visible position.
	 */
	static View row(HidenAppActivity a, String label) throws Exception {
		ListView list = a.findViewById(R.id.list);
		int p = labels(a).indexOf(label);
		list.setSelection(p);
		idle();
		return list.getChildAt(p - list.getFirstVisiblePosition());
	}

	static boolean tick(HidenAppActivity a, String label) throws Exception {
		// The row is looked up again after the click because hiding an app can move it to the top
		// of the list.
		row(a, label).findViewById(R.id.checkbox_ly).performClick();
		return ((CheckBox) row(a, label).findViewById(R.id.check_box)).isChecked();
	}

	@Test
	public void tickedAppIsHiddenAcrossRestartsUntilUnticked() throws Exception {
		// A distinct drawable instance lets the test check by identity that this package's icon
		// reached its row.
		ColorDrawable icon = new ColorDrawable(1);
		shadowOf(app.getPackageManager()).setUnbadgedApplicationIcon("pkg.cherry", icon);
		HidenAppActivity a = start();
		assertEquals(Arrays.asList("Apple", "banana", "cherry"), labels(a));
		ImageView iconView = row(a, "cherry").findViewById(R.id.appIcon);
		// Icons load after the rows do, so this polls until the cherry row shows the icon.
		for (int i = 0; i < 250 && iconView.getDrawable() != icon; i++) {
			idle();
		}
		assertSame(icon, iconView.getDrawable());
		assertNotSame(icon, ((ImageView) row(a, "Apple").findViewById(R.id.appIcon)).getDrawable());

		assertTrue(tick(a, "cherry"));
		// A hidden app moves to the top, ahead of the alphabetical rest.
		assertEquals(Arrays.asList("cherry", "Apple", "banana"), labels(a));
		// A fresh activity keeps cherry hidden and on top, so the choice is stored rather than
		// kept only in the view.
		a = start();
		assertEquals(Arrays.asList("cherry", "Apple", "banana"), labels(a));
		assertFalse(tick(a, "cherry"));
		a = start();
		// Once unticked, cherry goes back to its alphabetical place and stays unchecked after a
		// restart.
		assertEquals(Arrays.asList("Apple", "banana", "cherry"), labels(a));
		assertFalse(((CheckBox) row(a, "cherry").findViewById(R.id.check_box)).isChecked());
	}

	@Test
	public void aTapOnTheCheckBoxHidesTheApp() throws Exception {
		HidenAppActivity a = start();
		View box = row(a, "Apple").findViewById(R.id.check_box);
		// Dispatches a down and an up event at the checkbox's centre through the checkbox area.
		// The tap therefore goes through real touch handling rather than performClick.
		float x = box.getLeft() + box.getWidth() / 2f, y = box.getTop() + box.getHeight() / 2f;
		View area = row(a, "Apple").findViewById(R.id.checkbox_ly);
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(((CheckBox) row(a, "Apple").findViewById(R.id.check_box)).isChecked());
		assertNotNull(AppInfoProvider.getInstance(app).getAppInfo("pkg.Apple"));
	}

	@Test
	public void eleventhAppNeedsPremium() throws Exception {
		// With eight more packages there are eleven apps; ten are stored as hidden first, so
		// ticking cherry would make eleven.
		install("d", "e", "f", "g", "h", "i", "j", "k");
		for (String l : Arrays.asList("banana", "Apple", "d", "e", "f", "g", "h", "i", "j", "k")) {
			HiddenAppStore.getInstance(app).addApp("pkg." + l);
		}
		HidenAppActivity a = start();
		// Without premium the tick is refused and nothing is stored. The dialog it shows leads to
		// UserActivity.
		assertFalse(tick(a, "cherry"));
		assertNull(AppInfoProvider.getInstance(app).getAppInfo("pkg.cherry"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Setting the paid flag lifts the limit at once, without restarting the screen.
		settings.setUserPaied(true);
		assertTrue(tick(a, "cherry"));
		assertNotNull(AppInfoProvider.getInstance(app).getAppInfo("pkg.cherry"));
	}

	@Test
	public void searchFiltersByLabelIgnoringCase() throws Exception {
		HidenAppActivity a = start();
		((ViewGroup) a.findViewById(R.id.menu_view)).getChildAt(0).performClick();
		EditText search = a.findViewById(R.id.search_text);
		// "A" matches Apple and banana but not cherry, and "cH" matches cherry: a case-insensitive
		// substring match on the label.
		search.setText("A");
		assertEquals(Arrays.asList("Apple", "banana"), labels(a));
		search.setText("cH");
		assertEquals(Arrays.asList("cherry"), labels(a));
		// A tick in the filtered list hides the app shown there.
		assertTrue(tick(a, "cherry"));
		assertNotNull(AppInfoProvider.getInstance(app).getAppInfo("pkg.cherry"));
		// Leaving search restores the full list, with the app ticked during the search now at the
		// top.
		a.onBackPressed();
		assertEquals(Arrays.asList("cherry", "Apple", "banana"), labels(a));
	}

	@Test
	public void privacyButtonTogglesModeAndService() throws Exception {
		// The tips are marked as already seen, so the button toggles privacy mode directly.
		settings.setUserTipsShowed(true);
		HidenAppActivity a = start();
		// An app is ticked first, because the button needs at least one hidden app.
		tick(a, "Apple");
		Button button = a.findViewById(R.id.start_pricavy_btn);
		button.performClick();
		assertTrue(settings.isPrivacyModeEnabled());
		assertEquals(a.getString(R.string.privacy_mode_stop), button.getText().toString());
		assertEquals("com.dalrorio.pm.start_privacy_mode", shadowOf(app).getNextStartedService().getAction());
		button.performClick();
		assertFalse(settings.isPrivacyModeEnabled());
		assertEquals(a.getString(R.string.privacy_mode_start), button.getText().toString());
		assertEquals("com.dalrorio.pm.stop_privacy_mode", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void privacyButtonNeedsAnAppThenShowsTipsFirst() throws Exception {
		HidenAppActivity a = start();
		Button button = a.findViewById(R.id.start_pricavy_btn);
		button.performClick();
		// With nothing hidden, the button only shows a toast and starts nothing.
		assertEquals(a.getString(R.string.pls_select_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		tick(a, "Apple");
		button.performClick();
		// With an app hidden but the tips not yet seen, the button opens the tips screen instead,
		// leaving privacy mode off and the service unstarted.
		assertEquals(UsertipsFirstActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(settings.isPrivacyModeEnabled());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Reports whether any message under the "Analytics" log tag starts with the given event
	 * prefix. The ad tests use it as a sign that the ad was shown.
	 */
	static boolean adLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			if (item.msg.startsWith("event s_a_s")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void adShownWithoutPremium() throws Exception {
		HidenAppActivity a = start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
		assertTrue(adLogged());
	}

	@Test
	public void noAdWithPremium() throws Exception {
		settings.setUserPaied(true);
		HidenAppActivity a = start();
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		assertFalse(adLogged());
	}

	/**
	 * Registers a handler for the market details URI, so the app can find something to open the
	 * review link with.
	 */
	private void addMarket() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "market";
		info.activityInfo.name = "Market";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.dalrorio.pm")), info);
	}

	/**
	 * Returns null when no dialog has been shown, otherwise the text of its msg view.
	 */
	private String reviewMessage() {
		return ShadowDialog.getLatestDialog() == null ? null
				: ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg)).getText().toString();
	}

	@Test
	public void everyThousandthLaunchAsksForReview() throws Exception {
		addMarket();
		// Each start raises the count by one: 998 becomes 999 with no prompt, then 1000 with the
		// prompt.
		settings.setUserEnterMainCount(998);
		start();
		assertNull(reviewMessage());
		start();
		assertEquals(1000, settings.getUserEnterMainCount());
		assertEquals(app.getString(R.string.market_review_msg), reviewMessage());
		assertEquals(app.getString(R.string.market_review),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_okay).performClick();
		// Confirming the dialog opens the market details page for the app's package.
		assertEquals("market://details?id=com.dalrorio.pm", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void reviewWaitsForAMarketApp() throws Exception {
		// The first start reaches 1000 but finds no market app, so no dialog appears and the
		// prompt is left pending.
		settings.setUserEnterMainCount(999);
		start();
		assertNull(reviewMessage());
		assertTrue(settings.isShouldShowMarketReview());
		start();
		// The prompt stays pending on the next start, even though the count has moved past 1000.
		assertNull(reviewMessage());
		addMarket();
		start();
		// Once a market app exists the pending prompt is shown and the pending flag is cleared.
		assertEquals(app.getString(R.string.market_review_msg), reviewMessage());
		assertFalse(settings.isShouldShowMarketReview());
	}
}
