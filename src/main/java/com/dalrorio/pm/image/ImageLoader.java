package com.dalrorio.pm.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews on two background threads through an ImageFetcher, keeping them
 * in an ImageCache. A view shows only the result of its latest loadImage, so recycled rows are
 * safe. All public methods are called on the main thread.
 */
public class ImageLoader {

	/**
	 * Loads the image for a key on a background thread. loadDrawable is tried first, then
	 * loadBitmap; null from both leaves the loading image.
	 */
	public interface ImageFetcher {
		Drawable loadDrawable(String key);

		Bitmap loadBitmap(String key);
	}

	private final Resources resources;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Map<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();
	private final Object pauseLock = new Object();
	private boolean pauseWork;
	private volatile boolean exitTasksEarly;
	private ImageCache cache;
	private ImageFetcher fetcher;
	private int loadingResId;

	/** imageSize is not used here: the fetcher decodes at the size it needs. */
	public ImageLoader(Context context, int imageSize) {
		resources = context.getResources();
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	public void addImageCache(ImageCache.CacheParams params) {
		cache = new ImageCache(params);
	}

	public void setImageFetcher(ImageFetcher fetcher) {
		this.fetcher = fetcher;
	}

	/** Shows the cached image for key at once, or the loading image while it loads. */
	public void loadImage(final String key, final ImageView view) {
		viewKeys.put(view, key);
		Drawable cached = cache == null ? null : cache.get(key);
		if (cached != null) {
			view.setImageDrawable(cached);
			return;
		}
		view.setImageResource(loadingResId);
		final ImageFetcher f = fetcher;
		if (f == null || executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				synchronized (pauseLock) {
					while (pauseWork && !exitTasksEarly) {
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (exitTasksEarly) {
					return;
				}
				Drawable d = f.loadDrawable(key);
				if (d == null) {
					Bitmap bitmap = f.loadBitmap(key);
					d = bitmap == null ? null : new BitmapDrawable(resources, bitmap);
				}
				if (d != null) {
					deliver(key, view, d);
				}
			}
		} );
	}

	private void deliver(final String key, final ImageView view, final Drawable d) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (executor.isShutdown()) {
					return;
				}
				if (cache != null) {
					cache.put(key, d);
				}
				if (key.equals(viewKeys.get(view))) {
					view.setImageDrawable(d);
				}
			}
		} );
	}

	/** While true, loads not yet started are skipped and leave the loading image. */
	public void setExitTasksEarly(boolean exit) {
		synchronized (pauseLock) {
			exitTasksEarly = exit;
			pauseLock.notifyAll();
		}
	}

	/** While true, loads not yet started wait until this is set back to false. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			pauseLock.notifyAll();
		}
	}

	/** Does nothing: the cache is memory only, so there is nothing to write out. */
	public void flushCache() {
	}

	/** Stops all loading and empties the memory cache. The loader cannot be used afterwards. */
	public void closeCache() {
		executor.shutdownNow();
		if (cache != null) {
			cache.clear();
		}
	}
}
