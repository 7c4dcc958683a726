/*
 * Settings screen that reads and writes PmSettings through rows and checkboxes. Each toggle flips
 * one stored flag, mirrors it on its checkbox and logs an analytics event. The two switcher
 * toggles also send a start or stop action to PmService, while timing changes schedule or cancel
 * the timing mode through PmUtils. refreshStates re-reads every flag into the views and needs
 * findViews to have run first. The launcher icon is hidden or shown by disabling or enabling the
 * FakeMainActivity component.
 */
package com.dalrorio.pm;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.util.PmUtils;
import com.dalrorio.pm.view.PmDialog;

public class FunctionSettingActivity extends CommonTitileActivity implements View.OnClickListener {
	
	private View switchShortcutView;	
	private CheckBox shortcutCheckBox;
	
	private View notificationSwitcherView;
	private View lockNotificationView;//锁屏时通知
	private CheckBox notificationCheckBox;
	
	private View timingConfigView;
	private View timingCheckLayout;
	private CheckBox timingCheckBox;
	private TextView timingDesc;
	
	private View restrictModeView;
	private CheckBox restrictCheckBox;
	
	
	private View hideAppIconView;
	private CheckBox hideAppIconCheckBox;
	private View passwordChangeView;
	private View userInfoView;
	private View aboutView;
	
