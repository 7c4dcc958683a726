/*
 * Base for the app's activities. Creating any subclass starts PmService unless PmService.running
 * is already set. Each onStart and onStop logs the concrete class name and opens or closes an
 * analytics session.
 */
package com.dalrorio.pm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.Logger;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag check only saves redundant start calls; calling startService on a running
		// service would deliver another start command to it.
		if(!PmService.running){
			startService(new Intent(this, PmService.class));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Logger.log("onStart" + getClass().getName());
		Analytics.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.log("onStop" + getClass().getName());
		Analytics.endSession(this);
	}

}
