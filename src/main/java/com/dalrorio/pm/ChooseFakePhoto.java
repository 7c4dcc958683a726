/*
 * Lets the user pick an image from the device's media store and hands the pick back through the
 * static selectedPath along with RESULT_OK. loadPhotoPaths lists image file paths, newest first,
 * and drops missing or empty files. PhotoAdapter shows each path in a grid through an ImageLoader,
 * whose fetcher decodes square thumbnails of thumbSize and caches them in memory only. The title
 * comes from the "title" extra. Lifecycle callbacks pause the loader and flush its cache on pause,
 * resume it, and close the cache on destroy.
 */
package com.dalrorio.pm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrorio.pm.image.ImageLoader;
import com.dalrorio.pm.image.ImageCache;
import com.dalrorio.pm.util.PmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChooseFakePhoto extends CommonTitileActivity implements View.OnClickListener {

	private PhotoAdapter adapter;
	private ImageLoader imageLoader;
	
	private int thumbSize;
	private LayoutInflater inflater;
	
	private GridView gridView;
	List<String> photoPaths;
	
	/**
	 * The result reaches the caller only through this static field, because setResult carries no
	 * data; the field keeps its last value across launches.
	 */
	public static String selectedPath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.choose_fake_p);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		titleBar.setTitle(title);
		// Older releases need a manual rescan of external storage
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
		// thumbSize must be read before initImageLoader, since both the loader and the fetcher's
		// decode size use it.
		thumbSize = getResources().getDimensionPixelSize(R.dimen.thumbail_img_width);
		initImageLoader(this);
		// photoPaths must be filled before initGridView, because the adapter's getCount reads it
		// as soon as it is attached; the query runs on the main thread.
		photoPaths = loadPhotoPaths();
		inflater = LayoutInflater.from(this);
		initGridView();
	}
	
	private void initImageLoader(Context c) {
		ImageCache.CacheParams cache = new ImageCache.CacheParams(c, "thumbs");
		cache.setMemoryCacheSize(ImageCache.CacheParams.DEFAULT_MEMORY_CACHE_SIZE);
		// Thumbnails are cached in memory only.
		cache.diskCacheEnabled = false;
		imageLoader = new ImageLoader(c, thumbSize);
		imageLoader.setLoadingImage(R.drawable.photo_default);
		imageLoader.addImageCache(cache);
		ImageLoader.ImageFetcher fetcher = new ImageLoader.ImageFetcher() {
			
			@Override
			public Drawable loadDrawable(String data) {
				// Drawables are never produced here; loadBitmap supplies every thumbnail.
				return null;
			}
			
			@Override
			public Bitmap loadBitmap(String data) {
				// An empty or null path yields no bitmap, so the loader keeps its placeholder
				// image.
				if(TextUtils.isEmpty(data)){
					return null;
				}
				return PmUtils.loadThumbnailSized(data, thumbSize, thumbSize);
			}
		};
		imageLoader.setImageFetcher(fetcher);
	}
	
	private void initGridView(){
		gridView = (GridView)findViewById(R.id.grid);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// On pause, pending thumbnail work is held and the cache flushed; onResume lifts the hold.
		imageLoader.setExitTasksEarly(false);
		imageLoader.setPauseWork(true);
		imageLoader.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageLoader.closeCache();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLoader.setPauseWork(false);
	}
	
	/**
	 * Holds the row's icon view so a recycled cell skips findViewById.
	 */
	class ViewHolder{
		ImageView icon;
	}
	
	class PhotoAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return photoPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_choose_fake, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			String path = photoPaths.get(position);
			imageLoader.loadImage(path, viewHolder.icon);
			// The listener is replaced on every bind, so a recycled cell reports the position it
			// currently shows, not the one it was created for.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedPath = photoPaths.get(position);
					setResult(RESULT_OK);
					finish();
				}
			});
			return convertView;
		}
	}
	
	public List<String> loadPhotoPaths(){
		List<String> paths = new ArrayList<String>();
		// Only the file path column is read, sorted by date taken, newest first; a null cursor
		// gives an empty list.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { 
		            MediaStore.Images.Media.DATA,
		    }, 
			null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
		if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (isValidImage(path)) {
                    paths.add(path);
                }
            }
            cursor.close();
        }
        return paths;
	}
	
	
	/**
	 * A media store entry whose file was deleted, is a directory or has 0 bytes fails this check
	 * and is left out of the grid.
	 */
	public boolean isValidImage(String path) {
		File file = new File(path);
		return file.exists() && file.isFile() && file.length() != 0;
	}
}
