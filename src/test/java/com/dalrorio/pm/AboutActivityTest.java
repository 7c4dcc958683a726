/*
 * Checks that clicking either of the two link views on the About screen starts a single view
 * intent with an https address.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void bothLinksOpenBrowser() {
		ValidActivity.privacyModeActive = true;
		Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		for (int id : new int[] {R.id.tw, R.id.gp}) {
			a.findViewById(id).performClick();
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("https", view.getData().getScheme());
			// Draining the queue after each click proves that one click starts exactly one
			// activity.
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}
}
