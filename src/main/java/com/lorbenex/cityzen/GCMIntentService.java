/*
 * Receives push messaging callbacks and turns them into stored state, broadcasts and a single
 * notification. On registration the new id is queued through DBListExcuteAction and sent to the
 * server with the stored user id; it is saved locally only after the server confirms.
 * Unregistration and errors are reported with a broadcast on one action and are told apart by its
 * result extra. An incoming message with a non-empty message extra becomes a notification whose
 * tap target depends on SettingManager.isOnline, the flag that LoginActivity clears in
 * onDestroyData.
 */
package com.lorbenex.cityzen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.fragment.FragmentHomeFeed;
import com.lorbenex.cityzen.gcm.IGCMConstants;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService implements
	IGCMConstants, ICityzenConstants {
	
  public static final String TAG = "GCMIntentService";
  /**
   * Used both as the notify id and as the PendingIntent request code, so each new push replaces
   * the previous notification and its intent extras instead of adding another.
   */
  public static final int NOTIFICATION_GCM_ID = 1 ;
  public GCMIntentService() {
	super("YOUR_GCM_SENDER_ID");
  }
  
  @Override
  protected void onRegistered(Context context, String registrationId) {
	Log.i(TAG, "Device registered: regId = " + registrationId);
	// if user stop register gcm then no update to server
	if(registrationId != null && !registrationId.equals("")) {
	final Context mContext = context;
	// The network call is not made here; it runs when DBListExcuteAction runs this callback.
	DBListExcuteAction.getInstance().queueAction(new IDBCallback() {
	  
	  @Override
	  public void onAction() {
		ResultObject mResultObject = CityzenNetUtils
			.updateRegistrationId(mContext, SettingManager.getUserId(mContext), registrationId);
		if (mResultObject == null) {
		} else {
		  // The id is stored only once the server accepts it; a null or failed reply leaves the
		  // previously stored id in place.
		  if (mResultObject.isSuccess()) {
			SettingManager.setRegId(mContext, registrationId);
		  }
		}
	  }
	});
	}
  }
  
  @Override
  protected void onUnregistered(Context context, String registrationId) {
	Log.i(TAG, "Device unregistered");
	// The stored id is cleared locally with no server call, then listeners get result=true with
	// type 1.
	SettingManager.setRegId(context, "");
	Intent mIntent = new Intent();
	mIntent.setAction("com.lorbenex.cityzen.SMARTCOM_GCM");
	mIntent.putExtra("result", true);
	mIntent.putExtra("type", 1);
	context.sendBroadcast(mIntent);
  }
  
  @Override
  protected void onMessage(Context context, Intent intent) {
	Log.i(TAG, "Received message=" + intent.getStringExtra("data"));
	generateNotification(context, intent);
  }
  
  @Override
  protected void onDeletedMessages(Context context, int total) {
	Log.i(TAG, "Received deleted messages notification");
  }
  
  @Override
  public void onError(Context context, String errorId) {
	Log.i(TAG, "Received error: " + errorId);
	Intent mIntent = new Intent();
	mIntent.setAction("com.lorbenex.cityzen.SMARTCOM_GCM");
	// Uses the same action as onUnregistered; result=false marks the broadcast as an error, and
	// the error id travels in the error extra.
	mIntent.putExtra("result", false);
	mIntent.putExtra("error", errorId);
	context.sendBroadcast(mIntent);
  }
  
  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
	// log message
	Log.i(TAG, "Received recoverable error: " + errorId);
	return super.onRecoverableError(context, errorId);
  }
  
  // Use NotificationCompat.Builder to set up our notification.
  private void generateNotification(Context context, Intent mIntent) {
	if (mIntent == null) {
	  return;
	}
	
	int icon = R.drawable.ic_launcher;
	NotificationManager notificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
	String title = context.getString(R.string.app_name);
	String message = mIntent.getStringExtra(KEY_MESSAGE);
	// A message with an empty message extra produces no notification at all.
	if (StringUtils.isEmptyString(message)) {
	  return;
	}
	String postId = mIntent.getStringExtra("post_id");
	DBLog.d(TAG, "===========>message=" + message);
	DBLog.d(TAG, "===========>post_id=" + postId);
	
	// Build notification
	NotificationCompat.Builder mBuilder = createNotificationCompatBuilder(
		icon, title, StringUtils.urlDecodeString(message));
	// The text is URL-decoded before display. When the app is not marked online, a tap starts
	// SplashActivity in a new, cleared task carrying push=true and the post id. Otherwise the tap
	// reuses TabMainActivity through SINGLE_TOP and flags the home feed and notification lists to
	// refresh.
	Intent notificationIntent;
	if (!SettingManager.isOnline(this)) {
	  notificationIntent = new Intent(context, SplashActivity.class);
	  notificationIntent.putExtra("push", true);
	  notificationIntent.putExtra("post_id", postId);
	  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	} else {
	  notificationIntent = new Intent(context, TabMainActivity.class);
	  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  FragmentHomeFeed.isNeedRefresh = true;
	  com.lorbenex.cityzen.fragment.FragmentNotificationHome.isNeedRefresh = true;
	}
	TaskStackBuilder mTaskStackBuilder = TaskStackBuilder.create(this);
	mTaskStackBuilder.addNextIntent(notificationIntent);
	// With FLAG_UPDATE_CURRENT and the fixed request code, the existing PendingIntent takes the
	// newest extras, such as the latest post_id.
	PendingIntent intent = PendingIntent.getActivity(context,
		NOTIFICATION_GCM_ID, notificationIntent,
		PendingIntent.FLAG_UPDATE_CURRENT);
	mBuilder.setContentIntent(intent);
	Notification notification = mBuilder.build();
	// Auto-cancel removes the notification once it is tapped; the defaults add the system sound
	// and vibration.
	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	notification.defaults = Notification.DEFAULT_SOUND
		| Notification.DEFAULT_VIBRATE;
	// Build the notification and issues it with notification manager.
	notificationManager.notify(NOTIFICATION_GCM_ID, notification);
  }

  public NotificationCompat.Builder createNotificationCompatBuilder(
      int iconId, String title, String message) {
    return new NotificationCompat.Builder(this)
      .setSmallIcon(iconId)
      .setContentTitle(title)
      .setContentText(message);
  }
  
  public static final String KEY_USERNAME = "username";
  public static final String KEY_AVATAR = "avatar";
  public static final String KEY_FISH_PHOTO = "fishphoto";
  public static final String KEY_TROPIES_PHOTO = "cup";
  /**
   * Name of the extra that holds the notification text.
   */
  public static final String KEY_MESSAGE = "message";
  public static final String KEY_FLAG = "flag";
  
}
