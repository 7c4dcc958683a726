/*
 * Covers the screen with a full-screen page and an AnrDialog that names the app whose package name
 * arrives in the "pkg_name" extra. A stored photo can serve as the page background. The label is
 * resolved before showAnrDialog so the dialog can show it. A background thread then loads the
 * AppInfo, decodes fakePhotoPath and posts the bitmap back to the UI thread. Back is ignored, and
 * any pause dismisses the dialog and finishes the activity without a transition.
 */
package com.dalrorio.pm;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.model.AppInfo;
import com.dalrorio.pm.util.PmUtils;
import com.dalrorio.pm.view.AnrDialog;

public class AppFakeANRActivity extends BaseActivity {
	
	private AnrDialog anrDialog;
	
	private String appLabel = "";
	
	private ImageView backgroundView;
	
	private String packageName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
		          WindowManager.LayoutParams.FLAG_FULLSCREEN,
		          WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.fake_anr);
		backgroundView = (ImageView) findViewById(R.id.fake_bg);
		// The launching intent must carry extras; getExtras() is dereferenced directly, and a
		// missing "pkg_name" leaves packageName null for everything below.
		packageName = getIntent().getExtras().getString("pkg_name");
		appLabel = PmUtils.getAppLabel(packageName, this);
		showAnrDialog();
		// The database read and the file decode run off the UI thread; only the view update is
		// posted back with runOnUiThread.
		new Thread(){
			public void run() {
				AppInfo appInfo = AppInfoProvider.getInstance(getApplicationContext()).getAppInfo(packageName);
				if(appInfo != null && !TextUtils.isEmpty(appInfo.fakePhotoPath)){
					final Bitmap bitmap = PmUtils.decodeBitmapFile(appInfo.fakePhotoPath);
					if(bitmap != null){
						// Posting is skipped once the activity is finishing, for example after
						// onPause, so no background is set on a screen that is going away.
						if(!isFinishing()){
							runOnUiThread(new Runnable() {
								
								@SuppressWarnings("deprecation")
								@Override
								public void run() {
									backgroundView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
								}
							});
						}
					}
				}
			};
		}.start();
		
		Analytics.logEvent(this, "s_f_a_p");

	}
	
	
	/**
	 * Back is swallowed, so this screen leaves only through onPause, which finishes it.
	 */
	@Override
	public void onBackPressed() {}

	@Override
	protected void onPause() {
		super.onPause();
		if(anrDialog != null && anrDialog.isShowing()){
			anrDialog.dismiss();
		}
		// Finishing on every pause means this activity never stays alive once it leaves the
		// foreground.
		finish();
	};
	
	@Override
	public void finish() {
		super.finish();
		// Passing 0 and 0 removes the exit animation, so the screen disappears at once.
		overridePendingTransition(0, 0);
	}
	
	private void showAnrDialog(){
		anrDialog = new AnrDialog(this);
		anrDialog.setHiddenApp(appLabel);
		anrDialog.setPkgName(packageName);
		anrDialog.show();
		anrDialog.setMessage(getString(R.string.anr_msg, appLabel));
	}
	
}
