/*
 * Activity that opens LoginActivity 200 ms after each resume unless privacyModeActive is set. The
 * two static fields are shared by every instance of every subclass. onPause records
 * pauseTimeMillis and, while privacy mode is active, schedules a check 60 s later that clears the
 * flag if the pause has lasted at least that long. A resume after that point asks for the password
 * again.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalrorio.pm.util.Logger;

public class ValidActivity extends BaseActivity {
	
	public static boolean privacyModeActive = false;
	
	public static long pauseTimeMillis = -1;
	
	private Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			launchLogin();
		};
	};
	
	private Runnable timeoutRunner = new Runnable() {
		
		@Override
		public void run() {
			Logger.debug("mTimeoutRunner ");
			// -1 means a resume happened since the pause, so the flag is kept.
			if (pauseTimeMillis != -1 && 
					System.currentTimeMillis() - pauseTimeMillis >= 60000) {
				privacyModeActive = false;
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the pause time makes any runner that is still pending leave privacyModeActive
		// unchanged.
		pauseTimeMillis = -1;
		if (!privacyModeActive) {
			// Any message on this handler opens login, so every resume without privacy mode leads
			// there after the delay.
			timeoutHandler.sendEmptyMessageDelayed(1, 200);
		} else {
			Logger.debug("onResume removeCallbacks");
			timeoutHandler.removeCallbacks(timeoutRunner);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pauseTimeMillis = System.currentTimeMillis();
		if (privacyModeActive) {
			timeoutHandler.removeCallbacks(timeoutRunner);
			// Removing first keeps a single pending check per pause, timed from the latest one.
			timeoutHandler.postDelayed(timeoutRunner, 60 * 1000);
		}
	}
	
	private void launchLogin() {
		Intent intent = new Intent(ValidActivity.this, LoginActivity.class);
		intent.putExtra("start_main", false);
		startActivity(intent);
	}

}
