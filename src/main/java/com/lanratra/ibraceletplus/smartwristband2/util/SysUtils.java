package com.lanratra.ibraceletplus.smartwristband2.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.lanratra.ibraceletplus.smartwristband2.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband2.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband2.IBraceletplusSQLiteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: request fields for the server, band model names, units, week dates and files on
 * the SD card.
 */
public class SysUtils {

	private static final String API_VERSION = "1.0";

	// the vendor id the fitness upload also sends (SyncDataActivity)
	private static final String VID = "000010001002";

	// Model names the app supports. A scanned name is matched to the longest one it starts with,
	// so "power watch2" is not taken for "power watch".
	private static final String[] DEVICE_KEY_NAMES = { "power watch", "power watch+", "power watch2", "PL-3330",
			"BTD0176", "TOUCHGO2.5", "Smart Watch", "CA2105", "AQ134" };

	public static String getApiVersion() {
		return API_VERSION;
	}

	public static String getVID() {
		return VID;
	}

	public static String getPhoneId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Never null: a missing id comes back as "".
		return id == null ? "" : id;
	}

	public static String getPhoneName() {
		return Build.MODEL;
	}

	public static String getPhoneOS(Context context) {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		try {
			// Any failure, such as the package not being found, gives "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The mobile country code of the SIM's operator, "" without a SIM.
	 */
	public static String get_nation_code(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getSimOperator();
		// The SIM operator is the mobile country code followed by the network code, e.g. "310260"
		// gives "310"; shorter or missing values give "".
		return (operator != null && operator.length() >= 3) ? operator.substring(0, 3) : "";
	}

	/**
	 * MD5 of the UTF-8 password as 32 lower-case hex digits.
	 */
	public static String calcPasswordMd5(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0..255 and %02x pads to two digits, e.g. byte -1 gives "ff" and
				// 10 gives "0a".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null password throws inside the try and also gives "".
			return "";
		}
	}

	/**
	 * The longest listed name that the device name starts with, e.g. "power watch2 A1" gives
	 * "power watch2". Matching is case-sensitive, a name with no match comes back unchanged, and a
	 * null name throws.
	 */
	public static String getDeviceKeyName(String deviceName) {
		String key = deviceName;
		int len = 0;
		for (String name : DEVICE_KEY_NAMES) {
			// The length test lets a later, longer entry replace "power watch"; of two matches
			// with the same length, the first listed wins.
			if (deviceName.startsWith(name) && name.length() > len) {
				key = name;
				len = name.length();
			}
		}
		return key;
	}

	/**
	 * Needs an exact, case-sensitive match, unlike the prefix match of getDeviceKeyName.
	 */
	public static boolean isSupportDeviceKeyName(String keyName) {
		for (String name : DEVICE_KEY_NAMES) {
			if (name.equals(keyName)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isDeviceName(String deviceName, String keyName) {
		// Leading and trailing spaces of the scanned name are dropped before the match; a null
		// name throws.
		return getDeviceKeyName(deviceName.trim()).equals(keyName);
	}

	/**
	 * Hex digits to the ASCII text they encode; "" for a null, odd or non-hex input.
	 */
	public static String hexStr2Str(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < hex.length(); i += 2) {
				// Each pair becomes one char 0..255, e.g. "4142" gives "AB".
				sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
			}
		} catch (NumberFormatException e) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * A numeric mac id as 12 upper-case hex digits, e.g. 1 gives "000000000001".
	 */
	public static String macIdToMacString(long macId) {
		// Only 48 bits fit in 12 digits: a larger value prints more digits, and a negative one
		// prints all 16.
		return String.format("%012X", macId);
	}

	/**
	 * The server takes the app's own sport type codes as they are.
	 */
	public static Object getServerId(int type) {
		return type;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service and no active network both count as offline.
		return info != null && info.isConnected();
	}

	/**
	 * True when any location provider is on, as BLE scans need from Android 6.
	 */
	public static boolean gpsIsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean checkAndroid6() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean hasNavBar(Context context) {
		// No permanent menu key and no hardware back key is taken to mean on-screen buttons.
		return !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	public static boolean checkLeapYear(int year) {
		// Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * Weekday 0 (Sunday) .. 6 (Saturday) as its number in a Monday-first week, 1 .. 7.
	 */
	public static int getWeekDes(int day) {
		return day == 0 ? 7 : day;
	}

	/**
	 * The contact's name for a phone number, or the number itself when no contact has it.
	 */
	public static String getContactName(Context context, String number) {
		Cursor cursor = null;
		try {
			// The number is encoded so that characters such as '+' or spaces stay inside the one
			// path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			// If several contacts match, the first row's name is used.
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Also returned when the query throws, e.g. without permission to read contacts.
		return number;
	}

	/**
	 * True when the "yyyy-MM-dd" date is today.
	 */
	public static boolean isToday(String date) {
		// Compared as text, so a month or day without a leading zero never matches.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()).equals(date);
	}

	public static String convertWeekFirstDayByDate(Date date, SimpleDateFormat format) {
		return format.format(DateUtil.getFirstOFWeek(date));
	}

	public static String convertWeekLastDayByDate(Date date, SimpleDateFormat format) {
		return format.format(DateUtil.getLastWeekday(date));
	}

	public static String getCurWeekSunday(Date date, SimpleDateFormat format) {
		return convertWeekLastDayByDate(date, format);
	}

	/**
	 * Week number of a "yyyy-MM-dd" date as DateUtil.getYearWeek counts it; -1 if it doesn't parse.
	 */
	public static int convertWeekOfYearByDate(String date) {
		// With a ParsePosition, parse returns null instead of throwing. Text after the date is
		// ignored, and the format is lenient, so month 13 rolls into the next year.
		Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date, new ParsePosition(0));
		return d == null ? -1 : DateUtil.getYearWeek(d);
	}

	public static float KG2LB(float kg, boolean round) {
		float lb = kg * CommonAttributes.KG2LB;
		// Rounds half up to 0.01 and goes back to float, so the result is only the float nearest
		// to that decimal.
		return round ? new BigDecimal(lb).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() : lb;
	}

	public static float LB2KG(float lb, boolean round) {
		float kg = lb / CommonAttributes.KG2LB;
		return round ? new BigDecimal(kg).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() : kg;
	}

	/**
	 * A stored weight in kg for display: rounded to 0.01 kg for DistanceUnit 0, in lb for 1. The
	 * same as PersonInfoActivity.changeUnitValue and WeightDetialActivity.changeUnitValue.
	 */
	public static float changeUnitValue(float weight) {
		try {
			// A unit other than 0 or 1 leaves the weight as it is; an unparsable one is caught
			// below with the same result.
			switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"))) {
			case 0:
				weight = new BigDecimal(weight).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
				break;
			case 1:
				weight = KG2LB(weight, true);
				break;
			}
		} catch (Exception e) {

		}
		return weight;
	}

	/**
	 * Makes the directory under the SD card's root and returns its absolute path, or "" when there
	 * is no SD card or the directory can't be made.
	 */
	public static String createSDCardDir(String path) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		// An existing directory is reused; a plain file at that path makes mkdirs fail and gives
		// "".
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return "";
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Appends text and a line break to the file under the SD card's dir.
	 */
	public static void writeTxtToFile(String text, String dir, String fileName) {
		String path = createSDCardDir(dir);
		// Without an SD card the text is dropped and nothing is reported.
		if (path.length() == 0) {
			return;
		}
		FileWriter writer = null;
		try {
			// true opens the file for appending and creates it if it is absent.
			writer = new FileWriter(new File(path, fileName), true);
			writer.write(text + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean fileIsExists(String path) {
		try {
			return new File(path).exists();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		// Also false when the path doesn't exist; a directory is deleted only when it is empty.
		return new File(path).delete();
	}

	public static void saveMyBitmap(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			// 100 is the highest JPEG quality. JPEG keeps no alpha, and an existing file at the
			// path is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The whole file, or no bytes when it can't be read.
	 */
	public static byte[] readFileSdcardFileBuffer(String path) {
		FileInputStream in = null;
		try {
			File file = new File(path);
			in = new FileInputStream(file);
			// A missing file throws before this line and gives an empty array.
			byte[] buffer = new byte[(int) file.length()];
			int off = 0;
			int n;
			// read may return fewer bytes than asked for, so it repeats until the buffer is full
			// or the file ends; if the file shrank, the tail stays zero.
			while (off < buffer.length && (n = in.read(buffer, off, buffer.length - off)) > 0) {
				off += n;
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
