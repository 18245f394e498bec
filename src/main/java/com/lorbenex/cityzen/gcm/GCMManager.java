/*
 * Wraps GCMRegistrar to register or unregister the device for Google Cloud Messaging. registerId
 * first calls checkDevice, which tests device support and then the manifest, and returns null if
 * either check fails. Otherwise it returns the stored registration id, or starts registration and
 * returns WAIT_REG.
 */
package com.lorbenex.cityzen.gcm;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;

public class GCMManager implements IGCMConstants, ICityzenConstants {
	private static final String TAG = GCMManager.class.getSimpleName();

	public static String  registerId(final Activity mContext) {
		String regId = null;
		if (!checkDevice(mContext)) {
			new Exception(TAG + " device error when register regId").printStackTrace();
			return null;
		}
		regId = GCMRegistrar.getRegistrationId(mContext);
		// Registration finishes asynchronously, so WAIT_REG is handed back as a marker until the
		// real id is available.
		if (regId.equals("")) {
			GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
			regId=WAIT_REG;
		}
		return regId;
	}

	public static void unRegisterId(Activity mContext) {
		try {
			GCMRegistrar.unregister(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static boolean checkDevice(final Activity mContext){
		boolean result=false;
		 try{
			 GCMRegistrar.checkDevice(mContext);
		 }catch(Exception err){
			Log.d(TAG,"-------->checkDeviceError="+err.getMessage());
			err.printStackTrace();
			// The failure toast is posted through runOnUiThread so checkDevice can run off the UI
			// thread; a manifest failure below returns false without a toast.
			mContext.runOnUiThread(new Runnable(){
				public void run() {
					Toast.makeText(mContext, R.string.info_no_google_account, Toast.LENGTH_LONG).show(); 
				}
				
			});
			return false;
		 }	
		 try{
			 GCMRegistrar.checkManifest(mContext);
			 result=true;
		 }catch(Exception err){
			result=false;
			Log.d(TAG,"-------->checkManifestError="+err.getMessage());
			err.getMessage();
		 }
		 return result;
	}
}
