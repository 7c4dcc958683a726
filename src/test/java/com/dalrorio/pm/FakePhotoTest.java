/*
 * Tests the fake-photo flow for hidden apps. The flow picks an image from the gallery, copies it
 * into the app directory, stores its path for the hidden app and shows it on the fake ANR screen.
 * The tests also cover preview, replace, restore and the rejection of unreadable files. Media is
 * an in-memory provider registered under the media authority, so MediaStore queries return the
 * rows that photo inserts. setUp hides an app named Apple, and each test reads that app's stored
 * fakePhotoPath through stored, idling up to 250 rounds where background work must finish.
 */
package com.dalrorio.pm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.db.HiddenAppStore;
import com.dalrorio.pm.model.AppInfo;
import com.dalrorio.pm.util.PmUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FakePhotoTest {

	/**
	 * Keeps image rows in a SQLite table with only path and date-taken columns. query ignores the
	 * URI and passes the selection and order to SQLite. delete and update change nothing and
	 * report zero rows.
	 */
	public static class Media extends ContentProvider {
		SQLiteDatabase db;

		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE m (_data TEXT, datetaken INTEGER)");
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query("m", columns, where, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			db.insert("m", null, values);
			return uri;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	private Application app;
	private File dir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dir = app.getCacheDir();
		Robolectric.setupContentProvider(Media.class, "media");
		// Makes decoding return no bitmap for files that are not real images.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ValidActivity.privacyModeActive = true;
		HidenAppActivityTest.install("Apple");
		HiddenAppStore.getInstance(app).addApp("pkg.Apple");
	}

	/**
	 * Writes a 40x30 PNG with the pixel at 5,5 set to color, then adds its path and date to the
	 * gallery. A color of 0 skips the file, so the row points at a path with nothing on disk.
	 */
	private String photo(String name, long taken, int color) throws Exception {
		File file = new File(dir, name);
		if (color != 0) {
			BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			image.setRGB(5, 5, color);
			ImageIO.write(image, "png", file);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		return file.getPath();
	}

	private String stored() {
		return AppInfoProvider.getInstance(app).getAppInfo("pkg.Apple").fakePhotoPath;
	}

	/**
	 * Clicks view, checks that it started ChooseFakePhoto for result with request code 1, and
	 * returns that request so the test can feed the result back.
	 */
	private ShadowActivity.IntentForResult choose(HidenAppActivity a, View view) {
		view.performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ChooseFakePhoto.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		return started;
	}

	@Test
	public void chooserListsExistingImagesNewestFirst() throws Exception {
		photo("old.png", 1000, Color.RED);
		String newest = photo("new.png", 3000, Color.BLUE);
		ImageIO.write(new BufferedImage(192, 192, BufferedImage.TYPE_INT_RGB), "png", new File(newest));
		// Of the four rows, missing has no file and empty is zero bytes, so only new and old
		// should be listed, with new first because 3000 is newer than 1000.
		photo("missing.png", 5000, 0);
		photo("empty.png", 4000, 0);
		new File(dir, "empty.png").createNewFile();
		ChooseFakePhoto c = Robolectric.buildActivity(ChooseFakePhoto.class).setup().get();
		GridView grid = c.findViewById(R.id.grid);
		HidenAppActivityTest.idle();
		assertEquals(2, grid.getChildCount());
		ImageView square = grid.getChildAt(0).findViewById(R.id.icon);
		// Thumbnails load in the background, so the test idles until the first cell shows a
		// bitmap.
		for (int i = 0; i < 250 && !(square.getDrawable() instanceof BitmapDrawable); i++) {
			HidenAppActivityTest.idle();
		}
		assertFalse(((BitmapDrawable) square.getDrawable()).getBitmap().isRecycled());
		grid.getChildAt(0).performClick();
		// The chooser exposes the pick through the static selectedPath.
		assertEquals(newest, ChooseFakePhoto.selectedPath);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
	}

	@Test
	public void chosenPhotoIsCopiedStoredAndShownOnTheFakeScreen() throws Exception {
		String source = photo("red.png", 1000, Color.RED);
		HidenAppActivity a = HidenAppActivityTest.start();
		ShadowActivity.IntentForResult started = choose(a, HidenAppActivityTest.row(a, "Apple").findViewById(R.id.left_rl));
		ChooseFakePhoto c = Robolectric.buildActivity(ChooseFakePhoto.class, started.intent).setup().get();
		HidenAppActivityTest.idle();
		((GridView) c.findViewById(R.id.grid)).getChildAt(0).performClick();
		// The two activities are driven separately, so the chooser's result code and intent are
		// handed back by hand.
		shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals(a.getString(R.string.select_picture_sucessed), ShadowToast.getTextOfLatestToast());
		// The copy happens in the background, so the test idles until a path is stored.
		for (int i = 0; i < 250 && stored().isEmpty(); i++) {
			HidenAppActivityTest.idle();
		}
		File copy = new File(stored());
		assertEquals(PmUtils.getAppDir(app), copy.getParentFile());
		// The copy must sit directly in the app directory and match the source byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(copy.toPath()));
		assertEquals(View.VISIBLE, HidenAppActivityTest.row(a, "Apple").findViewById(R.id.fake_page).getVisibility());

		// The fake ANR screen must show the copied photo at its full width of 40, with the red
		// pixel at 5,5.
		Intent intent = new Intent(app, AppFakeANRActivity.class).putExtra("pkg_name", "pkg.Apple");
		View bg = Robolectric.buildActivity(AppFakeANRActivity.class, intent).setup().get().findViewById(R.id.fake_bg);
		for (int i = 0; i < 250 && !(bg.getBackground() instanceof BitmapDrawable); i++) {
			HidenAppActivityTest.idle();
		}
		Bitmap shown = ((BitmapDrawable) bg.getBackground()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(Color.RED, shown.getPixel(5, 5));
	}

	@Test
	public void previewReplaceAndRestore() throws Exception {
		File copy = new File(photo("red.png", 1000, Color.RED));
		AppInfo info = AppInfoProvider.getInstance(app).getAppInfo("pkg.Apple");
		// Stores the photo path directly, skipping the chooser.
		info.fakePhotoPath = copy.getPath();
		HiddenAppStore.getInstance(app).updateApp(info);
		HidenAppActivity a = HidenAppActivityTest.start();
		View preview = a.findViewById(R.id.preview);
		View left = HidenAppActivityTest.row(a, "Apple").findViewById(R.id.left_rl);
		left.performClick();
		// Back closes the preview the row click opened and must not finish the screen.
		a.onBackPressed();
		assertEquals(View.GONE, preview.getVisibility());
		assertFalse(a.isFinishing());
		// With a photo stored, the row click shows the preview instead of starting the chooser.
		left.performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals(Color.RED, ((BitmapDrawable) preview.getBackground()).getBitmap().getPixel(5, 5));
		choose(a, a.findViewById(R.id.replace));
		// Restore hides the preview, clears the stored path and deletes the file. After that, the
		// row click starts the chooser again.
		a.findViewById(R.id.restore).performClick();
		assertEquals(View.GONE, preview.getVisibility());
		assertEquals("", stored());
		assertFalse(copy.exists());
		choose(a, HidenAppActivityTest.row(a, "Apple").findViewById(R.id.left_rl));
	}

	@Test
	public void unreadablePhotoIsRejected() throws Exception {
		String text = new File(dir, "note.png").getPath();
		Files.write(new File(text).toPath(), "not a picture".getBytes());
		HidenAppActivity a = HidenAppActivityTest.start();
		ShadowActivity.IntentForResult started = choose(a, HidenAppActivityTest.row(a, "Apple").findViewById(R.id.left_rl));
		// A file that is not an image and an empty path must both give the failure toast. The
		// toast is reset each round, so each check sees only that round's toast.
		for (String path : new String[] { text, "" }) {
			ChooseFakePhoto.selectedPath = path;
			ShadowToast.reset();
			shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
			assertEquals(a.getString(R.string.select_picture_failed), ShadowToast.getTextOfLatestToast());
		}
		// The pause gives any background copy time to run before the test checks that nothing was
		// stored.
		Thread.sleep(100);
		assertEquals("", stored());
	}
}
