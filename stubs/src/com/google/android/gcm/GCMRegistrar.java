// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar. There is no push
// server: register and unregister answer at once by starting the app's <package>.GCMIntentService
// with the REGISTRATION intent the push service would send. The service keeps the registration id
// in SharedPreferences when it handles that intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/** The push service counts as part of the device here. */
	public static void checkDevice(Context context) {
	}

	/**
	 * Checks nothing here. The library throws IllegalStateException when the manifest lacks GCM's
	 * permissions or receiver.
	 */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		context.startService(newServiceIntent(context)
				.putExtra("registration_id", "reg-" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		context.startService(newServiceIntent(context)
				.putExtra("unregistered", context.getPackageName()));
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static Intent newServiceIntent(Context context) {
		return new Intent(ACTION_REGISTRATION).setClassName(context,
				context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
