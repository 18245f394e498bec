package com.lorbenex.cityzen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.object.RegisterObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBMultiPartEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The host's part of a run under Robolectric: it lets the main looper and the app's background
 * tasks go on, builds each activity the app starts (and the current tab's activity of a
 * TabActivity), and saves screenshots. Shared by the tests and StartApp.
 */
public class Host {

	/** Lets time pass on the main looper while the app's background work finishes. */
	public static void settle(long millis) {
		// Each pass moves the looper clock 100 ms and sleeps at least 20 ms of real time, so
		// looper time can run up to five times ahead. For example, settle(1500) makes at most 75
		// passes and up to 7.5 s of looper time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				return;
			}
		}
	}

	/** Waits until the activity starts another one and returns its intent, or null. */
	public static Intent awaitStarted(Activity activity, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Taking the intent removes it from the activity's record, so each start is seen once.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			settle(100);
		}
		return null;
	}

	/** Builds and shows the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// Only explicit intents work here, since the class comes from the component name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start and resume, and makes the window visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Builds the activity of the TabActivity's current tab. */
	public static Activity launchCurrentTab(TabActivity tabs) throws ClassNotFoundException {
		TabHost tabHost = tabs.getTabHost();
		// Only a tab whose content is an intent can be launched this way.
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabHost)).getCurrentTabSpec();
		return launch(shadowOf(spec).getContentAsIntent());
	}

	/** Starts each service the app asked for, as Android would. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		// Each call takes one queued start. The loop ends when none are left, including any
		// started by the services it runs.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** A fix from the device's GPS. */
	public static void gpsFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// A Location's time is 0 unless set, so this stamps it as a fresh fix.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * Posts an issue with the given number of small photos through the app's own call. The upload
	 * stops without a progress listener, so one is given as the camera screen does.
	 */
	public static ResultObject postIssue(Context context, String userId, Location at, String description, String catId, String address, int photos) throws Exception {
		ArrayList<MediaObject> media = new ArrayList<MediaObject>();
		for (int i = 0; i < photos; i++) {
			File jpeg = File.createTempFile("issue", ".jpg");
			jpeg.deleteOnExit();
			// RGB without alpha, which the JPEG writer accepts.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
			media.add(new MediaObject(i, jpeg.getPath()));
		}
		return CityzenNetUtils.postImageIssues(context, userId, media, description, catId, at, address,
				new DBMultiPartEntity.OnProgressListener() {
					public void onTransferred(long num, long total) {
					}

					// Never cancels, so the whole upload runs.
					public boolean onCheckCanceled() {
						return false;
					}
				});
	}

	/** Another app installed beside this one, holding none of its permissions. */
	public static Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
	}

	/** Saves what the activity's window shows as a PNG. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		// 480x800 is used when the window has not been laid out. In that case the window is
		// measured and laid out at that size before drawing.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The activation code the replacement server wrote to its log for this email. */
	public static String activationCode(String email) throws Exception {
		// Quoting makes dots and plus signs in the email match literally.
		Pattern pattern = Pattern.compile("ACTIVATION CODE for " + Pattern.quote(email) + ": (\\w+)");
		String code = null;
		List<String> lines = Files.readAllLines(new File("target/server.log").toPath());
		for (String line : lines) {
			Matcher m = pattern.matcher(line);
			// There is no break, so the last code logged for the email wins. null means none was
			// logged.
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	/**
	 * Makes an active account on the server through the app's own calls and stores it as a
	 * previous sign-in would (email and password; the user id is stored by the sign-in).
	 */
	public static String makeAccount(Context context, String email, String password, String name) throws Exception {
		// Sign-up comes first so that the server logs the code the activation needs.
		RegisterObject register = CityzenNetUtils.signUp(context, email, password, name);
		CityzenNetUtils.activeAccount(context, activationCode(email));
		SettingManager.setEmail(context, email);
		SettingManager.setPassword(context, password);
		SettingManager.setUserId(context, register.getUserId());
		return register.getUserId();
	}
}
