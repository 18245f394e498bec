/*
 * Names the keys under which SettingManager stores each value in its shared preferences file, so
 * every reader and writer uses the same entry. SettingManager reaches these names by implementing
 * this interface rather than by qualifying them.
 */
package com.lorbenex.cityzen.settings;

/**
 * setting constants <b> shared Preferences Key </b>
 *
 */
public interface ISettingConstants {

	/**
	 * shared Preferences Key that are used in {@link SettingManager}
	 * */
	public static final String KEY_REGID = "regId";
	public static final String KEY_FBID = "fbId";
	/**
	 * This key, not KEY_FBID, is the one that SettingManager's Facebook id accessors read and
	 * write.
	 */
	public static final String KEY_FB_ID = "fb_id";

	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_NAME = "name";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_POSTAL_CODE = "postal_code";

	public static final String KEY_USER_STATUS = "user_status";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_IS_ONLINE = "online";
	public static final String KEY_RADIUS = "radius";
	
	public static final String KEY_FLASH_CAMERA = "flashCamera";
	public static final String KEY_TYPE_CAMERA = "typeCamera";
	/**
	 * This entry is kept apart from KEY_POSTAL_CODE, and logOut clears the two separately.
	 */
	public static final String KEY_ADDRESS_POSTAL_CODE = "address_postal_code";

	public static final String KEY_DONT_SHOW = "dontShow";
	public static final String KEY_INIT_PROVIDER = "key_init_provider";
	
}
