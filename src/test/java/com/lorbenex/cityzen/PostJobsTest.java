/*
 * Robolectric tests that post issues from the camera tab end to end. Before each test a new
 * account is made, TabMainActivity is built, its tab at index 2 is launched as a
 * TabCameraActivity, and the first address lookup is allowed to finish. StreetGeocoder answers
 * every address lookup with a fixed street. MediaProvider is registered under the "media"
 * authority and stands in for the media store, with rows that tests put before they open the
 * gallery. Tests click views, pick items in the latest dialog and call Host.settle so background
 * work and the main looper can run. Posts are checked by reading the feed back through
 * CityzenNetUtils.getListFeeds.
 */
package com.lorbenex.cityzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentCameraHome;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.MediaUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Posting an issue from the camera tab, with photos or a video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostJobsTest.StreetGeocoder.class)
public class PostJobsTest {

    /** The device's geocoder service (the host's part): every point is on one street. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Returns one address, "7 Test Street", at exactly the asked point; max is not used.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "7 Test Street");
            address.setLatitude(lat);
            address.setLongitude(lon);
            return Collections.singletonList(address);
        }

        /**
         * Any name resolves to 41.5, 21.5, the point the video test later reads the feed at.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return getFromLocation(41.5, 21.5, max);
        }
    }

    /**
     * The device's media store (the host's part): one row per table, answered for any selection;
     * a table put with no columns has no rows. It keeps every cursor it gives.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Maps a URI path to its single row of column name to value; putting the same path again
         * replaces the earlier row.
         */
        final Map<String, Map<String, Object>> mRows = new HashMap<String, Map<String, Object>>();
        /**
         * Every cursor that query returned, so the gallery test can check that each one was
         * closed.
         */
        final List<Cursor> mCursors = new ArrayList<Cursor>();

