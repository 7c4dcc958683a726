/*
 * First-run welcome screen. The okay button records that the welcome was shown, opens
 * LoginActivity and closes itself. The decline text embeds the license agreement title as a
 * clickable span that opens LicenseAgreement.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.view.PmTitleView;

public class WelcomeActivity extends BaseActivity implements OnClickListener {

	private View okayButton;
	PmSettings settings;
	private TextView declineText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new PmSettings(this);
		setContentView(R.layout.welcome);
		
		// The title bar is built here with its back control hidden, since this screen has no
		// previous screen to return to.
		PmTitleView titleBar = new PmTitleView(this);
		titleBar.setTitleBackVisable(false);
		titleBar.setTitle(R.string.welcome_title);

		okayButton = findViewById(R.id.okay);
		okayButton.setOnClickListener(this);
		declineText = (TextView)findViewById(R.id.use_decline);
		String licence = getString(R.string.license_agreement);
		String decline = getString(R.string.user_decline,licence);
		SpannableString spannableString = new SpannableString(decline);
		ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(getApplicationContext(),LicenseAgreement.class);
				startActivity(intent);
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// The link colour is applied on top of the default span styling from
				// super.updateDrawState.
				ds.setColor(Color.parseColor("#50a2e8"));
			}
		};
		// user_decline must contain the licence text after formatting; indexOf would return -1
		// otherwise and setSpan rejects that range.
		int start = decline.indexOf(licence);
		spannableString.setSpan(clickableSpan, start, start + licence.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		declineText.setText(spannableString);
		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		declineText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.okay:
			// The flag is saved before leaving, so it is set once the user accepts here.
			settings.setUserWelcomeShow(true);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}
}
