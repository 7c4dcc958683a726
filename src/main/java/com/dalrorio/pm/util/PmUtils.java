package com.dalrorio.pm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.dalrorio.pm.service.PmService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Locale;

public class PmUtils {
    /**
     * 网络连接状态
     *
     * @param context
     * @return true false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network returns null, which counts as disconnected.
        return info != null && info.isConnected();
    }
    /**
     * 获取应用目录
     * @param context
     * @return
     */
    public static File getAppDir(Context context){
        File appDir=null;
        // Below KitKat this uses a "dalrorio" folder at the external storage root. mkdir() creates
        // only the last level of the path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File sdcard = Environment.getExternalStorageDirectory();
            appDir=new File(sdcard, "dalrorio/");
            if (!appDir.exists()) appDir.mkdir();
        } else {
            appDir = context.getExternalFilesDir("dalrorio/");
            // getExternalFilesDir returns null when external storage is unavailable. The fallback
            // is the package's files directory itself, without the "dalrorio" subfolder, and it
            // may still not exist if mkdirs fails.
            if (appDir==null){
                File sdcard = Environment.getExternalStorageDirectory();
                appDir=new File(sdcard, "/Android/data/"+context.getPackageName()+"/files/");
                if (!appDir.exists()) appDir.mkdirs();
            }
        }
        return appDir;
    }
    /**
     * 获取应用名称
     * @param context
     * @return
     */
    public static String getAppLabel(String packageName,Context context){
        PackageManager pm = context.getPackageManager();
        // The label falls back to the package name when the lookup fails, such as for a package
        // that is not installed.
        String label=packageName;
        try {
            PackageInfo info=pm.getPackageInfo(packageName, 0);
            label=info.applicationInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return label;
    }
    /**
     * 按设定时间计划每天启动隐私模式
     * @param context
     */
    public static void scheduleTimingMode(Context context){
        PmSettings pmSettings=new PmSettings(context);
        // Does nothing while timing is disabled; an alarm that already exists is left alone.
        if (pmSettings.isTimingScEnabled()){
            int hour=pmSettings.getTimingHour();
            int min=pmSettings.getTimingMin();
            Calendar caTime=Calendar.getInstance();
            caTime.set(Calendar.HOUR_OF_DAY, hour);
            caTime.set(Calendar.MINUTE, min);
            // MILLISECOND is not reset, so the trigger carries the current millisecond offset,
            // which is under one second.
            caTime.set(Calendar.SECOND, 0);
            long inMilliSeconds=caTime.getTimeInMillis();
            // When today's time is already past or equal to now, the first run moves to tomorrow.
            // At 19:00 with an 18:00 setting, it first fires tomorrow at 18:00.
            if (inMilliSeconds<=System.currentTimeMillis()){
                caTime.add(Calendar.DAY_OF_YEAR, 1);
            }
            Intent alarmIntent=new Intent(context,PmService.class);
            alarmIntent.setAction("com.dalrorio.pm.start_privacy_mode_timing");
            // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so
            // setRepeating replaces any earlier alarm instead of adding another.
            PendingIntent pendingIntent=PendingIntent.getService(context, 0, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // RTC does not wake the device; a trigger while asleep fires on the next wake. The
            // interval is one day.
            alarmManager.setRepeating(AlarmManager.RTC, caTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }		
    }
    /**
     * 取消隐私模式按计划的启动操作
     * @param context
     */
    public static void cancelTimingMode(Context context){
        Intent alarmIntent=new Intent(context,PmService.class);
        alarmIntent.setAction("com.dalrorio.pm.start_privacy_mode_timing");
        PendingIntent pendingIntent=PendingIntent.getService(context, 0, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // cancel() removes only alarms whose PendingIntent matches this one's component and
        // action.
        alarmManager.cancel(pendingIntent);
    }
    /**
     * Decode bitmap from file with optimum sample size
     * using inJustDecodeBounds to avoid OutOfMemoryError.
     * @param filename
     * @return
     */
    public static Bitmap decodeBitmapFile(String filename) {
        // The target bounds are fixed at 1024x768 whatever the image orientation.
        final int reqWidth=1024,reqHeight=768;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. If the file can't be
        // decoded, the bounds never exceed the target, so the sample size stays 1 and the second
        // decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap=null;
        try {
            bitmap=BitmapFactory.decodeFile(filename, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. The result is chosen so that
     * the decoded bitmap fits within the requested width and height, and is rounded up to a
     * power of 2.
     *
     * @param options An options object with out* params already populated (run through a decode*
     *            method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width, rounded up
            final int widthRatio = (width + reqWidth - 1) / reqWidth;
            final int heightRatio = (height + reqHeight - 1) / reqHeight;

            // Choose the larger ratio so that both dimensions fit
            // within the requested width and height.
            sampleSize = Math.max(widthRatio, heightRatio);
        }

        // Round up to a power of 2
        sampleSize = Math.max(sampleSize, 1);
        // Rounds up to the next power of two, and leaves powers of two unchanged. For 3, clearing
        // the low bit leaves 2, and shifting gives 4. For 5, clearing leaves 4, and shifting gives
        // 8.
        if (sampleSize > 1 && (sampleSize & (sampleSize - 1)) != 0) {
            while ((sampleSize & (sampleSize - 1)) != 0)
                sampleSize &= sampleSize - 1; // drop to the next power of 2
            sampleSize <<= 1; // and back up one
        }
        return sampleSize;
    }
    /**
     * Decode bitmap from file and scale and crop it
     * to the desired width and height.
     * @param filename
     * @param width
     * @param height
     * @return
     */
    public static Bitmap decodeScaledBitmap(String filename, int width, int height) {
        Bitmap bitmap=null;
        try {
            bitmap = scaleBitmap(decodeBitmapFile(filename), width, height);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Scale the image keeping its aspect ratio and crop it
     * to the desired width and height. The source bitmap is recycled.
     *
     * @param bitmap
     * @param width
     * @param height
     * @return
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return scaleBitmapRecycle(bitmap, width, height, true);
    }
    public static Bitmap scaleBitmapRecycle(Bitmap bitmap, int width, int height,
                                            boolean recycle) {
        Bitmap newBmp = null;
        // A null source returns null.
        if (bitmap == null)
            return newBmp;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        float scale;
        // resize the bit map
        if (bitmap.getWidth() < bitmap.getHeight()) {
            scale = (float) width / (float) bitmap.getWidth();
        } else {
            scale = (float) height / (float) bitmap.getHeight();
        }
        matrix.setScale(scale, scale);
        // recreate the new Bitmap
        newBmp = cropBitmap(matrix, bitmap, width, height, false);
        // Recycling only happens when the result is a different object; otherwise the bitmap being
        // returned would be recycled.
        if (recycle && newBmp != bitmap) {
            bitmap.recycle();
        }
        return newBmp;
    }
    /**
     * Two paths. A source at least as large as the target in both dimensions is scaled to cover it
     * and then center-cropped. A smaller source is drawn unscaled and centered on a blank
     * ARGB_8888 bitmap.
     */
    public static Bitmap cropBitmap(Matrix matrix, Bitmap bitmap,
                                    int destWidth, int destHeight, boolean neverCrop) {
        Bitmap cropped = null;
        int diffWidth = bitmap.getWidth() - destWidth;
        int diffHeight = bitmap.getHeight() - destHeight;
        if (neverCrop || (diffWidth >= 0 && diffHeight >= 0)) {
            float bitmapRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            float desiredRatio = (float) destWidth / (float) destHeight;
            // A source wider than the target ratio is fitted to the target height and its extra
            // width is cropped. For 1024x768 to 100x100, s = 100/768 gives about 133x100, and 33
            // columns are cropped.
            if (bitmapRatio > desiredRatio) {
                float s = (float) destHeight / (float) bitmap.getHeight();
                // Scales from 0.9 to 1.0 make no scaled copy; the unscaled source is cropped
                // directly, which can drop up to about 10% of each side.
                if (s < 0.9F || s > 1.0F)
                    matrix.setScale(s, s);
                else
                    matrix = null;
            } else {
                float s = (float) destWidth / (float) bitmap.getWidth();
                if (s < 0.9F || s > 1.0F)
                    matrix.setScale(s, s);
                else
                    matrix = null;
            }
            Bitmap temp;
            if (matrix != null) {
                temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } else {
                temp = bitmap;
            }
            // These offsets center the crop. The halves round down, so an odd excess leaves the
            // extra pixel at the right or bottom.
            int diffX = Math.max(0, temp.getWidth() - destWidth);
            int diffY = Math.max(0, temp.getHeight() - destHeight);
            cropped = Bitmap.createBitmap(temp, diffX / 2, diffY / 2,
                    destWidth, destHeight);
            // Only the intermediate scaled copy is recycled here, unless the crop returned it
            // whole; the input bitmap belongs to the caller.
            if (temp != bitmap && temp != cropped) {
                temp.recycle();
            }
        } else {
            // Paste input bitmap on a canvas with the desired dimensions.
            cropped = Bitmap.createBitmap(destWidth, destHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            // Example: a 60x200 source into 100x100 gives src (0,50)-(60,150) and dst
            // (20,0)-(80,100). Uncovered pixels of the new bitmap stay transparent.
            int x = Math.max(0, diffWidth / 2);
            int y = Math.max(0, diffHeight / 2);
            Rect src = new Rect(x, y,
                    x + Math.min(destWidth, bitmap.getWidth()), y
                    + Math.min(destHeight, bitmap.getHeight()));
            x = (destWidth - src.width()) / 2;
            y = (destHeight - src.height()) / 2;
            Rect dst = new Rect(x, y, destWidth - x, destHeight - y);
            canvas.drawBitmap(bitmap, src, dst, null);
        }
        return cropped;
    }
    public static Bitmap loadThumbnail(String filename) {
        // Thumbnails are scaled and cropped to 100x100.
        return decodeScaledBitmap(filename, 100, 100);
    }
    public static Bitmap loadThumbnailSized(String filename, int width,
                                            int height) {

        return decodeScaledBitmap(filename, width, height);
    }
    /**
     * copy the file into the app directory
     * @param context
     * @param filePath
     * @return
     */
    public static String copyFileToCache(Context context,String filePath){
        // Returns null on any copy failure; a partly written file may remain.
        String fakeFile=null;
        File appDir=getAppDir(context);
        if (!appDir.exists())
            appDir.mkdirs();
        File sourceFile = new File(filePath);
        // The file is named by millisecond timestamp, so two copies in the same millisecond write
        // to the same file.
        File destFile = new File(appDir,"fake_"+System.currentTimeMillis());
        BufferedInputStream reader = null;
        BufferedOutputStream writer = null;
        try {
            writer = new BufferedOutputStream(new FileOutputStream(destFile));
            // The writer opens first, so a missing source still leaves an empty destination file
            // behind, and null is returned.
            reader = new BufferedInputStream(new FileInputStream(sourceFile));
            int readBytes = 0;
            byte[] buffer = new byte[8192];
            while ((readBytes = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, readBytes);
            }
            writer.flush();
            fakeFile=destFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fakeFile;
    }
    /**
     * 打开通知栏设置界面
     * @param context
     */
    public static void openNotificationSettings(Context context) {
        try {
            // Without FLAG_ACTIVITY_NEW_TASK this needs an Activity context; any failure is
            // silently ignored.
            Intent intent = new Intent("android.settings.NOTIFICATION_SETTINGS");
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
    /**
     * 判断WiFi是开启状态
     * @param context
     * @return
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    /**
     * 开启或关闭WiFi
     * @param context
     * @param enabled
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
    }
    /**
     * 得到移动数据连接状态
     * @param context
     * @return
     */
    public static boolean isMobileDataEnabled(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class<?> c = cm.getClass();
            // This reads a hidden method by reflection. If the lookup fails or returns null, the
            // "mobile_data" secure setting is used, and a missing setting counts as off.
            Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            Object ret=m.invoke(cm);
            if (ret!=null) return (Boolean)ret;
        } catch (Exception e) {
        }
        int state = 0;
        try {
            state=Settings.Secure.getInt(context.getContentResolver(), "mobile_data");
        } catch (Settings.SettingNotFoundException e) {
        }
        return state==1;
    }
    /**
     * 开启或关闭移动数据连接
     * @param context
     * @param state
     */
    public static void setMobileDataEnabled(Context context,boolean state){
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // If reflection fails, the wireless settings screen is opened so the user can change
            // the setting by hand.
            Method setMobileDataEnabledMethod = conMgr.getClass().getDeclaredMethod("setMobileDataEnabled", boolean.class);
            setMobileDataEnabledMethod.invoke(conMgr, state);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent=new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
            context.startActivity(intent);
        }
    }
    /**
     * 蓝牙是否开启
     * @return
     */
    public static boolean isBluetoothEnabled() {
        boolean isEnabled=false;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A null adapter means the device has no Bluetooth. Errors are caught as well, so the
            // result is false instead of a crash.
            if (bluetoothAdapter!=null&&bluetoothAdapter.isEnabled())isEnabled=true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch(Error e){

        }
        return isEnabled;
    }
    /**
     * 开启或关闭蓝牙
     */
    public static void toggleBluetooth() {
        // BluetoothAdapter exists only from ECLAIR on; below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter!=null){
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch(Error e){

            }
        }
    }
    /**
     * 打开位置设置界面
     * @param context
     */
    public static void openLocationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        } 
    }
    /**
     * 判断是否是普通(响铃)模式
     * @param context
     * @return
     */
    public static boolean isRingerModeNormal(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getRingerMode();
        // True only in normal ringer mode; silent and vibrate both return false.
        return mode == AudioManager.RINGER_MODE_NORMAL;
    }
    /**
     * 切换声音模式，静音/振动->普通，普通->振动
     * @param context
     */
    public static void toggleRingerMode(Context context){
        try {
            AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Silent and vibrate both go to normal, and normal goes to vibrate, so toggling never
            // reaches silent.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 判断是否是亮度自动调整模式
     * @param context
     * @return true 亮度自动调整模式，false 反之
     */
    public static boolean isAutoBrightness(Context context) {
        ContentResolver aContentResolver = context.getContentResolver();
        int brMode = 0;
        try {
            // A missing setting keeps 0, which is the manual mode, so the result is false.
            brMode = Settings.System.getInt(aContentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
        }
        return Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == brMode;
    }
    /**
     * 切换亮度调整模式，自动<->手动
     * @param context
     */
    public static void toggleAutoBrightness(Context context){
        try {
            // Writing system settings needs the WRITE_SETTINGS permission; a failure is only
            // logged.
            int brMode=isAutoBrightness(context)?Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 自动旋转是否开启
     * @param context
     */
    public static boolean isAutoRotateEnabled(Context context){
        int autoRotate=Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        return autoRotate==1;
    }
    /**
     * 切换自动旋转状态
     */
    public static void toggleAutoRotate(Context context) {
        int autoRotate=Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Any stored value other than 1 counts as off and is toggled to 1.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, autoRotate==1?0:1);
    }
    /**
     * 打开应用市场
     * @param context
     */
    public static void openAppMarket(Context context) {
        try {
            // Without an app that handles market: URIs, startActivity throws and the failure is
            // only logged.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    /**
     * Whether an installed app opens the market's details page for this package.
     * @param context
     * @return
     */
    public static boolean isMarketAvailable(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
    /**
     * 获得应用的版本
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            String packageName = context.getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // An empty version name is returned as null, the same as a failed lookup.
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            } else {
                versionName = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return versionName;
    }
    /**
     * 获得当前设备的国家代码
     * @return
     */
    public static String getCountryCode(){
        // May be an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }
}
