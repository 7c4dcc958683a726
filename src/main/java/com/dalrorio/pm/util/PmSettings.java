/*
 * Typed getters and setters over the private "pm_config" SharedPreferences store. The constructor
 * opens the store and one editor, which every setter shares. Each setter puts one key and commits
 * at once, so the value is on disk when it returns. Each getter reads the same key and returns a
 * fixed default when the key is absent, so callers never see an unset value.
 */
package com.dalrorio.pm.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PmSettings {
	
	private Context appContext;
	private SharedPreferences prefs;
	/**
	 * This single editor is reused by every setter. Each setter commits only its own key, so no
	 * other setter's edits are left pending between calls.
	 */
	private SharedPreferences.Editor editor;
	
	public PmSettings(Context context){
		this.appContext = context.getApplicationContext();
		// If opening the store throws, the exception is swallowed and prefs and editor stay null,
		// so any later getter or setter call throws a NullPointerException.
		try {
			prefs = context.getSharedPreferences("pm_config",Context.MODE_PRIVATE);
			editor = prefs.edit();
		} catch (Exception e) {
		}
	}
	
	public void setPassword(String psw){
		editor.putString("user_psw", psw);
		// commit() writes synchronously on the calling thread and reports success through a return
		// value that is ignored here.
		editor.commit();
	}
	
	public String getPassword(){
		// With no password stored this returns an empty string, never null.
		return prefs.getString("user_psw", "");
	}
	
	public void setPrivacyModeEnabled(boolean b){
		editor.putBoolean("privacy_mode_enable", b);
		editor.commit();
	}
	
	public boolean isPrivacyModeEnabled(){
		return prefs.getBoolean("privacy_mode_enable", false);
	}
	
	public void setScreenWidth(int width){
		editor.putInt("screen_width", width);
		editor.commit();
	}
	
	public int getScreenWidth(){
		// Returns 0 until a width has been stored.
		return prefs.getInt("screen_width", 0);
	}
	
	public void setScreenHeight(int height){
		editor.putInt("screen_height", height);
		editor.commit();
	}
	
	public void setConvientSwitcherEnabled(boolean b){
		editor.putBoolean("convient_switcher_enable", b);
		editor.commit();
	}
	
	public boolean isConvientSwitcherEnabled(){
		// Both switcher flags default to true, so they count as on until explicitly turned off.
		return prefs.getBoolean("convient_switcher_enable", true);
	}
	
	public void setNotificationSwitcherEnabled(boolean b){
		editor.putBoolean("notification_switcher_enable", b);
		editor.commit();
	}
	
	public boolean isNotificationSwitcherEnabled(){
		return prefs.getBoolean("notification_switcher_enable", true);
	}
	
	public void setRestrictModeEnabled(boolean b){
		editor.putBoolean("restrict_mode_enable", b);
		editor.commit();
	}
	
	public boolean isRestrictModeEnabled(){
		return prefs.getBoolean("restrict_mode_enable", false);
	}
	
	public void setTimingScEnabled(boolean b){
		editor.putBoolean("timing_sc_enable", b);
		editor.commit();
	}
	
	public boolean isTimingScEnabled(){
		return prefs.getBoolean("timing_sc_enable", false);
	}
	
	public void setTimingHour(int hour){
		editor.putInt("timing_hour", hour);
		editor.commit();
	}
	
	public int getTimingHour(){
		// The defaults for hour and minute make an unset schedule read as 18:00.
		return prefs.getInt("timing_hour", 18);
	}

	public void setTimingMin(int min){
		editor.putInt("timing_min", min);
		editor.commit();
	}
	
	/**
	 * Builds "hour:minute" with the minute zero-padded to two digits but the hour left unpadded.
	 * For example, hour 18 and minute 5 give "18:05", and hour 9 and minute 30 give "9:30".
	 */
	public String getTimingText(){
		String t=getTimingHour()+":";
		// Minutes 0 to 9 get a leading "0". Any larger value, or a negative one that fails this
		// check, is appended as is.
		if (getTimingMin()<10) t=t+"0"+getTimingMin();
		else t=t+getTimingMin();
		return t;
	}
	
	public int getTimingMin(){
		return prefs.getInt("timing_min", 0);
	}
	
	public void setAppHideTipShow(boolean b){
		editor.putBoolean("app_hide_tip_show", b);
		editor.commit();
	}
	
	public boolean isAppHideTipShow(){
		return prefs.getBoolean("app_hide_tip_show", true);
	}
	
	public void setNotificationTipShow(boolean b){
		editor.putBoolean("notification_tip_show", b);
		editor.commit();
	}
	
	public boolean isNotificationTipShow(){
		return prefs.getBoolean("notification_tip_show", true);
	}
	
	public void setUserWelcomeShow(boolean b){
		editor.putBoolean("user_welcome_show", b);
		editor.commit();
	}
	
	public boolean isUserWelcomeShow(){
		return prefs.getBoolean("user_welcome_show", false);
	}
	
	public void setUserTipsShowed(boolean b){
		editor.putBoolean("user_tips_showed", b);
		editor.commit();
	}
	
	public boolean isUserTipsShowed(){
		return prefs.getBoolean("user_tips_showed", false);
	}
	
	public void setLastPkgName(String pkgName){
		editor.putString("last_pkg_name", pkgName);
		editor.commit();
	}
	
	public String getLastPkgName(){
		return prefs.getString("last_pkg_name", "");
	}
	
	public void setLastValidPkgName(String pkgName){
		editor.putString("last_valid_pkg_name", pkgName);
		editor.commit();
	}
	
	public String getLastValidPkgName(){
		return prefs.getString("last_valid_pkg_name", "");
	}
	
	public void setHideIconWorkSuc(boolean b){
		editor.putBoolean("hide_icon_work_suc", b);
		editor.commit();
	}
	
	public boolean isHideIconWorkSuc(){
		return prefs.getBoolean("hide_icon_work_suc", false);
	}
	
	public void setUserPaied(boolean b){
		editor.putBoolean("user_paied", b);
		editor.commit();
	}
	
	public boolean isUserPaied(){
		return prefs.getBoolean("user_paied", false);
	}
	
	public void setGooglePaySupport(boolean b){
		editor.putBoolean("google_pay_support", b);
		editor.commit();
	}
	
	public void setUserPaiedCheckTime(long v){
		editor.putLong("user_paied_check_time", v);
		editor.commit();
	}
	
	public long getUserPaiedCheckTime(){
		// Returns -1 when no check time has been stored, which sets it apart from any real stored
		// time.
		return prefs.getLong("user_paied_check_time", -1);
	}
	
	public void setUserPaiedEndTime(long v){
		editor.putLong("user_paied_end_time", v);
		editor.commit();
	}
	
	public long getUserPaiedEndTime(){
		return prefs.getLong("user_paied_end_time", -1);
	}
	
	public void setUserEnterMainCount(long v){
		editor.putLong("user_enter_main_count", v);
		editor.commit();
	}
	
	public long getUserEnterMainCount(){
		// The entry count starts at 0 when never stored; callers keep the count by reading it and
		// writing it back.
		return prefs.getLong("user_enter_main_count", 0);
	}
	
	public void setShouldShowMarketReview(boolean b){
		editor.putBoolean("should_show_market_review", b);
		editor.commit();
	}
	
	public boolean isShouldShowMarketReview(){
		return prefs.getBoolean("should_show_market_review", false);
	}
	
	public void setDeviceInfo(String deviceInfo){
		editor.putString("device_info", deviceInfo);
		editor.commit();
	}
	
	public String getDeviceInfo(){
		return prefs.getString("device_info", "");
	}
}
