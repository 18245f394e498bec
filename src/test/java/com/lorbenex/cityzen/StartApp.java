/*
 * Walks the app from its launcher activity through each activity it starts, logging and
 * screenshotting every screen. It stops at the first tab host, after also capturing that host's
 * current tab.
 */
package com.lorbenex.cityzen;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the manifest's launcher activity as Android would, builds each activity the
 * app starts, prints each screen reached and saves its screenshot under target/screens/.
 * Run with: bash stubs/with-server.sh mvn -B test -Dtest=StartApp [-Dstart.account=EMAIL,PASSWORD]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Optional "email,password"; the split limit of 2 lets the password contain commas, and
		// the display name is the part of the email before "@".
		String account = System.getProperty("start.account");
		if (account != null && account.contains(",")) {
			String[] parts = account.split(",", 2);
			Host.makeAccount(context, parts[0], parts[1], parts[0].split("@")[0]);
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		int step = 0;
		// At most ten steps, so a cycle of screens cannot run forever; a null intent also ends the
		// walk.
		while (intent != null && step < 10) {
			Activity activity = Host.launch(intent);
			String name = activity.getClass().getSimpleName();
			System.out.println("SCREEN " + step + ": " + name);
			Host.settle(300);
			Host.screenshot(activity, new File("target/screens/" + step + "-" + name + ".png"));
			if (activity instanceof TabActivity) {
				// Services and a GPS fix at 1.3521, 103.8198 are set up before the current tab
				// starts, and the walk ends there.
				Host.startServices();
				Host.gpsFix(1.3521, 103.8198);
				Activity tab = Host.launchCurrentTab((TabActivity) activity);
				Host.settle(3000);
				System.out.println("SCREEN " + step + " tab: " + tab.getClass().getSimpleName());
				Host.screenshot(tab, new File("target/screens/" + step + "-" + tab.getClass().getSimpleName() + ".png"));
				return;
			}
			// Waits up to 15000 ms for the next started activity; a null result stops the loop.
			intent = Host.awaitStarted(activity, 15000);
			step++;
		}
	}
}
