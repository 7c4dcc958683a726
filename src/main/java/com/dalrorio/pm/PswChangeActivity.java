/*
 * Screen for changing the stored password. Tapping okay reads the three fields and shows a toast
 * for empty input, a new/confirm mismatch or a wrong old password. Otherwise it stores the hash of
 * the new password and closes. The old password is checked by hashing the typed text with
 * PasswordHasher and comparing it to the hash PmSettings returns, so the stored value and the
 * check must use the same hash.
 */
package com.dalrorio.pm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

public class PswChangeActivity extends CommonTitileActivity implements
		OnClickListener {

	private View okayButton;

	private PmSettings settings;
	private EditText oldPswInput;
	private EditText newPswInput;
	private EditText confirmPswInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; titleBar is only touched after that call
		// returns.
		setContentView(R.layout.psw_change);
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.psw_change);
		settings = new PmSettings(this);
		initViews();
		okayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitChange();
			}
		});
	}

	private void initViews() {
		okayButton = findViewById(R.id.btn_okay);
		oldPswInput = (EditText) findViewById(R.id.old);
		newPswInput = (EditText) findViewById(R.id.new_psw);
		confirmPswInput = (EditText) findViewById(R.id.confirm);
	}

	private void submitChange() {
		String oldPsw = oldPswInput.getText().toString();
		String newPsw = newPswInput.getText().toString();
		String confirm = confirmPswInput.getText().toString();
		// All three fields must be non-empty before any comparison or hashing happens.
		if (TextUtils.isEmpty(oldPsw) || TextUtils.isEmpty(newPsw)
				|| TextUtils.isEmpty(confirm)) {
			Toast.makeText(this, R.string.pls_input_psw, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!newPsw.equals(confirm)) { // psw not match
			Toast.makeText(this, R.string.new_psw_not_match, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		// check old password
		if (!settings.getPassword().equals(PasswordHasher.hash(oldPsw))) {
			Toast.makeText(this, R.string.psw_login_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		// Only the hash is saved, in the same form that the old-password check above compares
		// against.
		settings.setPassword(PasswordHasher.hash(newPsw));
		Toast.makeText(this, R.string.psw_change_sucess, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	/**
	 * Clicks on okay go through the anonymous listener set in onCreate; this method only reads the
	 * view id.
	 */
	@Override
	public void onClick(View v) {
		v.getId();
	}

}
