/*
 * Launcher entry point that forwards at once to LoginActivity and finishes.
 * FunctionSettingActivity hides the app icon by disabling this component.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Bundle;

public class FakeMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
