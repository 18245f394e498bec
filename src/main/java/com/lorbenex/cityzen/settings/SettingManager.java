/*
 * Persists user, location and camera settings as strings in one private shared preferences file.
 * Every typed setter turns its value into a string and goes through saveSetting. Every getter goes
 * through getSetting with a per-key default and parses the string back. logOut overwrites the
 * profile and location entries so the next reads see empty or reset values.
 */
package com.lorbenex.cityzen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;

import com.lorbenex.cityzen.constanst.ICityzenConstants;

/**
 * Utility for saving and loading save key-value sharedPreferences
 * 
 */
public class SettingManager implements ISettingConstants, ICityzenConstants {

	public final static String TAG = SettingManager.class.getSimpleName();
	/**
	 * Name of the single preferences file that every accessor here opens.
	 */
	public final static String CITYZEN_SHARPREFS = "cityzen_prefs";

	/**
	 * The commit writes to disk before this returns, so a getSetting call that follows always sees
	 * the new value.
	 */
	public static void saveSetting(Context mContext, String mKey, String mValue) {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(CITYZEN_SHARPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(mKey, mValue);
		editor.commit();
	}

	/**
	 * Returns mDefValue only when the key has never been written or was removed; a stored empty
	 * string is returned as it is.
	 */
	public static String getSetting(Context mContext, String mKey, String mDefValue) {
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(CITYZEN_SHARPREFS, Context.MODE_PRIVATE);
		return mSharedPreferences.getString(mKey, mDefValue);
	}

	public static void setName(Context mContext, String mValue) {
		// String.valueOf turns a null argument into the four-letter text "null", so a null name is
		// stored and later read back as "null" rather than as the default.
		saveSetting(mContext, KEY_NAME, String.valueOf(mValue));
	}

	public static String getName(Context mContext) {
		return getSetting(mContext, KEY_NAME, "");
	}

	public static void setUserStatus(Context mContext, String mValue) {
		saveSetting(mContext, KEY_USER_STATUS, String.valueOf(mValue));
	}

	public static String getUserStatus(Context mContext) {
		return getSetting(mContext, KEY_USER_STATUS, "");
	}

	public static void setAvatar(Context mContext, String mValue) {
		saveSetting(mContext, KEY_AVATAR, String.valueOf(mValue));
	}

	public static String getAvatar(Context mContext) {
		return getSetting(mContext, KEY_AVATAR, "");
	}
	public static void setPostalCode(Context mContext, String mValue) {
		saveSetting(mContext, KEY_POSTAL_CODE, String.valueOf(mValue));
	}

	public static String getPostalCode(Context mContext) {
		return getSetting(mContext, KEY_POSTAL_CODE, "");
	}
	public static void setAddressPostalCode(Context mContext, String mValue) {
		saveSetting(mContext, KEY_ADDRESS_POSTAL_CODE, String.valueOf(mValue));
	}

	public static String getAddressPostalCode(Context mContext) {
		return getSetting(mContext, KEY_ADDRESS_POSTAL_CODE, "");
	}

	public static void setPassword(Context mContext, String mValue) {
		// Unlike the String.valueOf setters, this passes the value through unchanged; putString
		// with null removes the key, so getPassword then returns "".
		saveSetting(mContext, KEY_PASSWORD, mValue);
	}

	public static String getPassword(Context mContext) {
		return getSetting(mContext, KEY_PASSWORD, "");
	}

	public static void setEmail(Context mContext, String mValue) {
		saveSetting(mContext, KEY_EMAIL, mValue);
	}

	/**
	 * Reads the same entry that setEmail writes.
	 */
	public static String getEmai(Context mContext) {
		return getSetting(mContext, KEY_EMAIL, "");
	}

	public static void setUserType(Context mContext, String mValue) {
		// The key is a literal that is not in ISettingConstants; when it has never been set,
		// getUserType returns "user".
		saveSetting(mContext, "user_type", mValue);
	}

	public static String getUserType(Context mContext) {
		return getSetting(mContext, "user_type", "user");
	}

	public static void setUserId(Context mContext, String mValue) {
		saveSetting(mContext, KEY_USER_ID, String.valueOf(mValue));
	}

	public static String getUserId(Context mContext) {
		// The default "0" only applies before the first write; after logOut stores "", this
		// returns "" instead.
		return getSetting(mContext, KEY_USER_ID, "0");
	}
	
	public static void setRadius(Context mContext, int mValue) {
		saveSetting(mContext, KEY_RADIUS, String.valueOf(mValue));
	}

	public static int getRadius(Context mContext) {
		// Parses the stored text, so a non-numeric value would throw NumberFormatException; when
		// unset it gives 3, the same value that logOut restores.
		return Integer.parseInt(getSetting(mContext, KEY_RADIUS, "3"));
	}
	
	public static void setOnline(Context mContext, boolean mValue) {
		saveSetting(mContext, KEY_IS_ONLINE, String.valueOf(mValue));
	}

	public static boolean isOnline(Context mContext) {
		// parseBoolean yields true only for the text "true" in any letter case, so a missing or
		// other value reads as false.
		return Boolean.parseBoolean(getSetting(mContext, KEY_IS_ONLINE, "false"));
	}
	
	public static void setRegId(Context mContext, String mValue) {
		saveSetting(mContext, KEY_REGID, String.valueOf(mValue));
	}

	public static String getRegId(Context mContext) {
		return getSetting(mContext, KEY_REGID, "");
	}
	public static void setFBId(Context mContext, String mValue) {
		saveSetting(mContext, KEY_FB_ID, String.valueOf(mValue));
	}

	public static String getFBId(Context mContext) {
		return getSetting(mContext, KEY_FB_ID, "");
	}
	public static void setFlashModeCamera(Context mContext, String mValue) {
		saveSetting(mContext, KEY_FLASH_CAMERA, String.valueOf(mValue));
	}

	public static String getFlashModeCamera(Context mContext) {
		// When unset, this returns the camera API's flash-off mode string.
		return getSetting(mContext, KEY_FLASH_CAMERA, Parameters.FLASH_MODE_OFF);
	}
	public static void setTypeCamera(Context mContext, int mValue) {
		saveSetting(mContext, KEY_TYPE_CAMERA, String.valueOf(mValue));
	}

	public static int getTypeCamera(Context mContext) {
		// The back-facing camera constant is stored as its decimal text, so the parse gives that
		// constant when nothing has been saved.
		return Integer.parseInt(getSetting(mContext, KEY_TYPE_CAMERA, CameraInfo.CAMERA_FACING_BACK+""));
	}
	public static void setLat(Context mContext, double mValue) {
		saveSetting(mContext, "lat", String.valueOf(mValue));
	}

	public static double getLat(Context mContext) {
		// "lat" and "lon" are literal keys; the value is stored with String.valueOf(double) and
		// parsed back, and it defaults to 0.
		return Double.parseDouble(getSetting(mContext, "lat", "0"));
	}
	public static void setLon(Context mContext, double mValue) {
		saveSetting(mContext, "lon", String.valueOf(mValue));
	}

	public static double getLon(Context mContext) {
		return Double.parseDouble(getSetting(mContext, "lon", "0"));
	}
	
	/**
	 * Each setter commits on its own, so this makes eleven separate writes. It leaves the
	 * registration id, user status, user type, online flag and both camera settings as they were.
	 */
	public static void logOut(Context mContext){
		setName(mContext, "");
		setUserId(mContext, "");
		setPassword(mContext, "");
		setEmail(mContext, "");
		setFBId(mContext, "");
		setAvatar(mContext, "");
		setPostalCode(mContext, "");
		setAddressPostalCode(mContext, "");
		setRadius(mContext, 3);
		setLat(mContext, 0);
		setLon(mContext, 0);
	}
}
