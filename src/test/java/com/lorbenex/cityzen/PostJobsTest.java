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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J14 and J15: posting an issue from the camera tab, with photos or a video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostJobsTest.StreetGeocoder.class)
public class PostJobsTest {

    /** The device's geocoder service (the host's part): every point is on one street. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "7 Test Street");
            address.setLatitude(lat);
            address.setLongitude(lon);
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return getFromLocation(41.5, 21.5, max);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Location mPlace;
    private TabMainActivity mTabs;
    private TabCameraActivity mCamera;

    @Before
    public void signInAndOpenCameraTab() throws Exception {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Host.makeAccount(app, "poster" + System.nanoTime() + "@mail.example", "password1", "Poster");
        TotalDataManager.getInstance().setListCategoryObjects(CityzenNetUtils.getAllCategories(app));
        mTabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        // a spot far from the seeded issues, as the tracking service would report it
        mPlace = new Location("gps");
        mPlace.setLatitude(40 + (System.nanoTime() % 1000) / 10000.0);
        mPlace.setLongitude(20.5);
        TotalDataManager.getInstance().setCurrentLocation(mPlace);
        mTabs.showTab(2);
        mCamera = (TabCameraActivity) Host.launchCurrentTab(mTabs);
        // on a device the tab's activity is a child of the tabs
        shadowOf(mCamera).setParent(mTabs);
        Host.settle(1500);
        assertEquals("7 Test Street", text(R.id.tv_location));
    }

    @Test
    public void postsAnIssueWithThreePhotosFromTheCamera() throws Exception {
        click(R.id.img_photo);
        chooseItem(0); // add photos
        click(R.id.btn_add_photo);
        chooseItem(0); // camera
        Intent capture = shadowOf(mCamera).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        CaptureActivity captureActivity = (CaptureActivity) Host.launch(capture);
        Camera camera = ReflectionHelpers.getField(captureActivity, "mCamera");
        for (int i = 1; i <= 3; i++) {
            captureActivity.onPictureTaken(jpeg(), camera); // the camera's part: a photo is taken
            assertEquals(i + " photo(s)", ((TextView) captureActivity.findViewById(R.id.tv_number_photo)).getText().toString());
            Host.settle(300);
        }
        assertEquals(app.getString(R.string.title_max_select_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(captureActivity.isFinishing());
        // the tab comes back to the front when the camera screen is gone
        Instrumentation instrumentation = ReflectionHelpers.getField(mCamera, "mInstrumentation");
        instrumentation.callActivityOnPause(mCamera);
        instrumentation.callActivityOnResume(mCamera);
        Host.settle(200);
        assertEquals("3 photo(s)", text(R.id.tv_number));
        ShadowToast.reset();
        click(R.id.btn_add_photo);
        assertEquals(app.getString(R.string.title_max_select_photo), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_done);
        Host.settle(300);
        assertEquals("+2", text(R.id.tv_number_image));

        String description = "Broken lamp " + System.nanoTime();
        post(description, 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertEquals("Your issue has been posted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mTabs.getTabHost().getCurrentTab());
        assertEquals("", text(R.id.ed_description));
        assertEquals(View.GONE, mCamera.findViewById(R.id.tv_number_image).getVisibility());

        FeedObject feed = CityzenNetUtils.getListFeeds(app, 0, mPlace, 1, SettingManager.getUserId(app), 0)
                .getListFeedObjects().get(0);
        assertEquals(description, feed.getDescription());
        assertEquals("image", feed.getTypeMedia());
        assertEquals(3, feed.getListMedias().size());
        assertEquals("7 Test Street", StringUtils.urlDecodeString(feed.getAddress())); // decoded for display
        assertEquals(TotalDataManager.getInstance().getListCategoryObjects().get(1).getId(), feed.getCatId());
    }

    @Test
    public void postsAnIssueWithARecordedVideo() throws Exception {
        click(R.id.img_photo);
        chooseItem(1); // add a video
        click(R.id.btn_add_video);
        chooseItem(0); // record
        Intent record = shadowOf(mCamera).peekNextStartedActivityForResult().intent;
        assertEquals(RecorderActivity.class.getName(), record.getComponent().getClassName());
        // the recorder's part: a 2 s video file, its frames, and the result it returns
        File video = MediaUtils.getOutputMediaFile(MediaUtils.MEDIA_TYPE_VIDEO, app.getString(R.string.app_name));
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[4096]);
        out.close();
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(mCamera).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("data", video.getAbsolutePath()));
        Host.settle(1000);
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.layout_video).getVisibility());
        click(R.id.btn_done);
        Host.settle(300);
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.img_play).getVisibility());

        // the place: searched by name instead of the current one
        click(R.id.layout_location);
        AutoCompleteTextView search = (AutoCompleteTextView) mCamera.findViewById(R.id.ed_search_location);
        search.setText("Harbour");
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
        Location searched = new Location("");
        searched.setLatitude(41.5);
        searched.setLongitude(21.5);
        FeedObject feed = CityzenNetUtils.getListFeeds(app, 0, searched, 1, SettingManager.getUserId(app), 0)
                .getListFeedObjects().get(0);
        assertEquals(description, feed.getDescription());
        assertEquals("movie", feed.getTypeMedia());
        assertNotNull(feed.getThumb());
    }

    @Test
    public void warnsOfAMissingPlaceDescriptionCategoryOrMedia() throws Exception {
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
    }

    private void post(String description, int category) {
        ((EditText) mCamera.findViewById(R.id.ed_description)).setText(description);
        ((Spinner) mCamera.findViewById(R.id.list_categories)).setSelection(category);
        click(R.id.btn_post_issues);
        Host.settle(2000);
    }

    private void click(int id) {
        assertTrue(mCamera.findViewById(id).performClick());
        Host.settle(200);
    }

    private void chooseItem(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        Host.settle(300);
    }

    private String text(int id) {
        return ((TextView) mCamera.findViewById(id)).getText().toString();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }
}
