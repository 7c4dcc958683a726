/*
 * Lists the installed apps, leaving out this app itself, so the user can mark apps for hiding,
 * attach a fake photo to each marked app and turn privacy mode on or off. onCreate starts
 * LoadAppsTask, which builds allApps and the selectedApps map off the main thread; showApps then
 * sorts a list and wraps it in a fresh AppListAdapter. Row taps call toggleAppSelection, which
 * updates selectedApps and HiddenAppStore together, or selectApp, which opens the photo chooser or
 * the full-screen preview for selectedApp. Icons and photo thumbnails both come through one
 * ImageLoader, whose keys end in one character that tells the fetcher which kind to load. The
 * toggle button saves the mode in PmSettings and tells PmService to start or stop.
 */
package com.dalrorio.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalrorio.pm.analytics.Analytics;
import com.dalrorio.pm.db.AppInfoProvider;
import com.dalrorio.pm.db.HiddenAppStore;
import com.dalrorio.pm.image.ImageCache;
import com.dalrorio.pm.image.ImageLoader;
import com.dalrorio.pm.model.AppInfo;
import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.service.PmService;
import com.dalrorio.pm.util.PmSettings;
import com.dalrorio.pm.util.PmUtils;
import com.dalrorio.pm.view.PmDialog;
import com.dalrorio.pm.view.PmTitleView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The Activity that allows you to turn privacy protection on and off.
 */
public class HidenAppActivity extends CommonTitileActivity implements View.OnClickListener {

	/**
	 * AdapterView that shows the list of application icons
	 */
	private ListView listView;

	/**
	 * Toggle button to turn privacy protection on and off
	 */
	private Button toggleButton;

	/**
	 * The applications selected for hiding, keyed by package name
	 */
	private HashMap<String, AppInfo> selectedApps = new HashMap<String, AppInfo >();

	/**
	 * Package manager used by the image fetcher to look up app icons by package name.
	 */
	PackageManager thumbPackageManager;
	private ImageLoader imageLoader;

	/**
	 * The list of all packages on the system - used to populate the list
	 */
	private volatile ArrayList<AppInfo> allApps = new ArrayList<AppInfo>();

	private PackageManager packageManager;
	private PmSettings settings;
	private HiddenAppStore hiddenAppStore;
	private View previewView;
	private View replaceView;
	private View restoreView;
	private View tipsView;
	private AdView adView;
	/**
	 * Replaced by a new adapter on every showApps call, so row positions always index into the
	 * list currently on screen, whether that is the full list or a filtered one.
	 */
	private AppListAdapter adapter;
	/**
	 * The app that the preview, replace and restore actions work on; set by selectApp before the
	 * chooser or the preview opens.
	 */
	private AppInfo selectedApp;
	/**
	 * Path from the last successful photo pick, read from ChooseFakePhoto after it returns.
	 */
	private String fakePhotoPath;
	/**
	 * True while the full-screen preview is up; Back and a finished photo pick both close the
	 * preview first.
	 */
	private boolean previewShowing = false;
	private View progressView;
	private View emptyView;
	/**
	 * Lets the search box filter the list as the user types and restore the full list on cancel.
	 */
	private PmTitleView.SearchListener searchListener;


	/**
	 * Caches the row's child views on the row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView titleView;
		public ImageView iconView;
		public CheckBox checkBox;
		public View leftView;
		public View checkBoxLayout;
		public ImageView fakePageView;
	}

	/**
	 * Its own apps list feeds getCount and getView, so the ArrayAdapter's internal list stays
	 * empty and setApps must run before the list is shown.
	 */
	public class AppListAdapter extends ArrayAdapter {

		private ArrayList<AppInfo> apps;

