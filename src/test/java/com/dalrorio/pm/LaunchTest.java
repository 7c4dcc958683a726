/*
 * Robolectric tests that follow the launch chain screen by screen. FakeMainActivity starts
 * PmService, finishes and opens LoginActivity. On first run LoginActivity finishes and hands over
 * to WelcomeActivity, whose okay button stores the welcome flag and returns to login. Later
 * launches stay on login, asking for a new PIN. follow() pops the next started activity, checks
 * its class and builds it from that exact intent, so extras carry over. A second test checks the
 * licence link on the welcome screen.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Fails with a NullPointerException rather than an assertion message if nothing was started.
	 */
	private Activity follow(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void firstRunShowsWelcomeOnceThenPinSetup() {
		PmService.running = false; // a service of an earlier test may have left it set
		Activity main = Robolectric.buildActivity(FakeMainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(PmService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
		Activity login = follow(main, LoginActivity.class);
		// Before the welcome is accepted, login finishes straight away and hands over to the
		// welcome screen.
		assertTrue(login.isFinishing());
		Activity welcome = follow(login, WelcomeActivity.class);
		welcome.findViewById(R.id.okay).performClick();
		assertTrue(new PmSettings(welcome).isUserWelcomeShow());
		assertTrue(welcome.isFinishing());
		follow(welcome, LoginActivity.class);
		// On the second launch the welcome flag is set, so login stays open, starts nothing and
		// shows the set-password title, since no PIN is stored yet.
		login = follow(Robolectric.buildActivity(FakeMainActivity.class).setup().get(), LoginActivity.class);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(login.getString(R.string.set_password), ((TextView) login.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void licenceLinkOpensLicenceWhichBackCloses() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		TextView decline = welcome.findViewById(R.id.use_decline);
		Spanned text = (Spanned) decline.getText();
		// The decline text must hold exactly one clickable span, and that span must cover the
		// licence-agreement string.
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, spans.length);
		assertEquals(welcome.getString(R.string.license_agreement),
				text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		// Calling the span's onClick directly stands in for tapping the link.
		spans[0].onClick(decline);
		Activity licence = follow(welcome, LicenseAgreement.class);
		WebView web = licence.findViewById(R.id.webview);
		// The licence page is loaded from the app's bundled assets.
		assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
		licence.findViewById(R.id.back).performClick();
		// Back closes only the licence screen; the welcome screen beneath it stays open.
		assertTrue(licence.isFinishing());
		assertFalse(welcome.isFinishing());
	}
}
