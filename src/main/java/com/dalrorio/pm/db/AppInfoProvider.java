package com.dalrorio.pm.db;

import android.content.Context;
import android.database.Cursor;

import com.dalrorio.pm.model.AppInfo;
import com.dalrorio.pm.util.PmUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the hidden apps from HiddenAppStore, each with its label from the package manager. The map
 * that getHiddenApps hands out is kept, and save writes its apps back.
 */
public class AppInfoProvider {

	private static AppInfoProvider instance;
	private final Context appContext;
	private final HiddenAppStore store;
	private HashMap<String, AppInfo> hiddenApps = new HashMap<String, AppInfo>();

	private AppInfoProvider(Context context) {
		appContext = context;
		store = HiddenAppStore.getInstance(context);
	}

	public static synchronized AppInfoProvider getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new AppInfoProvider(appContext);
		}
		return instance;
	}

	/**
	 * The hidden apps keyed by package name, freshly read.
	 */
	public HashMap<String, AppInfo> getHiddenApps() {
		HashMap<String, AppInfo> apps = new HashMap<String, AppInfo>();
		for (AppInfo app : query(null)) {
			apps.put(app.packageName, app);
		}
		hiddenApps = apps;
		return apps;
	}

	/**
	 * Returns null when the package is not hidden.
	 */
	public AppInfo getAppInfo(String packageName) {
		ArrayList<AppInfo> apps = query(packageName);
		return apps.isEmpty() ? null : apps.get(0);
	}

	public void save() {
		for (AppInfo app : new ArrayList<AppInfo>(hiddenApps.values())) {
			store.updateApp(app);
		}
	}

	private ArrayList<AppInfo> query(String packageName) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		Cursor c = store.getReadableDatabase().query(HiddenAppStore.TABLE,
				new String[] { "_id", "package_name", "fake_photo" },
				packageName == null ? null : "package_name = ?",
				packageName == null ? null : new String[] { packageName }, null, null, null);
		while (c.moveToNext()) {
			AppInfo app = new AppInfo();
			app.id = c.getInt(0);
			app.packageName = c.getString(1);
			app.fakePhotoPath = c.getString(2);
			app.label = PmUtils.getAppLabel(app.packageName, appContext);
			apps.add(app);
		}
		c.close();
		return apps;
	}
}
