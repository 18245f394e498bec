/*
 * Robolectric tests that drive the account screens through built activities and then read the
 * results back, both from SettingManager and from the server through CityzenNetUtils calls such as
 * onLogin. Addresses come from newEmail, which stamps them with nanoTime so each test works on its
 * own account. Shared helpers do the driving: start builds and sets up an activity, type fills an
 * EditText, and click presses a view and names the activity that Host.awaitStarted reports as
 * started next. The warning tests read dialog messages through latestDialogMessage. PlaceGeocoder
 * is installed as a shadow for the postal code test only.
 */
package com.lorbenex.cityzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.settings.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start, sign-in (email, Facebook), register, forgot password, activation, home postal code. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    /**
     * Every SettingManager read goes through this application context, so values the activities
     * store are visible to the assertions.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * nanoTime makes repeated calls give distinct addresses; a sign-up needs an address that is
     * not already taken.
     */
    private static String newEmail(String tag) {
        return tag + System.nanoTime() + "@mail.example";
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist and its onResume work has run before the test touches it.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view and returns the name of the activity started next. */
    private static String click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // When Host.awaitStarted gives null, the result is a null name rather than a
        // NullPointerException, so a missing navigation fails as an assertEquals mismatch.
        Intent next = Host.awaitStarted(activity, 15000);
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String latestDialogMessage() {
        // Only the most recent dialog is read, so each step in a sequence such as signInWarnings
        // sees the dialog that its own click raised.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startResumesStoredSignInAndPassesPushOn() throws Exception {
        // With an account already stored, the splash is expected to go straight to the tabs; the
        // name Splash is read back at the end.
        Host.makeAccount(mContext, newEmail("splash"), "password1", "Splash");
        // The push flag is placed on the launching intent so the test can check that it is passed
        // on to the next activity.
        Intent intent = new Intent(mContext, SplashActivity.class).putExtra("push", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        Intent next = Host.awaitStarted(splash, 15000);
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to false here, so a push extra that was dropped fails this
        // assertion.
        assertTrue(next.getBooleanExtra("push", false));
        assertEquals("Splash", SettingManager.getName(mContext));
    }

    @Test
    public void startWithoutAccountOfflineOrWithoutLocation() {
        SplashActivity splash = start(SplashActivity.class);
        // First case: with nothing set up, a plain start leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), Host.awaitStarted(splash, 5000).getComponent().getClassName());

        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes any check through getActiveNetworkInfo see the device as
        // offline; the splash must then show a toast and stay where it is.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash = start(SplashActivity.class);
        Host.settle(2500);
        assertEquals(mContext.getString(R.string.info_lose_internet), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity is null when nothing was started, which shows that the offline
        // splash does not navigate.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Back is delivered straight to onKeyDown as a key-down event, and the splash must finish
        // in response.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());

        LocationManager location = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are turned off, so neither can supply a location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        splash = start(SplashActivity.class);
        assertEquals(mContext.getString(R.string.info_location_services_disable), latestDialogMessage());
        // The negative button stands for the user declining to turn location on, after which the
        // splash must finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(200);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInWithEmailSavesProfileAndRegistersForPush() throws Exception {
        String email = newEmail("login");
        String userId = Host.makeAccount(mContext, email, "password1", "Login");
        // The category list is emptied first, so the six categories checked below can only have
        // come from the sign-in.
        TotalDataManager.getInstance().setListCategoryObjects(new ArrayList<CategoryObject>());
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.ed_email, email);
        type(login, R.id.ed_password, "password1");
        assertEquals(TabMainActivity.class.getName(), click(login, R.id.btn_sign_in));
        assertEquals("Login", SettingManager.getName(mContext));
        assertEquals(userId, SettingManager.getUserId(mContext));
        // the stored password stays out of backups
        assertEquals(0, mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        assertEquals(6, TotalDataManager.getInstance().getListCategoryObjects().size());

        // Sign-in is expected to start a service; getNextStartedService takes its recorded Intent
        // from Robolectric's queue.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the test builds GCMIntentService with that
        // same Intent and calls handleIntent to run it.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        Host.settle(1500);
        // The registration_id extra carried by that intent must be the one stored as the reg id.
        assertEquals(registration.getStringExtra("registration_id"), SettingManager.getRegId(mContext));
    }

    @Test
    public void signInWithFacebookSavesTheGraphAvatar() {
        String fbId = "fb" + System.nanoTime();
        String email = newEmail("face");
        // setTestAccount supplies the Facebook identity used by the Facebook sign-in button; the
        // finally block sets it back to nulls so later tests see no test account.
        LoginManager.setTestAccount(fbId, "Face", email);
        try {
            LoginActivity login = start(LoginActivity.class);
            assertEquals(TabMainActivity.class.getName(), click(login, R.id.btn_sign_in_fb));
            assertEquals(fbId, SettingManager.getFBId(mContext));
            assertEquals(email, SettingManager.getEmai(mContext));
            // The avatar is expected to be built from the Facebook id alone, using the large
            // picture size.
            assertEquals("https://graph.facebook.com/" + fbId + "/picture?type=large", SettingManager.getAvatar(mContext));
        } finally {
            LoginManager.setTestAccount(null, null, null);
        }
    }

    @Test
    public void registerOpensActivation() throws Exception {
        String email = newEmail("reg");
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.ed_name, "Reg");
        type(register, R.id.ed_email, email);
        type(register, R.id.ed_password, "password1");
        type(register, R.id.ed_retype_password, "password1");
        assertEquals(ActivateCodeActivity.class.getName(), click(register, R.id.btn_sign_up));
        assertEquals(email, SettingManager.getEmai(mContext));
        // The server must now hold an activation code for the new address, which
        // Host.activationCode reads back.
        assertNotNull(Host.activationCode(email));
    }

    @Test
    public void forgotPasswordMailsANewOneAndGoesBackToSignIn() throws Exception {
        String email = newEmail("forgot");
        Host.makeAccount(mContext, email, "password1", "Forgot");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        type(forgot, R.id.ed_email, email);
        assertEquals(LoginActivity.class.getName(), click(forgot, R.id.btn_send));
        assertEquals("A new password has been sent to your email", ShadowToast.getTextOfLatestToast());
        // The new password is taken from target/server.log by matching the mail line for this
        // address. Pattern.quote keeps the dot and the @ of the address literal, and the captured
        // group runs up to the next whitespace.
        Matcher mail = Pattern.compile("MAIL to " + Pattern.quote(email) + ": your new password is (\\S+)")
                .matcher(new String(Files.readAllBytes(new File("target/server.log").toPath())));
        assertTrue(mail.find());
        // Signing in with the mailed password shows that the server really changed it, not only
        // that a mail line was written.
        assertTrue(CityzenNetUtils.onLogin(mContext, email, mail.group(1)).isSuccess());
    }

    @Test
    public void activationCodeActivatesAndOpensPostalCode() throws Exception {
        String email = newEmail("act");
        // signUp gives the account an activation code, which Host.activationCode then supplies to
        // the screen.
        CityzenNetUtils.signUp(mContext, email, "password1", "Act");
        ActivateCodeActivity activate = start(ActivateCodeActivity.class);
        type(activate, R.id.edit_code, Host.activationCode(email));
        assertEquals(UpdatePostalCodeActivity.class.getName(), click(activate, R.id.btn_activate));
        assertEquals("1", SettingManager.getUserStatus(mContext));
        // Status 1 must hold both in the local settings and in the profile the server returns on a
        // fresh login.
        assertEquals("1", CityzenNetUtils.onLogin(mContext, email, "password1").getUserStatus());
    }

    /** The host's geocoder: Robolectric's finds nothing; a device's finds the picked place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * A new Address is built on each call, so getFromLocation can change its postal code
         * without changing what later calls get.
         */
        private static List<Address> place() {
            Address address = new Address(Locale.US);
            address.setLatitude(1.265);
            address.setLongitude(103.82);
            address.setPostalCode("098765");
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Every name search returns this one place, whatever the text or the max.
            return place();
        }

        /** Any other point lies in another postal district. */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> found = place();
            // This is an exact double comparison with 1.265, so only coordinates taken unchanged
            // from the returned place keep 098765; for example, latitude 1.2651 gets 012345.
            if (lat != found.get(0).getLatitude()) {
                found.get(0).setPostalCode("012345");
            }
            return found;
        }
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void postalCodeFromAPlaceSuggestion() throws Exception {
        String email = newEmail("postal");
        Host.makeAccount(mContext, email, "password1", "Postal");
        UpdatePostalCodeActivity update = start(UpdatePostalCodeActivity.class);
        type(update, R.id.ed_search_location, "harbour");
        // The search is given time to fill list_find_location before its first item is read.
        Host.settle(3000);
        ListView list = (ListView) update.findViewById(R.id.list_find_location);
        assertEquals("20 Harbour Road, Singapore 098765", list.getAdapter().getItem(0));
        // performItemClick needs a row view; getView with a null convertView builds a new one from
        // the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = Host.awaitStarted(update, 15000);
        assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
        // The 098765 of the picked place, not the 012345 that a shifted point would get, must be
        // stored both locally and on the server.
        assertEquals("098765", SettingManager.getPostalCode(mContext));
        assertEquals("098765", CityzenNetUtils.onLogin(mContext, email, "password1").getPostalCode());
    }

    @Test
    public void signInWarnings() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(mContext.getString(R.string.info_email_password_empty), latestDialogMessage());
        // Every step runs on the same activity and fixes the previous cause, so the next warning
        // can be reached: empty fields, then a malformed email, then a password with a space and a
        // "!".
        type(login, R.id.ed_email, "not-an-email");
        type(login, R.id.ed_password, "password1");
        login.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(mContext.getString(R.string.info_email_invalid), latestDialogMessage());
        type(login, R.id.ed_email, "warn@mail.example");
        type(login, R.id.ed_password, "pass word!");
        login.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(mContext.getString(R.string.info_password_special_char), latestDialogMessage());
        Host.settle(300);
        // None of the warning cases may navigate away from the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerWarnings() {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.ed_name, "Warn");
        type(register, R.id.ed_email, "warn@mail.example");
        // short1 has six characters and password1 has nine; only the first one draws the
        // short-password warning.
        type(register, R.id.ed_password, "short1");
        type(register, R.id.ed_retype_password, "short1");
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(mContext.getString(R.string.info_password_short), latestDialogMessage());
        type(register, R.id.ed_password, "password1");
        // Two passwords of valid length that differ in one character must be caught as a mismatch.
        type(register, R.id.ed_retype_password, "password2");
        register.findViewById(R.id.btn_sign_up).performClick();
        assertEquals(mContext.getString(R.string.info_password_notmatch), latestDialogMessage());
        Host.settle(300);
        assertNull(shadowOf(register).getNextStartedActivity());
    }
}
