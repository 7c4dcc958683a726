package com.dalrorio.pm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrorio.pm.model.AppInfo;

/**
 * The app's one database: the hidden apps, each with the path of its fake photo.
 */
public class HiddenAppStore extends SQLiteOpenHelper {

	static final String TABLE = "hidden_apps";

	private static HiddenAppStore instance;
	private final Context appContext;

	private HiddenAppStore(Context context) {
		super(context, "pm.db", null, 1);
		appContext = context;
	}

	/**
	 * One store per application context.
	 */
	public static synchronized HiddenAppStore getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new HiddenAppStore(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " package_name TEXT NOT NULL UNIQUE, fake_photo TEXT NOT NULL DEFAULT '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the row id of the hidden app; adding an app that is hidden already keeps its row.
	 */
	public long addApp(String packageName) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1) {
			id = android.database.DatabaseUtils.longForQuery(db,
					"SELECT _id FROM " + TABLE + " WHERE package_name = ?", new String[] { packageName });
		}
		return id;
	}

	public void removeApp(String packageName) {
		getWritableDatabase().delete(TABLE, "package_name = ?", new String[] { packageName });
	}

	/**
	 * Saves the app's fake photo path.
	 */
	public void updateApp(AppInfo app) {
		ContentValues values = new ContentValues();
		values.put("fake_photo", app.fakePhotoPath == null ? "" : app.fakePhotoPath);
		getWritableDatabase().update(TABLE, values, "package_name = ?", new String[] { app.packageName });
	}
}