	private PmSettings settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.function_setting);
		super.onCreate(savedInstanceState);
		titleBar.setTitle(R.string.function_settings);
		settings = new PmSettings(this);
		findViews();
		// settings and every view field must exist before refreshStates runs, and listeners are
		// attached only after the checkboxes show the stored state.
		refreshStates();
		
		switchShortcutView.setOnClickListener(this);
		notificationSwitcherView.setOnClickListener(this);
		timingConfigView.setOnClickListener(this);
		timingCheckLayout.setOnClickListener(this);
		restrictModeView.setOnClickListener(this);
		lockNotificationView.setOnClickListener(this);
		passwordChangeView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		userInfoView.setOnClickListener(this);
		hideAppIconView.setOnClickListener(this);
	}
	
	private void findViews(){
		switchShortcutView = findViewById(R.id.switch_shortcut);
		shortcutCheckBox = (CheckBox) findViewById(R.id.sc_checkbox);
		
		
		notificationSwitcherView= findViewById(R.id.notification_switcher);
		notificationCheckBox = (CheckBox) findViewById(R.id.notification_checkbox);
		
		timingConfigView = findViewById(R.id.timing_config);
		timingCheckLayout = findViewById(R.id.timing_checkbox_ly);
		timingCheckBox = (CheckBox) findViewById(R.id.timing_checkbox);
		timingDesc = (TextView) findViewById(R.id.timing_desc);
		
		restrictModeView = findViewById(R.id.restrict_mode);
		restrictCheckBox = (CheckBox) findViewById(R.id.restrict_checkbox);
		
		passwordChangeView = findViewById(R.id.psw_change);
		aboutView = findViewById(R.id.about);
		userInfoView = findViewById(R.id.user_info);
		
		hideAppIconView = findViewById(R.id.hide_app_icon);
		hideAppIconCheckBox = (CheckBox) findViewById(R.id.hide_app_icon_arrow);
		
		lockNotificationView = findViewById(R.id.notification_when_lock);
		// The lock-screen notification row shows only on Lollipop and later; tapping it opens the
		// system notification settings.
		lockNotificationView.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.notification_switcher:
				toggleNotification();
				break;
				
			case R.id.switch_shortcut:
				toggleShortcut();
				break;
				
			case R.id.timing_config:
				showTimingDialog();
				break;
				
			case R.id.timing_checkbox_ly:
				toggleTiming();
				break;
				
			case R.id.restrict_mode:
				toggleRestrictMode();
				break;
				
			case R.id.hide_app_icon:
				toggleHideAppIcon();
				break;
			case R.id.notification_when_lock:
				PmUtils.openNotificationSettings(this);
				break;
				
			case R.id.psw_change:
				openActivity(PswChangeActivity.class);
				break;
				
			case R.id.user_info:
				openActivity(UserActivity.class);
				break;
				
			case R.id.about:
				openActivity(AboutActivity.class);
				break;
		}
	}
	
	private void toggleHideAppIcon(){
		// When settings report that icon hiding does not work, a dialog with tips is shown
		// instead. Its button set through setCancelButton, labelled try_btn, opens the phone
		// dialer; the other button, labelled cancel, has no listener.
		if(settings.isHideIconWorkSuc()){
			if(isLauncherIconShown(this)){
				Analytics.logEventWithStatus(this, "m_i_h", true);
				hideLauncherIcon(this);
			}else {
				Analytics.logEventWithStatus(this, "m_i_h", false);
				showLauncherIcon(this);
			}
			// The checkbox is re-read from the package manager rather than flipped, so it reflects
			// the component's real state.
			hideAppIconCheckBox.setChecked(!isLauncherIconShown(this));
		}else{
			PmDialog dialog = new PmDialog(this);
			dialog.setMessageText(getString(R.string.hide_app_icon));
			dialog.setMessage(getString(R.string.hide_appicon_tips));
			dialog.setOkButton(getString(R.string.cancel),null);
			dialog.setCancelButton(getString(R.string.try_btn), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			// The dialog is skipped while the activity is finishing, because its window may
			// already be gone.
			if(!isFinishing()){
				dialog.show();
			}
		}
	}

	/**
	 * Both the manifest default and an explicit enable count as shown; only an explicit DISABLED
	 * state counts as hidden.
	 */
	public static boolean isLauncherIconShown(Context context){
		ComponentName componentName = new ComponentName(context, FakeMainActivity.class);
		int enable = context.getPackageManager().getComponentEnabledSetting(componentName);
		return enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	
	public static void showLauncherIcon(Context context){
		ComponentName componentName = new ComponentName(context, FakeMainActivity.class);
		// DONT_KILL_APP keeps the app's process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void hideLauncherIcon(Context context){
		ComponentName componentName = new ComponentName(context, FakeMainActivity.class);
		context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	private void openActivity(Class<?> activityClass){
		startActivity(new Intent(this, activityClass));
	}
	
	/**
	 * Saves the picked hour and minute, refreshes the description text and reschedules the timing
	 * mode with the new time.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			settings.setTimingHour(hourOfDay);
			settings.setTimingMin(minute);
			refreshStates();
			PmUtils.scheduleTimingMode(getApplicationContext());
		}
	};
	
	private void showTimingDialog(){
		// The picker opens only while timing is enabled; otherwise a tap on the row does nothing.
		if(!settings.isTimingScEnabled()){
			return;
		}
		// The final true selects the 24-hour picker, starting from the stored hour and minute.
		TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, settings.getTimingHour(), settings.getTimingMin(), true);
		dialog.setTitle(R.string.timing_start_config_title);
		dialog.show();
	}
	
	private void toggleShortcut(){
		// The new value is derived from the stored flag, not from the checkbox, so the two cannot
		// drift apart.
		boolean isEnabled = !settings.isConvientSwitcherEnabled();
		settings.setConvientSwitcherEnabled(isEnabled);
		shortcutCheckBox.setChecked(isEnabled);
		Analytics.logEventWithStatus(this, "m_s_c_s", isEnabled);
		Intent intent = new Intent(this, PmService.class);
		// The action is chosen by re-reading the value just saved, which always equals isEnabled.
		if(settings.isConvientSwitcherEnabled()){
			intent.setAction("com.dalrorio.pm.start_convient_switch");
		}else {
			intent.setAction("com.dalrorio.pm.stop_convient_switch");
		}
		startService(intent);
	}
	
	private void toggleNotification(){
		boolean isEnabled = !settings.isNotificationSwitcherEnabled();
		settings.setNotificationSwitcherEnabled(isEnabled);
		notificationCheckBox.setChecked(isEnabled);
		Analytics.logEventWithStatus(this, "f_n_s", isEnabled);
		Intent intent = new Intent(this, PmService.class);
		if(settings.isNotificationSwitcherEnabled()){
			intent.setAction("com.dalrorio.pm.start_notification_switch");
		}else {
			intent.setAction("com.dalrorio.pm.stop_notification_switch");
		}
		startService(intent);
	}
	
	
	private void refreshStates(){
		shortcutCheckBox.setChecked(settings.isConvientSwitcherEnabled());
		timingCheckBox.setChecked(settings.isTimingScEnabled());
		restrictCheckBox.setChecked(settings.isRestrictModeEnabled());
		notificationCheckBox.setChecked(settings.isNotificationSwitcherEnabled());
		hideAppIconCheckBox.setChecked(!isLauncherIconShown(this));
		// With timing on, the description embeds getTimingText in timing_start_desc2; otherwise it
		// falls back to the plain timing_start_desc.
		if(settings.isTimingScEnabled()){
			timingDesc.setText(getString(R.string.timing_start_desc2, settings.getTimingText()));
		}else {
			timingDesc.setText(R.string.timing_start_desc);
		}
	}
	
	private void toggleRestrictMode(){
		boolean isEnabled = !settings.isRestrictModeEnabled();
		// Restrict mode is only stored and logged; no service action is sent for it here.
		settings.setRestrictModeEnabled(isEnabled);
		restrictCheckBox.setChecked(isEnabled);
		Analytics.logEventWithStatus(this, "m_r_s", isEnabled);
	}
	
	private void toggleTiming(){
		boolean isEnabled = !settings.isTimingScEnabled();
		settings.setTimingScEnabled(isEnabled);
		Analytics.logEventWithStatus(this, "m_s_t_s", isEnabled);
		// The screen is refreshed after saving, so the checkbox and description match before the
		// schedule is set or cancelled.
		refreshStates();
		if(isEnabled){
			PmUtils.scheduleTimingMode(this);
		}else {
			PmUtils.cancelTimingMode(getApplicationContext());
		}
	}
	
}
