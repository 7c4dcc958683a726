/*
 * Shows the license page bundled in the app's assets in a WebView, with a back control that simply
 * finishes the activity.
 */
package com.dalrorio.pm;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

public class LicenseAgreement extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/license.html");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LicenseAgreement.this.finish();
			}
		});
	}

}