		public AppListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public void setApps(ArrayList<AppInfo> apps) {
			this.apps = apps;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.hiden_app_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(R.id.appIcon);
				holder.titleView = (TextView) convertView.findViewById(R.id.appName);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
				holder.leftView = convertView.findViewById(R.id.left_rl);
				holder.checkBoxLayout = convertView.findViewById(R.id.checkbox_ly);
				holder.fakePageView = (ImageView) convertView.findViewById(R.id.fake_page);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final AppInfo app = apps.get(position);
			holder.titleView.setText(app.label);

			final AppInfo selectedInfo = selectedApps.get(app.packageName);
			// Rows are recycled, so the photo thumbnail is hidden first and shown again only for a
			// selected app that has a photo.
			holder.fakePageView.setVisibility(View.GONE);
			if (selectedInfo != null) {
				holder.checkBox.setChecked(true);
				// Only selected rows respond to a tap on the left area, which opens the photo
				// chooser or the preview for that app.
				holder.leftView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectApp(position);
					}
				} );
				if (!TextUtils.isEmpty(app.fakePhotoPath)) {
					// The "2" suffix tells the image fetcher that the key is a photo file path,
					// not a package name.
					imageLoader.loadImage(app.fakePhotoPath + "2", holder.fakePageView);
					holder.fakePageView.setVisibility(View.VISIBLE);
				}
			} else {
				holder.checkBox.setChecked(false);
				// Clears the listener a recycled row may still carry from an earlier selected app.
				holder.leftView.setOnClickListener(null);
			}

			holder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox area adds or removes the app whatever its current state; the
					// box itself is redrawn from selectedApps on the next refresh.
					toggleAppSelection(position);
				}
			} );

			// The "1" suffix makes the fetcher load the launcher icon for this package name.
			imageLoader.loadImage(app.packageName + "1", holder.iconView);
			return convertView;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		public ArrayList<AppInfo> getApps() {
			return apps;
		}

	}

	/**
	 * Loads the app list in the background while a progress view is shown, then shows either the
	 * list or the empty view.
	 */
	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			loadInstalledApps();
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void v) {
			progressView.setVisibility(View.GONE);
			if (allApps.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				// The toggle button stays disabled from onCreate until at least one app has been
				// loaded.
				toggleButton.setEnabled(true);
				showAllApps();
			} else {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called when the activity starts up
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the layout, then reads the screen size and builds the title bar before any other
		// views are looked up.
		setContentView(R.layout.hidden_apps);
		super.onCreate(savedInstanceState);
		settings = new PmSettings(this);
		initDisplaySize();
		initTitleBar();
		packageManager = getPackageManager();

		listView = (ListView) findViewById(R.id.list);
		emptyView = findViewById(R.id.empty_desc);
		progressView = findViewById(R.id.progress);
		toggleButton = (Button) findViewById(R.id.start_pricavy_btn);
		tipsView = findViewById(R.id.user_tips);
		previewView = findViewById(R.id.preview);
		replaceView = findViewById(R.id.replace);
		restoreView = findViewById(R.id.restore);
		adView = (AdView) findViewById(R.id.adView);
		replaceView.setOnClickListener(this);
		restoreView.setOnClickListener(this);
		previewView.setOnClickListener(this);

		// Register an event listener for the toggle button
		toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePrivacyMode();
			}
		} );

		// Disable the toggle button until the installed packages have been loaded
		toggleButton.setEnabled(false);
		hiddenAppStore = HiddenAppStore.getInstance(this);

		// Load all installed packages
		new LoadAppsTask().execute();
		// The image loader is set up here, after the load task has started; rows that call it are
		// only built once that task finishes and the list is shown.
		initThumbnails();
		initAds();
		checkReviewPrompt();
	}

	/**
	 * Starts or stops the privacy service according to the saved privacy mode.
	 */
	private void updatePrivacyService() {
		// Picks the start or stop action from the mode just saved, so the service always follows
		// the stored setting.
		String privacyServiceAction = settings.isPrivacyModeEnabled() ? "com.dalrorio.pm.start_privacy_mode" :
				"com.dalrorio.pm.stop_privacy_mode";
		Intent service = new Intent(this, PmService.class);
		service.setAction(privacyServiceAction);
		startService(service);
	}

	private void togglePrivacyMode() {
		// Logs the state the user is asking for, before the checks below can refuse the request.
		Analytics.logEventWithStatus(getApplicationContext(), "m_s_m_b", !settings.isPrivacyModeEnabled() );
		if (selectedApps.isEmpty()) {
			Toast.makeText(this, R.string.pls_select_first, Toast.LENGTH_SHORT).show();
			return;
		}
		// Until the tips have been shown, the first toggle opens the tips screen and leaves the
		// mode unchanged.
		if (!settings.isUserTipsShowed()) {
			startActivity(new Intent(getApplicationContext(), UsertipsFirstActivity.class) );
			return;
		}

		// Flips the stored mode first, because updateToggleButton and updatePrivacyService both
		// read it back from settings.
		settings.setPrivacyModeEnabled(!settings.isPrivacyModeEnabled());
		updateToggleButton();
		updatePrivacyService();
	}

	/**
	 * Stores the current screen width and height in settings.
	 */
	private void initDisplaySize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		settings.setScreenHeight(height);
		settings.setScreenWidth(width);
	}

	private void updateToggleButton() {
		if (settings.isPrivacyModeEnabled()) {
			toggleButton.setText(R.string.privacy_mode_stop);
		} else {
			toggleButton.setText(R.string.privacy_mode_start);
		}
	}

	private void initTitleBar() {
		titleBar.setTitle(R.string.app_name);
		titleBar.setTitleBackVisable(false);
		titleBar.addMenuButton(1, R.drawable.menu_setting, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(HidenAppActivity.this,
						FunctionSettingActivity.class);
				startActivity(intent);
			}
		} );

		searchListener = new PmTitleView.SearchListener() {

			@Override
			public void onSearchTextChanged(String text) {
				filterApps(text);
			}

			@Override
			public void onSearchCancel() {
				showAllApps();
			}

		};
		titleBar.addMenuButton(2, R.drawable.menu_search, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				titleBar.showSearch(searchListener);
			}
		} );
	}


	/**
	 * Add or remove app from privacy protection
	 * @param position Index of the application in the adapter
	 */
	private void toggleAppSelection(int position) {
		// The position indexes the adapter's current list, which is the filtered list while a
		// search is active.
		AppInfo app = adapter.getApps().get(position);
		if (selectedApps.containsKey(app.packageName)) {
			selectedApps.remove(app.packageName);
			hiddenAppStore.removeApp(app.packageName);
		} else {
			// When AdsStatus reports not enabled and ten apps are already selected, an eleventh is
			// refused and the upgrade dialog opens instead; removing an app is never limited.
			if (!AdsStatus.getInstance(this).isEnabled() && (selectedApps.size() >= 10)) {
				showUpgradeDialog();
				return;
			}
			selectedApps.put(app.packageName, app);
			// The row id returned by the store is kept on the AppInfo so that later updates, such
			// as a new photo path, can find it.
			app.id = (int) hiddenAppStore.addApp(app.packageName);
		}
		// Re-sorts because selected apps are kept above unselected ones, so a toggle moves the
		// row.
		sortApps(adapter.getApps());
		adapter.notifyDataSetChanged();
	}

	private void showUpgradeDialog() {
		PmDialog dialog = new PmDialog(this) ;
		dialog.setMessage(getString(R.string.upgrade_desc_hidden_apps) );
		dialog.setCancelButton(getString(R.string.cancel), null);
		dialog.setOkButton(getString(R.string.upgrade), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(HidenAppActivity.this, UserActivity.class);
				startActivity(intent);
			}
		} );
		dialog.show();
	}

	/**
	 * Acts only on selected apps: with no photo yet it opens the chooser, otherwise it shows the
	 * preview.
	 */
	private void selectApp(int position) {
		AppInfo app = adapter.getApps().get(position);
		selectedApp = app;
		if (selectedApps.containsKey(app.packageName)) {
			if (TextUtils.isEmpty(app.fakePhotoPath)) {
				chooseFakePhoto();
			} else {
				showPreview();
			}
		}
	}

	/**
	 * Fills the screen with the app's fake photo, falling back to plain black when there is no
	 * path or the file cannot be decoded.
	 */
	private void showPreview() {
		previewShowing = true;
		String path = selectedApp.fakePhotoPath;
		previewView.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(path)) {
			previewView.setBackgroundColor(getResources().getColor(
					R.color.title_black));
		} else {


			Bitmap bitmap = PmUtils.decodeBitmapFile(path);
			if (bitmap != null) {
				previewView.setBackgroundDrawable(new BitmapDrawable(
						getResources(), bitmap));
			} else {
				previewView.setBackgroundColor(getResources().getColor(
						R.color.title_black));
			}

		}

		// Swaps the window to full screen; hidePreview swaps the same two flags back.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void hidePreview() {
		previewShowing = false;
		previewView.setBackgroundColor(getResources().getColor(
				R.color.title_black));
		previewView.setVisibility(View.GONE);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	/**
	 * Load the list of installed applications
	 */
	private void loadInstalledApps() {
		// Runs on the background thread and replaces selectedApps with the stored hidden apps. The
		// list is built apart and only then shown as allApps, so a search meanwhile never sees it
		// half filled.
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		// Replaces the selection with the stored hidden apps, so the checkboxes reflect what was
		// saved earlier.
		selectedApps = AppInfoProvider.getInstance(getApplicationContext()).getHiddenApps();
		if (packs != null) {
			for (PackageInfo packageInfo : packs) {
				// Skips this app's own package, so it can never be listed or hidden.
				if (getPackageName().equals(packageInfo.packageName)) {
					continue;
				}
				// Reuses the stored AppInfo for hidden apps, so their id, label and photo path
				// carry over instead of being rebuilt.
				AppInfo app = selectedApps.get(packageInfo.packageName);
				if (app == null) {
					app = new AppInfo();
					app.packageName = packageInfo.packageName;
					String name = "";
					try {
						// A label that fails to load is left as "", which sorts to the end of the
						// list.
						name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
					} catch (Exception e) {
					}
					app.label = name;
				}
				apps.add(app);
			}
		}
		allApps = apps;
	}

	/**
	 * Sorts in place: apps with an empty label go last; otherwise selected apps come first and
	 * each group is in locale order. For example, selected "Zoo", unselected "Alpha" and an
	 * unlabeled app sort as Zoo, Alpha, unlabeled.
	 */
	private void sortApps(ArrayList<AppInfo> applications) {
		Collections.sort(applications, new Comparator<Object>() {
			public int compare(Object lhs, Object rhs) {
				return compareApps((AppInfo) lhs, (AppInfo) rhs);
			}

			public int compareApps(AppInfo lhs, AppInfo rhs) {
				String lhsTitle = lhs.label;
				String rhsTitle = rhs.label;
				if (TextUtils.isEmpty(lhsTitle))
					return TextUtils.isEmpty(rhsTitle) ? 0 : 1;
				else if (TextUtils.isEmpty(rhsTitle))
					return -1;

				boolean lhsSelected = selectedApps.containsKey(lhs.packageName);
				boolean rhsSelected = selectedApps.containsKey(rhs.packageName);
				if (lhsSelected == rhsSelected) {
					Collator collator = Collator.getInstance(Locale
							.getDefault() );
					return collator.compare(lhsTitle, rhsTitle);
				} else if (lhsSelected && !rhsSelected) {
					return -1;
				} else {
					return 1;
				}

			}
		} );
	}

	private void initThumbnails() {
		ImageCache.CacheParams imageCache = new ImageCache.CacheParams(this, "thumbs");
		thumbPackageManager = getPackageManager();
		// Icons and thumbnails are cached in memory only; the disk cache is turned off.
		imageCache.setMemoryCacheSize(ImageCache.CacheParams.DEFAULT_MEMORY_CACHE_SIZE);
		imageCache.diskCacheEnabled = false;
		imageCache.clearDiskCacheOnStart = false;
		imageLoader = new ImageLoader(this,
				getResources().getDimensionPixelSize(R.dimen.thumbail_img_width) );
		imageLoader.setLoadingImage(R.drawable.icon_default);
		imageLoader.addImageCache(imageCache);
		ImageLoader.ImageFetcher imageFetcher = new ImageLoader.ImageFetcher() {

			// Keys end in "1" for an app icon (package name) and "2" for a fake photo (file path)
			@Override
			public Drawable loadDrawable(String key) {
				Drawable drawable = null;
				if (!TextUtils.isEmpty(key)) {
					// Strips the one-character suffix; for example "com.example.app1" gives value
					// "com.example.app" and takes the icon branch.
					String value = key.substring(0, key.length() - 1);
					if ("1"
							.equals(key
									.substring(key.length() - 1, key.length()))) {
						try {
							ApplicationInfo applicationInfo = thumbPackageManager
									.getApplicationInfo(value, 0);
							if (applicationInfo != null) {
								drawable = applicationInfo.loadIcon(thumbPackageManager);
							}
						} catch (Exception e) {
							// A missing package leaves the drawable null.
							e.printStackTrace();
						}
					} else {
						// Any suffix other than "1" is treated as a photo path; a thumbnail that
						// cannot be loaded shows as a black color drawable.
						Bitmap bitmap = PmUtils.loadThumbnail(value);
						drawable = bitmap == null ? getResources().getDrawable(
								R.color.title_black) : new BitmapDrawable(
										getResources(), bitmap);
					}
				}
				return drawable;
			}

			@Override
			public Bitmap loadBitmap(String key) {
				return null;
			}
		};

		imageLoader.setImageFetcher(imageFetcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses image work and flushes the cache while the screen is hidden; onResume lets the
		// work run again.
		imageLoader.setExitTasksEarly(false);
		imageLoader.setPauseWork(true);
		imageLoader.flushCache();
		// Saves the provider's data on a separate thread so onPause does not wait on storage.
		new Thread() {

			@Override
			public void run() {
				AppInfoProvider.getInstance(getApplicationContext()).save();
			};
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageLoader.setPauseWork(false);
		updateToggleButton();
		// The tips banner is shown only until the user has seen the tips screen.
		if (settings.isUserTipsShowed()) {
			tipsView.setVisibility(View.GONE);
		} else {
			tipsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageLoader.closeCache();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.replace:
			chooseFakePhoto();
			break;
		case R.id.restore:
			// Restore deletes the photo and then closes the preview; replace leaves the preview
			// open until the new pick returns.
			removeFakePhoto();
			hidePreview();
			break;
		case R.id.preview:
			hidePreview();
			break;
		default:
			break;
		}
	}

	private void removeFakePhoto() {
		String path = selectedApp.fakePhotoPath;
		// Does nothing when the app has no photo; otherwise it clears the path, stores the change,
		// deletes the file and blanks the preview.
		if (!TextUtils.isEmpty(path)) {
			selectedApp.fakePhotoPath = "";
			adapter.notifyDataSetChanged();
			hiddenAppStore.updateApp(selectedApp);
			new File(path).delete();
			previewView.setBackgroundColor(getResources().getColor(
					R.color.title_black));
		}
	}

	private void chooseFakePhoto() {
		Intent intent = new Intent(this, ChooseFakePhoto.class);
		intent.putExtra("title",
				getString(R.string.select_picture_title, selectedApp.label) );
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			// The chosen path is read from a static field on ChooseFakePhoto, not from the result
			// intent.
			fakePhotoPath = ChooseFakePhoto.selectedPath;
			if (TextUtils.isEmpty(fakePhotoPath)) {
				Toast.makeText(this, R.string.select_picture_failed,
						Toast.LENGTH_SHORT).show();
			} else {
				Bitmap bitmap = PmUtils.decodeBitmapFile(fakePhotoPath);
				if (bitmap != null) {
					previewView.setBackgroundDrawable(new BitmapDrawable(
							getResources(), bitmap));
					// The picked path is used right away, and the thread later swaps in the saved
					// copy's path and stores it only if saving succeeded. It keeps its own app and
					// path, so a later pick for another app does not redirect it.
					selectedApp.fakePhotoPath = fakePhotoPath;
					final AppInfo app = selectedApp;
					final String path = fakePhotoPath;
					new Thread() {
						@Override
						public void run() {
							String newPath = PmUtils.copyFileToCache(getApplicationContext(),
									path);
							if (newPath != null) {
								app.fakePhotoPath = newPath;
								hiddenAppStore.updateApp(app);
							}
						}
					}.start();
					adapter.notifyDataSetChanged();
					Toast.makeText(this, R.string.select_picture_sucessed,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.select_picture_failed,
							Toast.LENGTH_SHORT).show();
				}
			}

			// The preview closes after any pick, whether or not it succeeded.
			if (previewShowing) {
				hidePreview();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the preview, then the search box, and only after that leaves the
		// activity.
		if (previewShowing) {
			hidePreview();
		} else {
			if(titleBar.isSearching()){
				titleBar.hideSearch();
			}else{
				super.onBackPressed();
			}
		}

	}

	public void showAllApps() {
		showApps(allApps);
	}

	/**
	 * Sort the given applications and show them in the list
	 */
	public void showApps(ArrayList<AppInfo> apps) {
		sortApps(apps);
		adapter = new AppListAdapter(this, -1);
		adapter.setApps(apps);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
	}

	public void filterApps(String filter) {
		// Nothing to filter before the load task has filled allApps.
		if (allApps.isEmpty()) {
			return;
		}

		if (TextUtils.isEmpty(filter)) {
			showAllApps();
			return;
		}
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		for (AppInfo app : allApps) {
			// Case-insensitive substring match on the label; for example "mai" matches "Gmail".
			if (app.label.toUpperCase().contains(filter.toUpperCase())) {
				apps.add(app);
			}
		}
		showApps(apps);
	}

	private void initAds() {
		// Ads are requested only when AdsStatus reports not enabled and the layout has an ad view;
		// the view is made visible only once an ad actually loads.
		if (!AdsStatus.getInstance(this).isEnabled() && adView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			 adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
					Analytics.logEvent(getApplicationContext(), "s_a_s");
				}
			});

			adView.loadAd(adRequest);
		}
	}

	private void checkReviewPrompt() {
		// Counts every entry to this screen; the review dialog comes up on every 1000th entry, or
		// on any entry after an earlier due prompt could not open the market.
		long count = settings.getUserEnterMainCount() + 1;
		settings.setUserEnterMainCount(count);
		boolean foreverRemind = settings.isShouldShowMarketReview() ;
		boolean marketAvailable = PmUtils.isMarketAvailable(this);
		if (count % 1000 == 0 || foreverRemind) {
			if (!marketAvailable) {
				// With no market app, the prompt is carried over to later entries instead of being
				// dropped.
				settings.setShouldShowMarketReview(true);
			} else {
				PmDialog dialog = new PmDialog(this);
				dialog.setTitle(getString(R.string.market_review));
				dialog.setMessage(getString(R.string.market_review_msg));
				dialog.setCancelButton(getString(R.string.review_cancel),
						null);
				dialog.setOkButton(getString(R.string.market_review),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PmUtils.openAppMarket(getApplicationContext());
							}
						});
				dialog.show();
				settings.setShouldShowMarketReview(false);
			}
		}
	}
}
