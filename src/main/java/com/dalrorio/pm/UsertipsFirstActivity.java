/*
 * Tip screen where the user toggles the shortcut switcher and the notification switcher and can
 * start privacy mode. Turning a switch on applies at once. Turning one off first shows a shared
 * yes/no dialog, and pendingSwitch records which switch the yes button should turn off. The
 * privacy button enables privacy mode, sends PmService the start action, marks the tips as shown
 * and closes the screen.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.view.PmDialog;

public class UsertipsFirstActivity extends CommonTitileActivity implements
		OnClickListener {

	private CheckBox shortcutCheckbox, notificationCheckbox;
	private View shortcutRow, notificationRow;
	private PmSettings settings;
	private PmDialog confirmDialog;

	/**
	 * 1 means the notification switcher and 2 the shortcut switcher is waiting for confirmation to
	 * turn off.
	 */
	private int pendingSwitch;

	private View privacyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notification_switcher_tips);
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.switcher_tips);

		settings = new PmSettings(this);
		initViews();
		shortcutRow.setOnClickListener(this);
		notificationRow.setOnClickListener(this);
		privacyButton.setOnClickListener(this);
	}

	private void initViews() {
		shortcutRow = findViewById(R.id.switch_shortcut);
		shortcutCheckbox = (CheckBox) findViewById(R.id.sc_checkbox);
		notificationRow = findViewById(R.id.notification_switcher);
		notificationCheckbox = (CheckBox) findViewById(R.id.notification_checkbox);
		shortcutCheckbox.setChecked(settings.isConvientSwitcherEnabled());
		notificationCheckbox.setChecked(settings.isNotificationSwitcherEnabled());
		privacyButton = findViewById(R.id.start_pricavy_btn);
	}

	private void showConfirmDialog(int type) {
		// Stored before the dialog is built because the shared yes listener reads it at click
		// time, not when it is created.
		pendingSwitch = type;
		// The dialog and its yes/no buttons are built once; later calls only change the message
		// and pendingSwitch.
		if (confirmDialog == null) {
			confirmDialog = new PmDialog(this);
			confirmDialog.setMessageText(getString(R.string.anr_title));
			confirmDialog.setOkButton(getString(R.string.yes),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (pendingSwitch == 1) {
								settings.setNotificationSwitcherEnabled(false);
								notificationCheckbox.setChecked(false);
							} else if (pendingSwitch == 2) {
								settings.setConvientSwitcherEnabled(false);
								shortcutCheckbox.setChecked(false);
							}
						}
					});
			// No has no listener, so the setting and checkbox keep their enabled state.
			confirmDialog.setCancelButton(getString(R.string.no), null);
		}
		String message = null;
		// pendingSwitch already equals type here, so both tests pick the same switch; any other
		// value returns without showing the dialog.
		if (type == 1) {
			message = getString(R.string.close_fake_notification_confirm);
		} else if (pendingSwitch == 2) {
			message = getString(R.string.close_convinent_switch_confirm);
		} else {
			return;
		}

		confirmDialog.setMessage(message);
		// Showing a dialog on a finishing activity is skipped.
		if (!isFinishing()) {
			confirmDialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.notification_switcher:
			toggleNotification();
			break;

		case R.id.switch_shortcut:
			toggleShortcut();
			break;

		case R.id.start_pricavy_btn:
			settings.setPrivacyModeEnabled(true);
			Intent intent = new Intent(getApplicationContext(),
					PmService.class);
			intent.setAction("com.dalrorio.pm.start_privacy_mode");
			startService(intent);
			// The tips are marked shown only on this path; leaving the screen any other way does
			// not set the flag.
			settings.setUserTipsShowed(true);
			finish();
			break;
		}
	}

	private void toggleNotification() {
		// The target state is the inverse of the stored setting, not of the checkbox, so the two
		// stay in step through settings.
		boolean enabled = !settings.isNotificationSwitcherEnabled(); // switch
		if (enabled) {
			settings.setNotificationSwitcherEnabled(enabled);
			notificationCheckbox.setChecked(enabled);
		} else {
			showConfirmDialog(1);
		}
	}

	private void toggleShortcut() {
		boolean enabled = !settings.isConvientSwitcherEnabled(); // switch
		if (enabled) {
			settings.setConvientSwitcherEnabled(enabled);
			shortcutCheckbox.setChecked(enabled);
		} else {
			showConfirmDialog(2);
		}
	}

}
