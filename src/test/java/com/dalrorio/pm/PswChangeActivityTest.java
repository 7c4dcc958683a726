/*
 * Drives the password-change screen under Robolectric. setUp builds the activity and stores the
 * hash of "1234" as the current password. submit fills the old, new and confirm fields, clicks
 * okay and checks which toast appeared. The tests then check whether the stored hash changed and
 * whether the screen finished.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PswChangeActivityTest {

	private Activity a;
	private PmSettings settings;

	@Before
	public void setUp() {
		// These static fields are set before setup() runs the create, start and resume callbacks,
		// so those callbacks already see them. Being static, they would otherwise carry over from
		// earlier tests.
		ValidActivity.privacyModeActive = true;
		ValidActivity.pauseTimeMillis = -1;
		a = Robolectric.buildActivity(PswChangeActivity.class).setup().get();
		settings = new PmSettings(a);
		// Only the hash is stored, so the tests compare settings.getPassword() against
		// PasswordHasher.hash of the PIN they expect.
		settings.setPassword(PasswordHasher.hash("1234"));
	}

	private void submit(String old, String newPsw, String confirm, int toast) {
		((EditText) a.findViewById(R.id.old)).setText(old);
		((EditText) a.findViewById(R.id.new_psw)).setText(newPsw);
		((EditText) a.findViewById(R.id.confirm)).setText(confirm);
		a.findViewById(R.id.btn_okay).performClick();
		// ShadowToast keeps only the latest text, so each submit checks the message from its own
		// click.
		assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightOldPinStoresNewHash() {
		submit("1234", "9876", "9876", R.string.psw_change_sucess);
		assertEquals(PasswordHasher.hash("9876"), settings.getPassword());
		assertTrue(a.isFinishing());
	}

	@Test
	public void badEntriesKeepOldPin() {
		// There are three failures on one screen: an empty confirmation, a mismatched confirmation
		// and a wrong old PIN. None of them may change the hash or finish the screen.
		submit("1234", "9876", "", R.string.pls_input_psw);
		submit("1234", "9876", "9875", R.string.new_psw_not_match);
		submit("4321", "9876", "9876", R.string.psw_login_fail);
		assertEquals(PasswordHasher.hash("1234"), settings.getPassword());
		assertFalse(a.isFinishing());
	}
}
