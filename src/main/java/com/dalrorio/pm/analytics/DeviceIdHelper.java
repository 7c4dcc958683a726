/*
 * Builds and caches a device identifier of the form "<hash>|<imei>". getDeviceId looks first in a
 * system setting and then in an encrypted Base64 file on external storage. If both are empty, it
 * builds a new id by hashing the IMEI, the Android ID and a random number, and each of those
 * inputs is also cached in system settings. If any step throws, including a missing permission, it
 * falls back to an id kept in app-local PmSettings. If that is empty too, it derives the id from a
 * prefixed hash of the IMEI and the Android ID.
 */
package com.dalrorio.pm.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.dalrorio.pm.util.Logger;
import com.dalrorio.pm.util.PasswordHasher;
import com.dalrorio.pm.util.PmSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/**
 * deviceID生成
 **/
public final class DeviceIdHelper {

	public static String getDeviceId(Context context) {
		String deviceId = "";
		try {

			// Each check throws SecurityException, which the catch below handles. So if any one of
			// the three permissions is missing, every call takes the fallback path, even when an
			// id is already cached in settings.
			checkPermission(context, "android.permission.WRITE_SETTINGS");
			checkPermission(context, "android.permission.READ_PHONE_STATE");
			checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");

			// A non-empty setting is returned as is, with no further lookups or checks.
			deviceId = Settings.System.getString(context.getContentResolver(), "com_dalrorio_setting_device_id");
			if (TextUtils.isEmpty(deviceId)) {
				// On a hit from the file, the id is copied into the system setting so later calls
				// stop at the first lookup.
				deviceId = readExternalDeviceId("devKey");
				if (TextUtils.isEmpty(deviceId)) {

					//imei
					String imei = Settings.System.getString(context.getContentResolver(), "com_dalrorio_setting_imei");
					// getImei returns "" on failure, and "" is stored. Because isEmpty("") is
					// true, the next build tries the telephony service again.
					if (TextUtils.isEmpty(imei)) {
						imei = getImei(context);
						Settings.System.putString(context.getContentResolver(), "com_dalrorio_setting_imei", imei);
					}

					//androidid
					String androidId = Settings.System.getString(context.getContentResolver(), "com_dalrorio_android_id");
					if (TextUtils.isEmpty(androidId)) {
						androidId = getAndroidId(context);
						Settings.System.putString(context.getContentResolver(), "com_dalrorio_android_id", androidId);
					}

					String uuid = Settings.System.getString(context.getContentResolver(), "com_dalrorio_uuid");
					if (TextUtils.isEmpty(uuid)) {
						// The random part is cached, so rebuilding the id later gives the same
						// hash while the setting is kept.
						uuid = generateRandomId();
						Settings.System.putString(context.getContentResolver(), "com_dalrorio_uuid", uuid);
					}

					// Empty IMEI or Android ID values are still joined in, so the hash then
					// depends only on the parts that were found.
					String md5 = PasswordHasher.hash(imei + androidId + uuid);
					deviceId = md5 + "|" + imei;
					// A new id is written only to the file, not to the device id setting. The next
					// call misses the setting, reads the file and copies the id there.
					saveExternalDeviceId("devKey", deviceId);
				} else {
					//保存到设置里面。
					Settings.System.putString(context.getContentResolver(), "com_dalrorio_setting_device_id", deviceId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			//回退：使用本地设置中保存的deviceId
			PmSettings pmSettings = new PmSettings(context);
			deviceId = pmSettings.getDeviceInfo();
			if (TextUtils.isEmpty(deviceId)) {
				String imei = getImei(context);
				// The "com.dalrorio" prefix and the missing random part mean this id differs from
				// one built on the main path for the same device.
				deviceId = PasswordHasher.hash("com.dalrorio" + imei + getAndroidId(context)) + "|" + imei;
				pmSettings.setDeviceInfo(deviceId);
			}
		}
		Logger.log("deviceId:" + deviceId);
		return deviceId;
	}

	/**
	 * Keeps the low 60 bits of a random long and sets bit 62. The result is always positive, from
	 * 2^62 up to 2^62+2^60-1, so it prints as 19 digits starting with 4 or 5. For example, a
	 * random value of 0 gives "4611686018427387904".
	 */
	private static String generateRandomId() {
		long nanos = new Random().nextLong();
		//mask to 60 bits
		long expected = nanos & 0xFFFFFFFFFFFFFFFL;
		//set a prefix 4
		expected = expected | 0x4000000000000000L;
		String uuid = String.valueOf(expected);
		Logger.log("random" + uuid);
		return uuid;
	}

	/**
	 * Always returns a non-null string, and "" means no usable IMEI. A null or all-zero value
	 * counts as absent. A value with any hex letter is parsed in base 16 and returned in decimal,
	 * so "A1" becomes "161". Values too long for a long fail to parse and become "". A null
	 * TelephonyManager is caught by the outer catch.
	 */
	private static String getImei(Context context) {
		String imei = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			if (imei != null && !"000000000000000".equals(imei)) {
				if (imei.contains("A") || imei.contains("B") || imei.contains("C") || imei.contains("D")
				    || imei.contains("E") || imei.contains("F") || imei.contains("a") || imei.contains("b")
				    || imei.contains("c") || imei.contains("d") || imei.contains("e") || imei.contains("f")) {
					//是16进制的
					try {
						imei = Long.valueOf(imei, 16).toString();
					} catch (Exception e1) {
						imei = null;
					}
				}
			} else {
				imei = null;
			}

			if (imei != null) {
				Logger.log("getDeviceIMEI:" + imei);
			} else {
				imei = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			imei = "";
		}
		return imei;
	}

	/**
	 * Replaces the first character with '1', parses the result as hex, keeps the low 60 bits and
	 * sets bit 60. For example, "abcdef" becomes "1bcdef" = 1822191, which gives
	 * "1152921504608669167". Ids of five characters or fewer, or ids that are not hex, give "".
	 */
	private static String getAndroidId(Context context) {
		String aid = null;
		try {
			String rawId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			//首字符替换为'1'后按16进制解析
			if (rawId != null && rawId.length() > 5) {
				byte[] nameByte = rawId.getBytes();
				nameByte[0] = 0x31;
				String hexId = new String(nameByte);
				Logger.log("aid:" + hexId);
				long expected = Long.valueOf(hexId, 16);
				expected = expected & 0xFFFFFFFFFFFFFFFL;
				//set a prefix 1
				expected = expected | 0x1000000000000000L;
				aid = String.valueOf(expected);
			}
		} catch (Exception e) {
			Logger.log("aid is Exception");
		}

		if (aid != null) {
			Logger.log("androidid:" + aid);
		} else {
			aid = "";
		}
		return aid;
	}

	/**
	 * Throws instead of returning a flag, so one denied permission ends the main path of
	 * getDeviceId at once.
	 */
	private static void checkPermission(Context context, String permission) {
		boolean denied = PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission(permission);
		if (denied) {
			throw new SecurityException("Permission Denial: requires permission " + permission);
		}
	}

	/**
	 * Returns "" when the file is missing, cannot be read or decrypted, or does not hold exactly
	 * one "key=value" pair whose key matches. A value containing '=', or an empty value, also
	 * gives "", and the caller then builds a new id. Lines are rejoined with CRLF before Base64
	 * decoding. The decrypt step reverses the encrypt step used in saveExternalDeviceId.
	 */
	private static String readExternalDeviceId(String key) {
		String ret = "";
		if (TextUtils.isEmpty(key)) {
			return "";
		}

		File file = new File(Environment.getExternalStorageDirectory(), "pm/.pmdev");
		if (file != null && file.exists()) {
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				String rLine;
				StringBuffer sb = new StringBuffer();
				while ((rLine = br.readLine()) != null) {
					sb.append(rLine);
					sb.append("\r\n");
				}
				br.close();
				//decrypt before read
				byte[] dataArray = sb.toString().getBytes("utf-8");
				dataArray = Base64.decode(dataArray, Base64.DEFAULT);

				dataArray = CryptoHelper.decrypt("PLACEHOLDER_KEY_", "PLACEHOLDER_KEY_", dataArray);
				String content = new String(dataArray);
				String[] keyValue = content.split("=");
				if (keyValue != null && keyValue.length == 2) {
					if (key.equals(keyValue[0])) {
						ret = keyValue[1];
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("getExternalDeviceId :" + ret);
		}
		return ret;
	}

	/**
	 * Overwrites the whole file with a single encrypted "key=value" pair, so only one key is ever
	 * kept. The order is UTF-8 bytes, then encrypt, then Base64, which readExternalDeviceId undoes
	 * in reverse. It creates the parent folder first. Failures are only printed, and getDeviceId
	 * still returns the id it built.
	 */
	private static void saveExternalDeviceId(String key, String id) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		StringBuffer keyValue = new StringBuffer();
		keyValue.append(key).append("=").append(id);
		FileWriter fw = null;
		File file = new File(Environment.getExternalStorageDirectory(), "pm/.pmdev");
		try {
			File dir = new File(file.getParent());
			dir.mkdirs();
			fw = new FileWriter(file, false);
			byte[] dataArray = CryptoHelper.encrypt("PLACEHOLDER_KEY_", "PLACEHOLDER_KEY_", keyValue.toString().getBytes("utf-8"));
			String encrypt = new String(Base64.encode(dataArray, Base64.DEFAULT), "utf-8");
			fw.write(encrypt);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fw) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
