/*
 * Keypad lock screen that asks for the password, with the hidden_app extra choosing what a correct
 * entry does. It can open the notification panel, stop privacy mode, or record the package name as
 * validated. Digits build enteredPsw, which is mirrored into pswInput. A text watcher unlocks as
 * soon as the entered hash matches the stored one, so an existing password needs no submit press.
 * submitPassword handles the two-step create-and-confirm flow when no password is stored. Pausing
 * finishes the screen, and back does nothing.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

public class ValidPswActivity extends BaseActivity implements
		OnClickListener {

	private TextView titleView;
	private TextView descView;
	private EditText pswInput;
	/**
	 * The typed digits live here; pswInput is only their display, and the watcher compares this
	 * field, not the EditText text.
	 */
	private String enteredPsw = "";

	private Button okayButton;
	private Button cancelButton;

	private String storedPsw;
	
	private int mode = 0; // 0=app lock, 1=noti lock, 2=close pm lock
	
	private String hiddenApp;
	private String pkgName;

	private PmSettings settings;
	private boolean confirmingNew; // whether is confirming new password
	private String firstEntry;
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new PmSettings(this);
		hiddenApp = getIntent().getStringExtra("hidden_app");
		pkgName = getIntent().getStringExtra("pkg_name");
		setContentView(R.layout.login);
		initViews();
		// The two special extras switch mode and replace hiddenApp with a display string for the
		// title; any other value is shown as is and keeps mode 0.
		if ("_privacy_master_notification".equals(hiddenApp)) {
			hiddenApp = getString(R.string.system_notificatios);
			titleView.setText(getString(R.string.valid_psw2, hiddenApp));
			mode = 1;
		} else if ("_privacy_master_close_switch".equals(hiddenApp)) {
			hiddenApp = getString(R.string.close_pm_switch);
			titleView.setText(getString(R.string.valid_psw2, hiddenApp));
			mode = 2;
		} else {
			titleView.setText(getString(R.string.valid_psw, hiddenApp));
		}
		
		// Read once; a password created in submitPassword is saved through settings and this field
		// is not updated.
		storedPsw = settings.getPassword();
		refreshHint();
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		descView = (TextView) findViewById(R.id.psw_desc);
		pswInput = (EditText) findViewById(R.id.psw);
		okayButton = (Button) findViewById(R.id.okay);
		// The okay button is labelled cancel and sends the user home; the cancel button is
		// labelled valid and submits the password.
		okayButton.setText(R.string.cancel);

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setText(R.string.valid);
		cancelButton.setVisibility(View.VISIBLE);

		findViewById(R.id.num0).setOnClickListener(this);
		findViewById(R.id.num1).setOnClickListener(this);
		findViewById(R.id.num2).setOnClickListener(this);
		findViewById(R.id.num3).setOnClickListener(this);
		findViewById(R.id.num4).setOnClickListener(this);
		findViewById(R.id.num5).setOnClickListener(this);
		findViewById(R.id.num6).setOnClickListener(this);
		findViewById(R.id.num7).setOnClickListener(this);
		findViewById(R.id.num8).setOnClickListener(this);
		findViewById(R.id.num9).setOnClickListener(this);
		findViewById(R.id.num_back).setOnClickListener(this);
		findViewById(R.id.num_clear).setOnClickListener(this);
		findViewById(R.id.okay).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		
		findViewById(R.id.cancel).setVisibility(View.GONE);
		
		pswInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every setText from the keypad, so with a stored hash of 1234 the
				// screen unlocks the moment the fourth digit is pressed.
				if (storedPsw.equals(PasswordHasher.hash(enteredPsw))) {
					onUnlocked();
				}
			}
		});
	}

	private void refreshHint() {
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.num0:
			appendDigit(0);
			break;

		case R.id.num1:
			appendDigit(1);
			break;

		case R.id.num2:
			appendDigit(2);
			break;

		case R.id.num3:
			appendDigit(3);
			break;

		case R.id.num4:
			appendDigit(4);
			break;

		case R.id.num5:
			appendDigit(5);
			break;

		case R.id.num6:
			appendDigit(6);
			break;

		case R.id.num7:
			appendDigit(7);
			break;

		case R.id.num8:
			appendDigit(8);
			break;

		case R.id.num9:
			appendDigit(9);
			break;

		case R.id.num_back:
			deleteDigit();
			break;

		case R.id.num_clear:
			clearInput();
			break;

		case R.id.okay:
			goHome();
			break;
			

		case R.id.cancel:
			submitPassword();
			break;
		}
	}

	private void appendDigit(int digit) {
		// The int is appended as its decimal digit, so 7 after 12 gives 127.
		enteredPsw += digit;
		pswInput.setText(enteredPsw);
	}

	private void deleteDigit() {
		// Back on an empty entry leaves it empty instead of failing on substring.
		if (!TextUtils.isEmpty(enteredPsw)) {
			enteredPsw = enteredPsw.substring(0, enteredPsw.length() - 1);
		}
		pswInput.setText(enteredPsw);
	}

	private void clearInput() {
		enteredPsw = "";
		pswInput.setText(enteredPsw);
	}

	private void submitPassword() {
		if (TextUtils.isEmpty(storedPsw)) { // create a new psw
			// The first submit saves the entry and clears the field for confirmation. For example,
			// 1234 then 1243 resets both and shows the mismatch text, while 1234 then 1234 stores
			// the hash.
			if (!confirmingNew) {
				confirmingNew = true;
				firstEntry = enteredPsw;
				clearInput();
				refreshHint();
			} else if (!firstEntry.equals(enteredPsw)) {
				confirmingNew = false;
				firstEntry = "";
				enteredPsw = "";
				clearInput();
				refreshHint();
				descView.setText(R.string.psw_confirm_fail);
			} else {
				settings.setPassword(PasswordHasher.hash(firstEntry));
				onUnlocked();
			}
		} else { // need check
			// A wrong entry is cleared so the next attempt starts from an empty field.
			if (storedPsw.equals(PasswordHasher.hash(enteredPsw))) {
				onUnlocked();
			} else {
				clearInput();
				refreshHint();
				descView.setText(R.string.psw_login_fail);
			}
		}
	}

	private void onUnlocked() {
		// finish comes first; the actions below still run on this activity as context.
		finish();
		
		if (mode == 1) {
			expandStatusBar();
			return;
		} else if (mode == 2) {
			// startService to stopPrivacyMode
			Intent intent = new Intent(this, PmService.class);
			intent.setAction("com.dalrorio.pm.stop_privacy_mode");
			startService(intent);
			settings.setPrivacyModeEnabled(false);
			Toast.makeText(this, R.string.privacy_mode_stoped, Toast.LENGTH_SHORT).show();
			return;
		} else if (mode == 0) { 
			// The package is shared through PmService's static field and also persisted in
			// settings.
			PmService.launchedPackage = pkgName;
			settings.setLastValidPkgName(pkgName);
			return;
		}
	}

	private void goHome() {
		finish();
		
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty override so back cannot dismiss the lock screen.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause closes the screen, so the password must be entered in one visit.
		finish();
	}

	private void expandStatusBar() {
		try {
			// StatusBarManager is reached by reflection. API 17 and later use
			// expandNotificationsPanel, and earlier versions use expand; any exception leaves the
			// panel closed.
			Object statusBar = getSystemService("statusbar");
			Class<?> statusBarManager = Class
					.forName("android.app.StatusBarManager");
			if (statusBarManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					Method expand = statusBarManager
							.getMethod("expandNotificationsPanel");
					expand.invoke(statusBar);
				} else {
					Method expand = statusBarManager.getMethod("expand");
					expand.invoke(statusBar);
				}
			}
		} catch (Exception e) {
			/* no op */
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero resources turn off the transition animation for every close, including those in
		// onPause and onUnlocked.
		overridePendingTransition(0,0);
	}
}