        /**
         * Arguments alternate column name and value; for example put(p, "_id", 7L) stores {_id=7}.
         * With no arguments the path gets an empty row, which query answers with zero rows.
         */
        void put(String path, Object... columnsAndValues) {
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
            }
            mRows.put(path, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row is found by path alone, and selection, args and order are ignored. A test
            // must put every path the screen queries, since a missing path gives null here and the
            // next lines would fail on it.
            Map<String, Object> row = mRows.get(uri.getPath());
            // With a projection, any column the row lacks gets a null value in the cursor, because
            // the map returns null for it.
            String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            // An empty row gives a cursor that has the columns but no rows; the no-thumbnail test
            // relies on this.
            if (!row.isEmpty()) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : columns) {
                    builder.add(row.get(column));
                }
            }
            mCursors.add(cursor);
            return cursor;
        }

        /**
         * Reports the provider as loaded; the write methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Location mPlace;
    private TabMainActivity mTabs;
    private TabCameraActivity mCamera;
    private MediaProvider mMedia;

    @Before
    public void signInAndOpenCameraTab() throws Exception {
        // ImageLoader is a process-wide singleton, so it is set up only in the first test that
        // finds it uninitialised.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // "media" is the authority of MediaStore's content URIs, so the app's media store queries
        // reach this provider; the returned instance is kept so tests can put rows.
        mMedia = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // System.nanoTime makes the address new in each run, so each test signs up a fresh
        // account.
        Host.makeAccount(app, "poster" + System.nanoTime() + "@mail.example", "password1", "Poster");
        // The camera tab's category spinner is filled from this list, as the no-categories part of
        // warnsOfAMissingPlaceDescriptionCategoryOrMedia shows by setting it to null.
        TotalDataManager.getInstance().setListCategoryObjects(CityzenNetUtils.getAllCategories(app));
        mTabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        // a spot far from the seeded issues, as the tracking service would report it
        mPlace = new Location("gps");
        // Latitude is 40 plus (nanoTime mod 1000) / 10000; for example, a nanoTime ending in 437
        // gives 40.0437. Each test therefore reads the feed at its own spot.
        mPlace.setLatitude(40 + (System.nanoTime() % 1000) / 10000.0);
        mPlace.setLongitude(20.5);
        TotalDataManager.getInstance().setCurrentLocation(mPlace);
        mTabs.showTab(2);
        // Robolectric does not build a tab's activity, so it is launched here from the current
        // tab's intent.
        mCamera = (TabCameraActivity) Host.launchCurrentTab(mTabs);
        // on a device the tab's activity is a child of the tabs
        shadowOf(mCamera).setParent(mTabs);
        // Lets the first address lookup through StreetGeocoder finish, as the assertion below
        // checks.
        Host.settle(1500);
        assertEquals("7 Test Street", text(R.id.tv_location));
    }

    @Test
    public void postsAnIssueWithAPhotoFromTheGalleryAndTwoFromTheCamera() throws Exception {
        File photo = file("IMG_1.jpg", jpeg(64, 48));
        // The photo is 64 px wide and its thumbnail 24 px wide, so the width checked at the album
        // list tells which file was shown.
        mMedia.put("/external/images/media", "_id", 7L, "bucket_id", 11L, "bucket_display_name", "Camera",
                "datetaken", 1L, "_data", photo.getAbsolutePath());
        mMedia.put("/external/images/thumbnails", "_data", file("7.jpg", jpeg(24, 18)).getAbsolutePath());
        click(R.id.img_photo);
        chooseItem(0); // add photos
        click(R.id.btn_add_photo);
        chooseItem(1); // gallery
        View gallery = gallery();
        ImageView albumThumb = (ImageView) ((ListView) gallery.findViewById(R.id.list_album)).getChildAt(0).findViewById(R.id.img_thumb);
        assertEquals(24, ((BitmapDrawable) albumThumb.getDrawable()).getBitmap().getWidth()); // loaded from the thumbnail file
        pickFirst(gallery, R.id.grid_image, R.id.img_upload, R.id.btn_done);
        assertEquals("1 photo(s)", text(R.id.tv_number));
        click(R.id.btn_add_photo);
        chooseItem(0); // camera
        // The capture screen is started with startActivity; the recorder in the video test is
        // started for a result instead.
        Intent capture = shadowOf(mCamera).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        CaptureActivity captureActivity = (CaptureActivity) Host.launch(capture);
        // The activity's own Camera is passed back to onPictureTaken, as a device callback would
        // pass it.
        Camera camera = ReflectionHelpers.getField(captureActivity, "mCamera");
        // The count starts at 2 because the gallery photo already makes 1; each taken picture
        // should show i photos.
        for (int i = 2; i <= 3; i++) {
            captureActivity.onPictureTaken(jpeg(64, 48), camera); // the camera's part: a photo is taken
            assertEquals(i + " photo(s)", ((TextView) captureActivity.findViewById(R.id.tv_number_photo)).getText().toString());
            Host.settle(300);
        }
        // The third photo reaches the limit, so the capture screen shows the limit toast and
        // finishes.
        assertEquals(app.getString(R.string.title_max_select_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(captureActivity.isFinishing());
        // the tab comes back to the front when the camera screen is gone
        Instrumentation instrumentation = ReflectionHelpers.getField(mCamera, "mInstrumentation");
        instrumentation.callActivityOnPause(mCamera);
        instrumentation.callActivityOnResume(mCamera);
        Host.settle(200);
        assertEquals("3 photo(s)", text(R.id.tv_number));
        ShadowToast.reset();
        // A fourth photo is refused with the same toast.
        click(R.id.btn_add_photo);
        assertEquals(app.getString(R.string.title_max_select_photo), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_done);
        Host.settle(300);
        // Three photos show as "+2", because the count label gives the photos beyond the first.
        assertEquals("+2", text(R.id.tv_number_image));

        String description = "Broken lamp " + System.nanoTime();
        post(description, 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog is the latest dialog, and after the upload it stands at 100.
        assertEquals(100, progress.getProgress());
        assertEquals("Your issue has been posted", ShadowToast.getTextOfLatestToast());
        // A successful post switches to tab 0 and clears the form.
        assertEquals(0, mTabs.getTabHost().getCurrentTab());
        assertEquals("", text(R.id.ed_description));
        assertEquals(View.GONE, mCamera.findViewById(R.id.tv_number_image).getVisibility());

        FeedObject feed = CityzenNetUtils.getListFeeds(app, 0, mPlace, 1, SettingManager.getUserId(app), 0)
                .getListFeedObjects().get(0);
        assertEquals(description, feed.getDescription());
        assertEquals("image", feed.getTypeMedia());
        assertEquals(3, feed.getListMedias().size());
        assertEquals("7 Test Street", StringUtils.urlDecodeString(feed.getAddress())); // decoded for display
        // Spinner position 2 maps to the loaded category at index 1, so position 0 is not a
        // category; warnsOfAMissingPlaceDescriptionCategoryOrMedia shows that no selection gives
        // the category error.
        assertEquals(TotalDataManager.getInstance().getListCategoryObjects().get(1).getId(), feed.getCatId());
    }

    @Test
    public void postsAnIssueWithARecordedVideoThenOneFromTheGallery() throws Exception {
        click(R.id.img_photo);
        chooseItem(1); // add a video
        click(R.id.btn_add_video);
        chooseItem(0); // record
        // The recorder was started for a result, so the request is only peeked here and then
        // answered through receiveResult.
        Intent record = shadowOf(mCamera).peekNextStartedActivityForResult().intent;
        assertEquals(RecorderActivity.class.getName(), record.getComponent().getClassName());
        // the recorder's part: the video file it wrote, and the result it returns
        String recorded = video(MediaUtils.getOutputMediaFile(MediaUtils.MEDIA_TYPE_VIDEO, app.getString(R.string.app_name)), 320);
        // The "data" extra carries the recorded file's path back to the tab.
        shadowOf(mCamera).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("data", recorded));
        Host.settle(1000);
        // The upload screen's thumbnail is the video's middle frame, 320 px wide for this file.
        View upload = mCamera.getSupportFragmentManager().findFragmentByTag("TAG_CAMERA_SELECT_VIDEO").getView();
        ImageView thumb = (ImageView) upload.findViewById(R.id.img_thumb);
        assertEquals(320, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.layout_video).getVisibility());

        // then changed for a video from the gallery
        mMedia.put("/external/video/media", "_id", 8L, "bucket_id", 12L, "bucket_display_name", "Movies",
                "datetaken", 1L, "_data", video(new File(app.getExternalCacheDir(), "VID_1.mp4"), 160));
        // video_id 8 matches the _id of the gallery video row above, and the 160 px video is
        // checked at 574 to replace the recorded one in the same ImageView.
        mMedia.put("/external/video/thumbnails", "video_id", 8L, "_data", file("8.jpg", jpeg(24, 18)).getAbsolutePath());
        click(R.id.btn_add_video);
        chooseItem(1); // gallery
        pickFirst(gallery(), R.id.grid_video, R.id.layout_video, R.id.btn_select);
        assertEquals(160, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        click(R.id.btn_done);
        Host.settle(300);
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.img_play).getVisibility());

        // the place: searched by name instead of the current one
        click(R.id.layout_location);
        AutoCompleteTextView search = (AutoCompleteTextView) mCamera.findViewById(R.id.ed_search_location);
        search.setText("Harbour");
        // Gives the name search time to fill the suggestion adapter.
        Host.settle(2000);
        assertEquals("20 Harbour Road, Singapore 098765", search.getAdapter().getItem(0));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0); // the user picks the suggestion
        Host.settle(1000);
        click(R.id.btn_done);
        assertEquals("20 Harbour Road, Singapore 098765", text(R.id.tv_location));

        String description = "Flooded road " + System.nanoTime();
        post(description, 1);
        assertEquals("Your issue has been posted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mCamera.findViewById(R.id.img_play).getVisibility());
        // The searched name resolved to 41.5, 21.5 through StreetGeocoder, so reading the feed
        // there shows the issue was posted at the picked place, not at mPlace.
        Location searched = new Location("");
        searched.setLatitude(41.5);
        searched.setLongitude(21.5);
        FeedObject feed = CityzenNetUtils.getListFeeds(app, 0, searched, 1, SettingManager.getUserId(app), 0)
                .getListFeedObjects().get(0);
        assertEquals(description, feed.getDescription());
        // A video post is stored with media type "movie", where photo posts use "image".
        assertEquals("movie", feed.getTypeMedia());
        assertNotNull(feed.getThumb());
    }

    @Test
    public void galleryClosesItsCursorsForAPhotoAndAVideoWithNoThumbnailYet() throws Exception {
        // the media store has made no thumbnail for either of them yet
        mMedia.put("/external/images/media", "_id", 9L, "bucket_id", 13L, "bucket_display_name", "Camera",
                "datetaken", 1L, "_data", file("IMG_2.jpg", jpeg(64, 48)).getAbsolutePath());
        // Empty rows make both thumbnail queries return no rows.
        mMedia.put("/external/images/thumbnails");
        mMedia.put("/external/video/media", "_id", 10L, "bucket_id", 14L, "bucket_display_name", "Movies",
                "datetaken", 1L, "_data", video(new File(app.getExternalCacheDir(), "VID_2.mp4"), 160));
        mMedia.put("/external/video/thumbnails");
        click(R.id.img_photo);
        chooseItem(0); // add photos
        click(R.id.btn_add_photo);
        chooseItem(1); // gallery
        pickFirst(gallery(), R.id.grid_image, R.id.img_upload, R.id.btn_done);
        assertEquals("1 photo(s)", text(R.id.tv_number));
        click(R.id.btn_done);
        click(R.id.img_photo);
        chooseItem(1); // add a video
        click(R.id.btn_add_video);
        chooseItem(1); // gallery
        pickFirst(gallery(), R.id.grid_video, R.id.layout_video, R.id.btn_select);
        // Includes the empty thumbnail cursors, which must be closed as well.
        for (Cursor cursor : mMedia.mCursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void warnsOfAMissingPlaceDescriptionCategoryOrMedia() throws Exception {
        // The checks fire in order: location, then description, then category, then media; each
        // click fixes one more field.
        TotalDataManager.getInstance().setCurrentLocation(null); // no fix yet
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_find_location), ShadowToast.getTextOfLatestToast());
        TotalDataManager.getInstance().setCurrentLocation(mPlace);
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_des_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) mCamera.findViewById(R.id.ed_description)).setText("Pothole");
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_category_error), ShadowToast.getTextOfLatestToast());
        ((Spinner) mCamera.findViewById(R.id.list_categories)).setSelection(1);
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_add_media), ShadowToast.getTextOfLatestToast());

        // posted before the first lookup: the label's placeholder is no address, and the lookup goes on
        TotalDataManager.getInstance().setCurrentLocation(null);
        // The new camera screen is built with no fix, so its label still holds its placeholder.
        // The fix is restored right after so the lookup can finish later.
        mCamera = (TabCameraActivity) Host.launchCurrentTab(mTabs);
        TotalDataManager.getInstance().setCurrentLocation(mPlace);
        ((EditText) mCamera.findViewById(R.id.ed_description)).setText("Pothole");
        ((Spinner) mCamera.findViewById(R.id.list_categories)).setSelection(1);
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_location_error), ShadowToast.getTextOfLatestToast());
        // The lookup goes on after the refused post and then fills in the street.
        Host.settle(1500);
        assertEquals("7 Test Street", text(R.id.tv_location));

        // no categories loaded yet: the spinner has none to choose
        TotalDataManager.getInstance().setListCategoryObjects(null);
        // Built with no categories loaded, so the spinner has nothing to select and a description
        // alone gives the category error.
        mCamera = (TabCameraActivity) Host.launchCurrentTab(mTabs);
        Host.settle(1500);
        ((EditText) mCamera.findViewById(R.id.ed_description)).setText("Pothole");
        click(R.id.btn_post_issues);
        assertEquals(app.getString(R.string.info_category_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlacePickedWhileALookupRunsStaysShown() throws Exception {
        // AsyncTask work is held in this executor until runAll, so the lookup can be queued before
        // the place is picked.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the next lookup starts
        Location picked = new Location("gps");
        picked.setLatitude(41.5);
        picked.setLongitude(21.5);
        // as the place screen's Done gives it
        ((FragmentCameraHome) mCamera.getSupportFragmentManager().findFragmentById(R.id.fragment_home_camera))
                .settingLocation("1 Picked Road", picked);
        // The queued lookup runs only after the pick; the label must keep the picked address
        // rather than the looked-up street.
        tasks.runAll();
        // Delivers the task's main-thread step.
        Host.settle(300);
        assertEquals("1 Picked Road", text(R.id.tv_location));
    }

    /**
     * Fills the form, selects the spinner position and posts, then waits 2 s for the upload and
     * its result.
     */
    private void post(String description, int category) {
        ((EditText) mCamera.findViewById(R.id.ed_description)).setText(description);
        ((Spinner) mCamera.findViewById(R.id.list_categories)).setSelection(category);
        click(R.id.btn_post_issues);
        Host.settle(2000);
    }

    /** The gallery screen once it has read the media store. */
    private View gallery() {
        // Lets the gallery's media store queries finish; both the photo and video galleries are
        // found under this tag.
        Host.settle(1000);
        return mCamera.getSupportFragmentManager().findFragmentByTag("TAG_CAMERA_GALLERY_PHOTO").getView();
    }

    /** Opens the gallery's first album, taps its first item and then the button that takes it. */
    private void pickFirst(View gallery, int grid, int item, int button) {
        // getChildAt(0) needs the list to have laid out its rows, which the earlier settle
        // allowed.
        ListView albums = (ListView) gallery.findViewById(R.id.list_album);
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Host.settle(300);
        // performClick returns true only when the view has a click listener, so each assert also
        // checks that the tapped view handles clicks.
        assertTrue(((GridView) gallery.findViewById(grid)).getChildAt(0).findViewById(item).performClick());
        Host.settle(300);
        assertTrue(gallery.findViewById(button).performClick());
        Host.settle(1500);
    }

    /**
     * Fails when the view has no click listener; otherwise it waits 200 ms for the click's
     * effects.
     */
    private void click(int id) {
        assertTrue(mCamera.findViewById(id).performClick());
        Host.settle(200);
    }

    /**
     * The index is a position in the latest AlertDialog's item list.
     */
    private void chooseItem(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        Host.settle(300);
    }

    private String text(int id) {
        return ((TextView) mCamera.findViewById(id)).getText().toString();
    }

    /**
     * Writes into the app's external cache directory; a later call with the same name overwrites
     * the file.
     */
    private File file(String name, byte[] data) throws Exception {
        File file = new File(app.getExternalCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** A 2 s video the device can read: its size, length and middle frame (width x 3/4 width). */
    private static String video(File file, int width) throws Exception {
        // 4096 zero bytes give the file a real size; only the registered metadata below describes
        // it as a video.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[4096]);
        out.close();
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        // The height is width * 3 / 4 in integer math: 320 gives 240 and 160 gives 120.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(width * 3 / 4));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1,000,000 µs, that is 1 s, the middle of the 2000 ms
        // duration.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888));
        // The MediaPlayer sees a 2000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return path;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank bitmap compressed at quality 90; only its width and height matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
