package com.dalrorio.pm.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Memory cache of loaded drawables keyed by their load key. The size is a count of images, not
 * bytes, since app icons need not be bitmaps. There is no disk cache.
 */
public class ImageCache {

	private final LruCache<String, Drawable> memoryCache;

	public ImageCache(CacheParams params) {
		memoryCache = new LruCache<String, Drawable>(params.memoryCacheSize);
	}

	public Drawable get(String key) {
		return memoryCache.get(key);
	}

	public void put(String key, Drawable drawable) {
		memoryCache.put(key, drawable);
	}

	public void clear() {
		memoryCache.evictAll();
	}

	/**
	 * Settings for an ImageCache. The disk fields are kept for callers but ignored: the cache is
	 * memory only.
	 */
	public static class CacheParams {
		/** Default number of images held in memory. */
		public static final int DEFAULT_MEMORY_CACHE_SIZE = 100;

		public int memoryCacheSize = DEFAULT_MEMORY_CACHE_SIZE;
		public boolean diskCacheEnabled;
		public boolean clearDiskCacheOnStart;

		public CacheParams(Context context, String uniqueName) {
		}

		/** Sets the maximum number of images held in memory. */
		public void setMemoryCacheSize(int size) {
			memoryCacheSize = size;
		}
	}
}
