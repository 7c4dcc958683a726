package com.dalrorio.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrorio.pm.util.PmSettings;

/**
 * Dialling the app's code (R.string.hide_icon_code) cancels the call, unlocks the hide-icon
 * setting and opens the app, which is the way in while the launcher icon is hidden.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (context.getString(R.string.hide_icon_code).equals(number)) {
			setResultData(null);
			new PmSettings(context).setHideIconWorkSuc(true);
			Intent login = new Intent(context, LoginActivity.class);
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(login);
		}
	}
}
