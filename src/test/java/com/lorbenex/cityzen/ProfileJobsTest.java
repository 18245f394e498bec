/*
 * Robolectric tests drive the notifications tab, the profile tab with its password, email, avatar,
 * settings and about-us screens, and the push service, using accounts and issues made through Host
 * and CityzenNetUtils. Each test makes fresh accounts whose emails carry a nanoTime suffix and
 * builds a tab activity. It then clicks views and checks what the screens show, what
 * SettingManager stored and what the server now returns. Results arrive asynchronously, so tests
 * wait through Host.settle, polling loops or latches. Tests that set the static isNeedRefresh
 * flags clear them at the end so the next test starts clean.
 */
package com.lorbenex.cityzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.cityzen.adapter.ListNotificationAdapter;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentHomeFeed;
import com.lorbenex.cityzen.fragment.FragmentNotificationHome;
import com.lorbenex.cityzen.gcm.GCMManager;
import com.lorbenex.cityzen.gcm.IGCMConstants;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.object.NotificationObject;
import com.lorbenex.cityzen.object.PageObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBListExcuteAction;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Notices, profile, settings, about us and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Shared password of every account made by account(); later logins reuse it to prove that a
     * change took effect, or that bad input changed nothing.
     */
    static final String PASSWORD = "password1";
    /**
     * Intent action of a message push; tests pass intents with it straight to GCMIntentService
     * through push().
     */
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Email of the most recently made account, overwritten on each account() call, so after
     * seedNotices it holds Alice's address, not Bob's.
     */
    String mEmail;

    /**
     * ImageLoader is a process-wide singleton, so the guard initializes it only in the first test
     * that runs; later tests find it already set up.
     */
    @Before
    public void setUp() {
        // SplashActivity sets up the image loader when the app starts
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    /** An active account stored as a sign-in stores it; the last one made is signed in. */
    String account(String name) throws Exception {
        // The lowercased name plus nanoTime keeps each email unique, so the many accounts named
        // Alice across tests never collide; "Alice" becomes alice followed by the nanosecond
        // count, at mail.example.
        mEmail = name.toLowerCase() + System.nanoTime() + "@mail.example";
        String id = Host.makeAccount(app, mEmail, PASSWORD, name);
        // Also stores the display name locally, where the profile test expects to read "Alice".
        SettingManager.setName(app, name);
        return id;
    }

    TabProfileActivity profile() throws Exception {
        account("Alice");
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test clicks them.
        return Robolectric.buildActivity(TabProfileActivity.class).setup().get();
    }

    static File jpeg() throws Exception {
        // A real 40 by 30 JPEG, so code that decodes or uploads the camera result gets a readable
        // image; the temp file is removed when the JVM exits.
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static Location place() {
        // Fixed coordinates used both as the issue's position and as the device's current location
        // in the settings tests.
        Location location = new Location("");
        location.setLatitude(1.35);
        location.setLongitude(103.8);
        return location;
    }

    /** Bob supports Alice's new issue and comments on it; returns the issue id. Alice is signed in. */
    String seedNotices(int comments) throws Exception {
        // Order matters: swapping these two lines would leave Bob signed in instead of Alice.
        String bob = account("Bob");
        String alice = account("Alice");
        Host.postIssue(app, alice, place(), "Broken lamp", "1", "1 Test Road", 1);
        // Reads page 0 of Alice's feed and takes its first entry as her new issue; this relies on
        // that issue being the first one returned.
        String postId = CityzenNetUtils.getListFeedsBaseOn(app, 0, alice, 1).getListFeedObjects().get(0).getId();
        // Bob's support becomes the oldest notice Alice gets, and each comment adds one more, so
        // comments = 14 yields 15 notices.
        CityzenNetUtils.likeFeed(app, bob, postId);
        for (int i = 0; i < comments; i++) {
            CityzenNetUtils.commentFeed(app, bob, postId, "Please fix " + i, null);
        }
        return postId;
    }

    static View screen(DBFragmentActivity tab, String tag) {
        // A tag with no added fragment gives null here, so the call fails with a
        // NullPointerException instead of returning a view.
        Host.settle(300);
        return tab.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The GCM stand-in's service intent, handled as the system would. */
    void handleNextService() {
        // Polls the shadow application up to 50 times, 100 ms apart (about 5 seconds), for the
        // next service the app started.
        Intent intent = null;
        for (int i = 0; i < 50 && intent == null; i++) {
            Host.settle(100);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        push(intent);
    }

    static void push(Intent intent) {
        // handleIntent runs the service's work on the test thread; the settle afterwards gives any
        // work it posted time to finish before assertions.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        Host.settle(1000);
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification the push service posts under its fixed id; the in-app push
        // test relies on this being null when nothing was posted.
        return shadowOf(manager).getNotification(GCMIntentService.NOTIFICATION_GCM_ID);
    }

    static int background(ListView list, int position) {
        // The list's adapter counts header views, so the position is shifted past them; a fresh
        // row is built (null convertView), and its layout_root colour tells unread (0xffe4e9f2)
        // from opened (0xffffffff).
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        return ((ColorDrawable) row.findViewById(R.id.layout_root).getBackground()).getColor();
    }

    static TabNotificationActivity notices() {
        TabNotificationActivity tab = Robolectric.buildActivity(TabNotificationActivity.class).setup().get();
        // Gives the first page of notices time to load before callers read the adapter.
        Host.settle(2000);
        return tab;
    }

    @Test
    public void noticesComePagedUnreadMarkedAndACommentNoticeOpensTheComments() throws Exception {
        // 14 comments and Bob's support make 15 notices, and the status change adds one more, 16
        // in all; only 15 come with the first page, so the 16th, the support, arrives with the
        // next page.
        String postId = seedNotices(14);
        CityzenNetUtils.onUpdateIssueStatus(app, postId, "1");
        TotalDataManager.getInstance().setCurrentLocation(null); // no fix yet: notices need none
        TabNotificationActivity tab = notices();
        PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.list_notifycation);
        ListView list = pull.getRefreshableView();
        // Pull-to-refresh wraps the real adapter with its headers; unwrapping it gives the count
        // of notices alone.
        ListNotificationAdapter adapter = (ListNotificationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(15, adapter.getCount());
        // Row 1 is an unread comment notice; the same row turns white once it has been opened, as
        // checked at the end.
        assertEquals(0xffe4e9f2, background(list, 1));
        // an unread user notice drawn in the row of an unread contractor notice keeps a readable time
        View recycled = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(app.getResources().getColor(R.color.grey_text), ((TextView) recycled.findViewById(R.id.tv_time)).getCurrentTextColor());

        // the user scrolls to the end of the list: the next page is added
        for (int i = 0; i < 10; i++) {
            // Ten scrolls of a full list height move well past the 15 rows, and the idle scroll
            // state then makes the list ask for the next page.
            list.scrollListBy(list.getHeight());
        }
        pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Polls up to 50 times, 200 ms apart, until the 16th notice appears.
        for (int i = 0; i < 50 && adapter.getCount() < 16; i++) {
            Host.settle(200);
        }
        assertEquals(16, adapter.getCount());
        // The last notice is the oldest one, Bob's support.
        assertEquals("like", ((NotificationObject) adapter.getItem(15)).getType());

        // Positions include the headers, so header count + 1 is adapter row 1, the first comment
        // notice; clicking it opens both the issue detail and its comments.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
        Host.settle(3000);
        FragmentManager fm = tab.getSupportFragmentManager();
        assertEquals("Broken lamp", text(fm.findFragmentByTag("TAG_NOTI_DETAIL_FEED").getView(), R.id.tv_description));
        assertEquals(postId, fm.findFragmentByTag("TAG_NOTI_COMMENT").getArguments().getString("post_id"));
        String alice = SettingManager.getUserId(app);
        // The server now reports notice 1 as viewed ("1"), and its row is redrawn white.
        assertEquals("1", CityzenNetUtils.getListNotices(app, 0, alice).getListNotificationObjects().get(1).getViewed());
        assertEquals(0xffffffff, background(list, 1));
    }

    /** Taps support on a notice screen; returns the heart it then shows. */
    static int support(View screen) {
        screen.findViewById(R.id.layout_support).performClick();
        Host.settle(1500);
        return shadowOf(((ImageView) screen.findViewById(R.id.img_support)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void otherNoticesOpenTheIssueToSupportShareAndMapAndBackReturnsToTheList() throws Exception {
        // With no comments and no status change, Bob's support is the only notice and sits at row
        // 0.
        String postId = seedNotices(0);
        String alice = SettingManager.getUserId(app);
        TabNotificationActivity tab = notices();
        PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.list_notifycation);
        ListView list = pull.getRefreshableView();
        // A support notice opens the issue alone, without a comments screen.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Host.settle(2000);
        FragmentManager fm = tab.getSupportFragmentManager();
        assertNull(fm.findFragmentByTag("TAG_NOTI_COMMENT"));
        View detail = fm.findFragmentByTag("TAG_NOTI_DETAIL_FEED").getView();
        // Bob's support already counts 1, so Alice's tap makes it 2 with an active heart; a second
        // tap takes it back to 1, checked both on the server and in TotalDataManager's cached
        // notice feed.
        assertEquals(R.drawable.heart_active, support(detail));
        assertEquals("2 supported", text(detail, R.id.tv_supported));
        assertEquals(1, CityzenNetUtils.getDetailFeed(app, postId, alice, 0, 0).getFeedObject().getIsLike());
        assertEquals(R.drawable.heart_normal, support(detail));
        assertEquals("1 supported", text(detail, R.id.tv_supported));
        assertEquals(0, TotalDataManager.getInstance().getCurrentNotiFeed().getIsLike());
        assertEquals(1, CityzenNetUtils.getDetailFeed(app, postId, alice, 0, 0).getFeedObject().getSupported());

        detail.findViewById(R.id.layout_share).performClick();
        // Picking item 0 must share the issue's first media URL as the image.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        String media = TotalDataManager.getInstance().getCurrentNotiFeed().getListMedias().get(0);
        assertEquals(media, ShareDialog.getShownContent().getImageUrl().toString());

        detail.findViewById(R.id.btn_map).performClick();
        Host.settle(2000);
        // The map screen shows the same issue with one marker and its own support button; Alice's
        // support was undone above, so this tap makes it 2 again.
        SupportMapFragment map = (SupportMapFragment) fm.findFragmentByTag("TAG_NOTI_DETAIL_FEED_INMAP");
        assertEquals("Broken lamp", text(map.getView(), R.id.tv_description));
        assertEquals(1, map.getMap().getMarkers().size());
        assertEquals(R.drawable.heart_active, support(map.getView()));
        assertEquals("2 supported", text(map.getView(), R.id.tv_supported));

        // Two Back presses unwind the map screen and then the detail screen, leaving the notice
        // list visible.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Host.settle(300);
        assertNull(fm.findFragmentByTag("TAG_NOTI_DETAIL_FEED"));
        assertFalse(fm.findFragmentById(R.id.fragment_noti_home).isHidden());
    }

    @Test
    public void profileShowsTheAccountAndSignOutReturnsToSignIn() throws Exception {
        TabProfileActivity tab = profile();
        View home = tab.getWindow().getDecorView();
        assertEquals("Alice", text(home, R.id.tv_account_name));
        assertEquals(mEmail, text(home, R.id.tv_email));
        ImageView avatar = (ImageView) tab.findViewById(R.id.img_avatar);
        assertEquals(R.drawable.avatar_default, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        // the same broadcast from another app, which lacks the app's permission, signs nobody out
        Host.otherApp().sendBroadcast(new Intent("com.lorbenex.cityzen.SMARTCOM_GCM").putExtra("result", true).putExtra("type", 1));
        Host.settle(300);
        // The tab is still running, so the outside broadcast was ignored.
        assertFalse(tab.isFinishing());

        tab.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handleNextService();
        assertEquals(LoginActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tab.isFinishing());
        // Sign-out clears the stored email to an empty string.
        assertEquals("", SettingManager.getEmai(tab));
    }

    @Test
    public void changePasswordSavesTheNewPassword() throws Exception {
        TabProfileActivity tab = profile();
        tab.findViewById(R.id.layout_change_pass).performClick();
        View pass = screen(tab, "TAG_PROFILE_CHANGE_PASS");
        // Both fields hold the same 9-character password, which passes the checks that the
        // bad-input test shows failing.
        type(pass, R.id.ed_new_pass, "newpass99");
        type(pass, R.id.ed_retype_pass, "newpass99");
        pass.findViewById(R.id.btn_change).performClick();
        Host.settle(1500);
        assertEquals("Your password has been changed", toast());
        assertEquals("newpass99", SettingManager.getPassword(tab));
        // The field is cleared after success, and the server accepts the new password at login.
        assertEquals("", text(pass, R.id.ed_new_pass));
        assertTrue(CityzenNetUtils.onLogin(app, mEmail, "newpass99").isSuccess());
    }

    @Test
    public void changeEmailSavesAndShowsTheNewEmail() throws Exception {
        TabProfileActivity tab = profile();
        tab.findViewById(R.id.layout_change_email).performClick();
        View email = screen(tab, "TAG_PROFILE_CHANGE_EMAIL");
        // A fresh unique address, so this change never collides with another test's account.
        String newEmail = "new" + System.nanoTime() + "@mail.example";
        type(email, R.id.ed_new_email, newEmail);
        email.findViewById(R.id.btn_change).performClick();
        Host.settle(1500);
        assertEquals("Your email has been changed", toast());
        assertEquals(newEmail, SettingManager.getEmai(tab));
        // The profile home screen shows the new email without being reopened, and the server
        // accepts it with the unchanged password.
        assertEquals(newEmail, text(tab.findViewById(R.id.fragment_home_profile), R.id.tv_email));
        assertTrue(CityzenNetUtils.onLogin(app, newEmail, PASSWORD).isSuccess());
    }

    @Test
    public void changePasswordAndEmailWarnAboutBadInput() throws Exception {
        TabProfileActivity tab = profile();
        tab.findViewById(R.id.layout_change_pass).performClick();
        View pass = screen(tab, "TAG_PROFILE_CHANGE_PASS");
        // Each case pairs a new password with its retyped copy, and the warning at the same index
        // is expected: empty, too short at 6 characters, and mismatched.
        String[][] cases = { { "", "" }, { "short1", "short1" }, { "password12", "password13" } };
        int[] warnings = { R.string.info_pass_empty, R.string.info_password_short, R.string.info_password_notmatch };
        for (int i = 0; i < cases.length; i++) {
            type(pass, R.id.ed_new_pass, cases[i][0]);
            type(pass, R.id.ed_retype_pass, cases[i][1]);
            pass.findViewById(R.id.btn_change).performClick();
            // Each warning is checked straight after its click, with no wait, so it must be shown
            // during the click itself.
            assertEquals(tab.getString(warnings[i]), toast());
        }
        pass.findViewById(R.id.btn_back).performClick();
        tab.findViewById(R.id.layout_change_email).performClick();
        View email = screen(tab, "TAG_PROFILE_CHANGE_EMAIL");
        email.findViewById(R.id.btn_change).performClick();
        assertEquals(tab.getString(R.string.info_email_empty), toast());
        // An address without "@" is rejected as invalid.
        type(email, R.id.ed_new_email, "alice.mail.example");
        email.findViewById(R.id.btn_change).performClick();
        assertEquals(tab.getString(R.string.info_email_invalid), toast());
        Host.settle(500);
        // The original credentials still work, so none of the rejected inputs changed the account.
        assertTrue(CityzenNetUtils.onLogin(app, mEmail, PASSWORD).isSuccess());
    }

    @Test
    public void changeAvatarFromTheCameraUploadsAndShowsIt() throws Exception {
        // Reports external storage as mounted before the tab and its camera choice are used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TabProfileActivity tab = profile();
        tab.findViewById(R.id.img_avatar).performClick();
        View avatar = screen(tab, "TAG_PROFILE_CHANGE_AVATAR");
        avatar.findViewById(R.id.btn_change).performClick();
        // Item 0 of the photo-source dialog starts CaptureActivity for a result.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // the camera screen hands back the path of the photo it took
        shadowOf(tab).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", jpeg().getPath()));
        Host.settle(1500);
        View done = avatar.findViewById(R.id.btn_done);
        // Done uploads the photo, which brings a success toast, an "Uploading " progress dialog,
        // the avatar saved both locally and on the server, a hidden Done button and a
        // centre-cropped avatar on the home screen.
        done.performClick();
        Host.settle(2000);
        assertEquals(tab.getString(R.string.info_update_success), toast());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).startsWith("Uploading "));
        assertEquals(SettingManager.getAvatar(tab), CityzenNetUtils.onLogin(app, mEmail, PASSWORD).getAvatar());
        assertEquals(View.GONE, done.getVisibility());
        ImageView shown = (ImageView) tab.findViewById(R.id.fragment_home_profile).findViewById(R.id.img_avatar);
        assertEquals(ImageView.ScaleType.CENTER_CROP, shown.getScaleType());

        // another photo, and the user leaves the screen before its upload ends
        avatar.findViewById(R.id.btn_change).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        capture = shadowOf(tab).getNextStartedActivityForResult();
        shadowOf(tab).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", jpeg().getPath()));
        Host.settle(1500);
        // Resetting toasts makes the later check see only the toast from this second upload.
        ShadowToast.reset();
        done.performClick();
        // Back right after Done leaves the screen while the upload runs; the fragment is gone, yet
        // the success toast still appears.
        avatar.findViewById(R.id.btn_back).performClick();
        Host.settle(2000);
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_CHANGE_AVATAR"));
        assertEquals(tab.getString(R.string.info_update_success), toast());
    }

    @Test
    @Config(shadows = AuthJobsTest.PlaceGeocoder.class)
    public void settingsSaveTheRadiusAndThePickedPlace() throws Exception {
        TabProfileActivity tab = profile();
        TotalDataManager.getInstance().setCurrentLocation(place());
        tab.findViewById(R.id.btn_settings).performClick();
        View settings = screen(tab, "TAG_PROFILE_SETTING");
        ((SeekBar) settings.findViewById(R.id.dBSeekBarView1)).setProgress(7);
        // Moving the seek bar saves the radius at once, before Done, and labels it in km.
        assertEquals(7, SettingManager.getRadius(tab));
        assertEquals("7 km", text(settings, R.id.tv_radius));

        // a place searched by name, whose address already holds its postal code, while the lookup
        // of a place dragged to before ends during the search
        settings.findViewById(R.id.layout_change_postal_code).performClick();
        // The picker is itself a SupportMapFragment, fetched again by tag to reach its map.
        View picker = screen(tab, "TAG_PROFILE_SEARCH_LOCATION");
        SupportMapFragment map = (SupportMapFragment) tab.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_SEARCH_LOCATION");
        AutoCompleteTextView search = (AutoCompleteTextView) picker.findViewById(R.id.ed_search_location);
        search.setText("Harbour");
        // Gives the typed name time to fill the suggestion list.
        Host.settle(2000);
        // A blocking action in DBListExcuteAction's queue holds back everything queued after it
        // until busy is counted down.
        final CountDownLatch busy = new CountDownLatch(1);
        DBListExcuteAction.getInstance().queueAction(() -> awaitQuietly(busy));
        // Lifting a finger on the map and moving the camera to 1.36, 103.81 queues a lookup of the
        // dragged place behind the blocking action.
        picker.findViewById(R.id.layout_map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(1.36, 103.81), 15, 0, 0)));
        Host.settle(300);
        // Picking suggestion 0 starts the search; a task queued after it on AsyncTask's serial
        // executor can run only once the search has finished.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        final CountDownLatch searched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> searched.countDown());
        assertTrue(searched.await(5, TimeUnit.SECONDS));
        // Only now is the dragged lookup let through, so its result lands after the search; the
        // next latch waits until it has run.
        busy.countDown();
        final CountDownLatch dragged = new CountDownLatch(1);
        DBListExcuteAction.getInstance().queueAction(() -> dragged.countDown());
        assertTrue(dragged.await(5, TimeUnit.SECONDS));
        Host.settle(1000);
        picker.findViewById(R.id.btn_done).performClick();
        Host.settle(300);
        String address = text(settings, R.id.tv_postal_code);
        // The searched place wins over the late drag result, and the postal code already in its
        // address is kept as 098765.
        assertEquals("20 Harbour Road, Singapore 098765", address);
        settings.findViewById(R.id.btn_done).performClick();
        Host.settle(1500);
        // Done stores the address and postal code, sends the new position to the server, closes
        // settings and flags the home feed for a refresh.
        assertEquals(address, SettingManager.getAddressPostalCode(tab));
        LoginObject me = CityzenNetUtils.onLogin(app, mEmail, PASSWORD);
        assertEquals(1.265, Double.parseDouble(me.getLat()), 1e-6);
        assertEquals("098765", me.getPostalCode());
        assertEquals("098765", SettingManager.getPostalCode(tab));
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_SETTING"));
        assertTrue(FragmentHomeFeed.isNeedRefresh);
        // isNeedRefresh is static, so it is cleared here to keep it from leaking into later tests.
        FragmentHomeFeed.isNeedRefresh = false;
    }

    @Test
    public void leavingThePlacePickerWhileADraggedPlaceIsLookedUp() throws Exception {
        TabProfileActivity tab = profile();
        TotalDataManager.getInstance().setCurrentLocation(place());
        tab.findViewById(R.id.btn_settings).performClick();
        screen(tab, "TAG_PROFILE_SETTING").findViewById(R.id.layout_change_postal_code).performClick();
        View picker = screen(tab, "TAG_PROFILE_SEARCH_LOCATION");
        SupportMapFragment map = (SupportMapFragment) tab.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_SEARCH_LOCATION");
        // the lookups wait in their queue until the user has left; no address is found for the place
        final CountDownLatch busy = new CountDownLatch(1);
        // The same blocking action keeps the dragged lookup queued until after Back.
        DBListExcuteAction.getInstance().queueAction(() -> awaitQuietly(busy));
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on threads with no handler of their own are captured here instead of being
        // lost, so a crash in the late lookup fails the test at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            picker.findViewById(R.id.layout_map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            map.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(1.36, 103.81), 15, 0, 0)));
            Host.settle(300);
            // Back removes the picker while its lookup is still waiting in the queue.
            picker.findViewById(R.id.btn_back).performClick();
            Host.settle(300);
            assertNull(tab.getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_SEARCH_LOCATION"));
            // Releasing the queue lets the lookup run after the picker has closed; the next queued
            // latch shows that it has finished.
            busy.countDown();
            final CountDownLatch done = new CountDownLatch(1);
            DBListExcuteAction.getInstance().queueAction(() -> done.countDown());
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } finally {
            // Restores the previous handler even when an assertion fails, so other tests keep the
            // usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    /**
     * Blocks until the latch opens; catching the checked InterruptedException here lets the call
     * sit inside a lambda, and an interrupt simply ends the wait early.
     */
    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    @Test
    public void aboutUsShowsTheServerPagesInTheWebView() throws Exception {
        TabProfileActivity tab = profile();
        tab.findViewById(R.id.btn_info).performClick();
        // Gives the about-us pages time to load from the server.
        Host.settle(1500);
        View about = screen(tab, "TAG_PROFILE_ABOUT_US");
        // Page 0 from the server must become the first button, and clicking that button loads the
        // page's URL in the WebView.
        PageObject page = CityzenNetUtils.getAboutUsObject(app).getListPageObjects().get(0);
        Button first = (Button) ((LinearLayout) about.findViewById(R.id.layout_info_button)).getChildAt(0);
        assertEquals(page.getTitle(), first.getText().toString());
        first.performClick();
        assertEquals(page.getUrl(), shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pushRegistersNotifiesAndReportsErrors() throws Exception {
        TabProfileActivity tab = profile();
        // Registration first reports that it is waiting for an id; the next service run delivers
        // one, after which the stored id matches GCMRegistrar's and is not empty.
        assertEquals(IGCMConstants.WAIT_REG, GCMManager.registerId(tab));
        handleNextService();
        assertEquals(GCMRegistrar.getRegistrationId(app), SettingManager.getRegId(app));
        assertFalse(SettingManager.getRegId(app).isEmpty());

        // the user leaves the app with Back on a tab's root screen, so a push opens the start screen
        SettingManager.setOnline(app, true);
        // Back on the tab's root screen finishes the tab and clears the online flag, which decides
        // which screen a push opens.
        tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tab.isFinishing());
        assertFalse(SettingManager.isOnline(app));
        // The message is URL-encoded: %20 becomes a space in the notification text.
        push(new Intent(RECEIVE).putExtra("message", "Bob%20commented").putExtra("post_id", "7"));
        assertEquals("Bob commented", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // While offline, the notification opens SplashActivity with the push extra set.
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("push", false));

        // A registration error from GCM is shown as the server error toast.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "ACCOUNT_MISSING"));
        assertEquals(tab.getString(R.string.info_server_error), toast());
    }

    @Test
    public void pushWhileInTheAppOpensTheTabsAndRefreshesNotices() throws Exception {
        SettingManager.setOnline(app, true);
        // While online, a push with no message posts no notification.
        push(new Intent(RECEIVE).putExtra("post_id", "7"));
        assertNull(notification());
        push(new Intent(RECEIVE).putExtra("message", "Status%20changed"));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // A push with a message while online opens TabMainActivity and flags the notice list for
        // refresh; both static refresh flags are then cleared.
        assertEquals(TabMainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(FragmentNotificationHome.isNeedRefresh);
        FragmentNotificationHome.isNeedRefresh = false;
        FragmentHomeFeed.isNeedRefresh = false;
    }
}
