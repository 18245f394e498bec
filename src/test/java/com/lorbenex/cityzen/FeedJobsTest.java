/*
 * Robolectric tests for the signed-in part of the app: the tab set, the home feed rows, an issue's
 * detail, its map view and its comments, the map tab, paging and refresh, and the contractor's
 * status change. Each test posts its own issues through Host.postIssue at a place chosen at
 * random, stores that place as the setting location, and opens TabMainActivity. It then clicks
 * views and reads back text, toasts, dialogs and markers. setUp clears the TotalDataManager
 * singleton and initialises ImageLoader, both of which outlive a single test. Server state is
 * checked directly through CityzenNetUtils, mostly via serverFeed.
 */
package com.lorbenex.cityzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentDetailFeedInMap;
import com.lorbenex.cityzen.fragment.FragmentHomeFeed;
import com.lorbenex.cityzen.fragment.FragmentMapHome;
import com.lorbenex.cityzen.object.CommentObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.location.TrackLocationService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;


/** The main tabs, the home feed, an issue's detail, map and comments, the map tab. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    private Context mContext;
    /**
     * The Random has no seed, so the places differ from one run to the next.
     */
    private final Random mRandom = new Random();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // the data manager is a singleton: drop an earlier test's feed and places
        TotalDataManager.getInstance().onDestroy();
        // ImageLoader is a process-wide singleton, so it is only configured when it has not been
        // initialised yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        }
    }

    /** A random place, far from the issues other runs posted. */
    private Location place() {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        // nextDouble lies in [0, 1), which maps to latitudes in [-60, 60) and longitudes in [-170,
        // 170); for example, 0.25 gives latitude -30 and longitude -85.
        at.setLatitude(-60 + mRandom.nextDouble() * 120);
        at.setLongitude(-170 + mRandom.nextDouble() * 340);
        return at;
    }

    /** A new active account, stored as the signed-in one. */
    private String account(String name) throws Exception {
        // The nanoTime stamp makes each address new; the same name is also used as the display
        // name.
        return Host.makeAccount(mContext, name + System.nanoTime() + "@mail.example", "password1", name);
    }

    private void post(String userId, Location at, String description, int photos) throws Exception {
        // The other arguments are the same for every issue; 1 Test Street is the address the map
        // test later reads from the info window.
        assertTrue(Host.postIssue(mContext, userId, at, description, "1", "1 Test Street", photos).isSuccess());
    }

    private List<FeedObject> serverFeed(Location at, String userId) {
        // Reads the first page straight from the server without going through the UI, so tests can
        // check what a click changed there.
        return CityzenNetUtils.getListFeeds(mContext, 0, at, 3, userId, 0).getListFeedObjects();
    }

    /** The tabs, with the place stored as the user's setting place. */
    private TabMainActivity openTabs(Location at, boolean push) {
        // The place is written to settings before the activity is built, so TabMainActivity can
        // read it during setup; the tabs test checks that it reaches the setting location of
        // TotalDataManager.
        SettingManager.setLat(mContext, at.getLatitude());
        SettingManager.setLon(mContext, at.getLongitude());
        Intent intent = new Intent(mContext, TabMainActivity.class).putExtra("push", push);
        return Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
    }

    private TabHomeActivity openHome(Location at) throws Exception {
        // The cast holds only while the home tab is the current one, as it is when push is false;
        // with push, the notifications tab comes up instead.
        Activity home = Host.launchCurrentTab(openTabs(at, false));
        Host.settle(2000);
        return (TabHomeActivity) home;
    }

    private static PullToRefreshListView ptr(View root, int id) {
        return (PullToRefreshListView) root.findViewById(id);
    }

    private static int rows(ListView list) {
        // Counts data rows only; for example, a count of 7 with one header and one footer gives 5.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the last row and ends the scroll, as the user's fling does. */
    private static void scrollToEnd(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // Selects the last data row and skips the footers; for example, a count of 7 with one
        // footer selects position 5.
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        Host.settle(300);
        // Setting a selection fires no scroll-state change, so IDLE is sent by hand; the feed test
        // expects this to load the next page.
        ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.settle(2000);
    }

    /** Pulls the list down from its top and lets go, as the user's finger does. */
    private static void pullDown(PullToRefreshListView ptr) {
        ptr.getRefreshableView().setSelection(0);
        Host.settle(300);
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time t; the gesture starts at y 50 and ends at y 450.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Eight moves, at y 100, 150 and so on up to 450, make the pull in steps as a finger
        // would.
        for (int y = 100; y <= 450; y += 50) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The release at y 450 ends the pull; the feed test expects a refresh to follow.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
        Host.settle(2000);
    }

    /** Scrolls the feed to the issue with this description and gives its row, or null. */
    private static View row(Activity activity, String description) {
        ListView list = ptr(activity.getWindow().getDecorView(), R.id.list_feed).getRefreshableView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every adapter position is searched, headers included; only FeedObject items can
            // match, and the first one with the description wins.
            Object item = list.getItemAtPosition(i);
            if (item instanceof FeedObject && ((FeedObject) item).getDescription().equals(description)) {
                list.setSelection(i);
                Host.settle(300);
                // getChildAt takes an index among the visible children, so the position is offset
                // by the first visible one; for example, position 4 with first visible position 2
                // gives child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // A null result means the issue has no row, which the deletion checks rely on.
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        Host.settle(1500);
    }

    private static Fragment fragment(TabHomeActivity home, String tag) {
        // Looks the fragment up by tag in the home activity's own manager; the result is null once
        // the fragment has been removed.
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void mainTabsOfferFiveTabsPushOpensNoticesAndTrackingFeedsTheLocation() throws Exception {
        account("tabs");
        Location at = place();
        TabMainActivity tabs = openTabs(at, true);
        // Shadow.extract gives Robolectric's side of the TabHost, so tab specs can be looked up by
        // tag.
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        for (String tag : new String[] { "TAG_HOME", "TAG_MAP", "TAG_POST", "TAG_NOTI", "TAG_PROFILE" }) {
            assertNotNull(tag, host.getSpecByTag(tag));
        }
        // Because push is true, the notifications tab is the current one.
        assertTrue(Host.launchCurrentTab(tabs) instanceof TabNotificationActivity);
        // The tolerance of 1e-9 compares doubles that are expected to be carried over unchanged.
        assertEquals(at.getLatitude(), TotalDataManager.getInstance().getSettingLocation().getLatitude(), 1e-9);

        // the tracking service the tabs start reports the device's last fix to them
        Location fix = place();
        // The last known fix is set before the service is created, so it is already there when the
        // service starts.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The tabs are expected to have started TrackLocationService; Robolectric only records the
        // intent, so the test runs the service itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackLocationService.class.getName(), service.getComponent().getClassName());
        // startCommand is called with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(TrackLocationService.class, service).create().startCommand(0, 1);
        Host.settle(500);
        assertEquals(fix.getLongitude(), TotalDataManager.getInstance().getCurrentLocation().getLongitude(), 1e-9);
        // a location broadcast from another app, which lacks the app's permission, is not taken
        Host.otherApp().sendBroadcast(new Intent("com.ypyproductions.location.UPDATE_MY_LOCATION").putExtra(TrackLocationService.KEY_LAT, 0.0).putExtra(TrackLocationService.KEY_LNG, 0.0));
        Host.settle(300);
        assertEquals(fix.getLongitude(), TotalDataManager.getInstance().getCurrentLocation().getLongitude(), 1e-9);
    }

    @Test
    public void homeFeedListsNearbyIssuesSupportsSharesAndDeletesOwn() throws Exception {
        Location at = place();
        // Two accounts post at the same place; the signed-in one is the last account made, so Mine
        // belongs to the current user and Theirs does not.
        post(account("other"), at, "Theirs", 1);
        String me = account("me");
        post(me, at, "Mine", 1);
        TabHomeActivity home = openHome(at);

        // An issue posted by another user shows no delete control.
        assertEquals(View.GONE, row(home, "Theirs").findViewById(R.id.img_delete).getVisibility());
        click(row(home, "Theirs"), R.id.layout_support);
        assertEquals("You support this issue", ShadowToast.getTextOfLatestToast());
        assertEquals("1 supported", text(row(home, "Theirs"), R.id.tv_supported));
        // A second click withdraws the support, so the count goes back from 1 to 0.
        click(row(home, "Theirs"), R.id.layout_support);
        assertEquals("You no longer support this issue", ShadowToast.getTextOfLatestToast());
        assertEquals("0 supported", text(row(home, "Theirs"), R.id.tv_supported));

        click(row(home, "Theirs"), R.id.layout_share);
        // Item 0 of the share list must hand the issue's description to ShareDialog; item 1,
        // below, must start the Twitter intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Theirs", ShareDialog.getShownContent().getContentDescription());
        click(row(home, "Theirs"), R.id.layout_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // shareToTwitter starts an ACTION_VIEW whose data is this prefix followed by the encoded
        // text, so only the data string is checked.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));

        click(row(home, "Mine"), R.id.img_delete);
        // A delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(1500);
        assertEquals("Your issue has been deleted", ShadowToast.getTextOfLatestToast());
        assertNull(row(home, "Mine"));
        // After the delete, the server returns one issue at the place, the other user's.
        assertEquals(1, serverFeed(at, me).size());
    }

    @Test
    public void issueDetailShowsItsPhotosZoomsSupportsAndDeletes() throws Exception {
        Location at = place();
        String me = account("me");
        post(me, at, "Older", 1);
        post(me, at, "Two photos", 2);
        TabHomeActivity home = openHome(at);
        click(row(home, "Two photos"), R.id.img_feed);
        Fragment detail = fragment(home, "TAG_HOME_DETAIL_FEED");
        View view = detail.getView();
        assertEquals("Two photos", text(view, R.id.tv_description));
        // Two photos give two pager pages and two children in layout_page, one for each image.
        assertEquals(2, ((ViewPager) view.findViewById(R.id.layout_images)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) view.findViewById(R.id.layout_page)).getChildCount());

        // The image in the first page fragment is clicked; root_img must then be shown.
        click(detail.getChildFragmentManager().getFragments().get(0).getView(), R.id.img_feed);
        assertEquals(View.VISIBLE, view.findViewById(R.id.root_img).getVisibility());

        click(view, R.id.layout_support);
        assertEquals("1 supported", text(view, R.id.tv_supported));
        // deleting the own issue closes the detail and takes it off the feed
        click(view, R.id.img_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(1500);
        // The delete closes the detail fragment, the row disappears, and the other issue keeps its
        // row.
        assertNull(fragment(home, "TAG_HOME_DETAIL_FEED"));
        assertNull(row(home, "Two photos"));
        assertEquals("Older", text(row(home, "Older"), R.id.tv_description));
    }

    @Test
    public void issueOnTheMapShowsItsMarkerSupportsAndOpensComments() throws Exception {
        Location at = place();
        post(account("me"), at, "On the map", 1);
        TabHomeActivity home = openHome(at);
        click(row(home, "On the map"), R.id.img_feed);
        // btn_map opens the in-map fragment, which is then found by its own tag.
        click(fragment(home, "TAG_HOME_DETAIL_FEED").getView(), R.id.btn_map);
        Host.settle(1500);
        FragmentDetailFeedInMap inMap = (FragmentDetailFeedInMap) fragment(home, "TAG_HOME_DETAIL_FEED_INMAP");
        List<Marker> markers = inMap.getMap().getMarkers();
        assertEquals(1, markers.size());
        // The single marker sits at the issue's latitude, to within 1e-6.
        assertEquals(at.getLatitude(), markers.get(0).getPosition().latitude, 1e-6);

        click(inMap.getView(), R.id.layout_support);
        assertEquals("1 supported", text(inMap.getView(), R.id.tv_supported));
        click(inMap.getView(), R.id.layout_comment);
        assertNotNull(fragment(home, "TAG_HOME_COMMENT"));
        // Comments opened from the map leave the map fragment hidden beneath them.
        assertTrue(inMap.isHidden());
    }

    @Test
    public void commentsComeFifteenAPageAndANewOneIsCounted() throws Exception {
        Location at = place();
        String me = account("me");
        post(me, at, "Commented", 1);
        // This is the only issue at the new place, so get(0) is this one.
        String postId = serverFeed(at, me).get(0).getId();
        // Fifteen comments make exactly one page, so the list shows 15 before the new one is
        // posted.
        for (int i = 1; i <= 15; i++) {
            CityzenNetUtils.commentFeed(mContext, me, postId, "Comment " + i, null);
        }
        TabHomeActivity home = openHome(at);
        click(row(home, "Commented"), R.id.img_feed);
        View detail = fragment(home, "TAG_HOME_DETAIL_FEED").getView();
        click(detail, R.id.layout_comment);
        View view = fragment(home, "TAG_HOME_COMMENT").getView();
        PullToRefreshListView comments = ptr(view, R.id.list_comments);
        assertEquals(15, rows(comments.getRefreshableView()));

        ((EditText) view.findViewById(R.id.edit_comment)).setText("Newest");
        click(view, R.id.btn_post_comment);
        assertEquals("Your comment has been posted", ShadowToast.getTextOfLatestToast());
        // The comment count held by the data manager goes from 15 to 16.
        assertEquals(16, TotalDataManager.getInstance().getFeedObject(postId).getComment());
        ListView list = comments.getRefreshableView();
        // The newest comment comes first, at the first row after the headers.
        assertEquals("Newest", ((CommentObject) list.getItemAtPosition(list.getHeaderViewsCount())).getContent());
        scrollToEnd(comments);
        // After scrolling to the end there are 16 rows: the 15 older comments and Newest, each
        // shown once.
        assertEquals(16, rows(list));
        // Back shows the detail again, with the new count
        click(view, R.id.btn_back);
        // The detail view kept from earlier shows the updated count once Back is pressed.
        assertEquals("16 comments", text(detail, R.id.tv_comment));
    }

    @Test
    public void mapTabShowsNearbyIssuesAndItsInfoWindowOpensTheDetail() throws Exception {
        Location at = place();
        post(account("me"), at, "Pinned", 1);
        TabMainActivity tabs = openTabs(at, false);
        // The home tab is launched first, as it is on start, before switching to the map tab at
        // index 1.
        Host.launchCurrentTab(tabs);
        Host.settle(2000);
        tabs.getTabHost().setCurrentTab(1);
        TabMapActivity map = (TabMapActivity) Host.launchCurrentTab(tabs);
        Host.settle(2000);
        GoogleMap googleMap = ((FragmentMapHome) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map_home)).getMap();
        assertEquals(1, googleMap.getMarkers().size());
        // The view returned for the marker's info window shows the address posted with the issue.
        View window = googleMap.clickInfoWindow(googleMap.getMarkers().get(0));
        assertEquals("1 Test Street", text(window, R.id.tv_location));
        Host.settle(500);
        Fragment detail = map.getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED");
        assertEquals("Pinned", text(detail.getView(), R.id.tv_description));

        // a refresh while the markers' images still load, then leaving while they load
        FragmentMapHome home = (FragmentMapHome) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map_home);
        // With the image cache cleared, the marker images must load again; two setUpMap calls back
        // to back overlap those loads, and exactly one marker must remain.
        ImageLoader.getInstance().clearMemoryCache();
        home.setUpMap();
        home.setUpMap();
        Host.settle(2000);
        assertEquals(1, googleMap.getMarkers().size());
        // The last setUpMap is followed at once by removing the fragment, so its image loads end
        // after the fragment is gone; the settle must then pass without an error.
        ImageLoader.getInstance().clearMemoryCache();
        home.setUpMap();
        map.getSupportFragmentManager().beginTransaction().remove(home).commit();
        map.getSupportFragmentManager().executePendingTransactions();
        Host.settle(2000);
    }

    @Test
    public void feedLoadsFiveAPageWithinTheRadiusAndRefreshesFromTheTop() throws Exception {
        Location at = place();
        String me = account("me");
        for (int i = 1; i <= 6; i++) {
            post(me, at, "Near " + i, 1);
        }
        Location far = new Location(at);
        far.setLatitude(at.getLatitude() + 0.05); // about 5.5 km, beyond the 3 km radius
        post(me, far, "Far", 1);
        TabHomeActivity home = openHome(at);
        PullToRefreshListView feed = ptr(home.getWindow().getDecorView(), R.id.list_feed);
        // There are six near issues, but the first page holds five.
        assertEquals(5, rows(feed.getRefreshableView()));
        scrollToEnd(feed);
        // The end scroll loads the sixth issue, and the far one stays out of the list.
        assertEquals(6, rows(feed.getRefreshableView()));
        assertNull(row(home, "Far"));

        post(me, at, "Newest", 1);
        pullDown(feed);
        assertEquals(5, rows(feed.getRefreshableView()));
        // After the refresh the list starts over with one page, and the newest issue sits at
        // position 1, just after the header.
        assertEquals("Newest", ((FeedObject) feed.getRefreshableView().getItemAtPosition(1)).getDescription());

        // the reload a post asks for on resume is still running when the user reaches the end
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The static flag is set before the pause and resume pair that is meant to act on it.
        FragmentHomeFeed.isNeedRefresh = true;
        // The activity's Instrumentation is read by reflection so that pause and resume can be
        // called on it directly.
        Instrumentation instrumentation = ReflectionHelpers.getField(home, "mInstrumentation");
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnResume(home);
        scrollToEnd(feed);
        tasks.runAll();
        Host.settle(1000);
        // Once both have run there are exactly five rows: the end scroll made while the reload was
        // waiting leaves no extra page behind.
        assertEquals(5, rows(feed.getRefreshableView()));
    }

    @Test
    public void contractorHasNoCameraTabAndChangesAnIssuesStatus() throws Exception {
        Location at = place();
        String citizen = account("citizen");
        // a contractor sees every issue on the server, so this one needs a name of its own
        String lamp = "Broken lamp " + System.nanoTime();
        post(citizen, at, lamp, 1);
        // The contractor's details are written straight into settings, so the tabs start as that
        // user without a sign-in screen.
        SettingManager.setEmail(mContext, "contractor@mail.example");
        SettingManager.setPassword(mContext, "contract01");
        SettingManager.setUserId(mContext, "1");
        SettingManager.setUserType(mContext, "contractor");
        TabMainActivity tabs = openTabs(at, true);
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        // A contractor gets no camera tab, and with push the notifications tab is the current one.
        assertNull(host.getSpecByTag("TAG_POST"));
        assertEquals("TAG_NOTI", host.getCurrentTabSpec().getTag());

        tabs.getTabHost().setCurrentTab(0);
        TabHomeActivity home = (TabHomeActivity) Host.launchCurrentTab(tabs);
        Host.settle(2000);
        // For a contractor, the row's delete control opens a list of statuses rather than a delete
        // confirmation.
        click(row(home, lamp), R.id.img_delete);
        // Item 3 of that list is Resolved, which the server stores as status 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Host.settle(1500);
        assertEquals("The status has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Resolved", text(row(home, lamp), R.id.tv_status));
        // get(0) is the lamp, since it is the only issue posted at this place.
        assertEquals("3", serverFeed(at, citizen).get(0).getStatus());
    }
}
