/*
 * Hosts the camera tab and opens its sub-screens for fragments that call the ICameraListener
 * methods. Each handler builds a new fragment with "name_fragment" and "id_fragment" arguments
 * plus its own extras, and registers it with addFragment. It then adds the fragment to
 * layout_camera_container under a tag and hides the screen it covers instead of removing it, so
 * that screen keeps its state. Back goes to backStack first. onDestroyData stops image loading,
 * clears shared data and marks the app offline.
 */
package com.lorbenex.cityzen;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.lorbenex.abtractclass.fragment.IDBFragmentConstants;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.ICameraListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentCameraUploadPhoto;
import com.lorbenex.cityzen.fragment.FragmentCameraUploadVideo;
import com.lorbenex.cityzen.fragment.FragmentPhotoGallery;
import com.lorbenex.cityzen.fragment.FragmentShiftTagLocation;
import com.lorbenex.cityzen.fragment.FragmentVideoGallery;
import com.lorbenex.cityzen.fragment.FragmentViewPhoto;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBListExcuteAction;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TabCameraActivity extends DBFragmentActivity implements
		ICityzenConstants, ICameraListener, IDBFragmentConstants {
	public static final String TAG = TabCameraActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the fragment list exists before the layout's
		// fragment_home_camera is inflated.
		createArrayFragment();
		setContentView(R.layout.tab_camera);
	}

	@Override
	public void onDestroyData() {
		super.onDestroyData();
		// Stops the image loader before shared data is cleared, then marks the app offline, as the
		// launch screen's Back exit does.
		ImageLoader.getInstance().stop();
		TotalDataManager.getInstance().onDestroy();
		DBListExcuteAction.getInstance().onDestroy();
		SettingManager.setOnline(TabCameraActivity.this, false);

	}

	@Override
	public void onAddPhoto(int idFragment, String nameFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentCameraUploadPhoto mFragment = new FragmentCameraUploadPhoto();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mFragment.setArguments(mBundle);

		// Registered with the activity's list before the transaction is committed.
		addFragment(mFragment);
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_SELECT_PHOTO");
		// The home camera fragment is found by its layout id and hidden, not removed, so it keeps
		// its state under the new screen.
		transaction
				.hide(getSupportFragmentManager().findFragmentById(
						R.id.fragment_home_camera));
		transaction.commit();
	}

	@Override
	public void onAddVideo(int idFragment, String nameFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentCameraUploadVideo mFragment = new FragmentCameraUploadVideo();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mFragment.setArguments(mBundle);

		addFragment(mFragment);
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_SELECT_VIDEO");
		transaction
				.hide(getSupportFragmentManager().findFragmentById(
						R.id.fragment_home_camera));
		transaction.commit();
	}

	@Override
	public void onViewImage(String pathImage, int idFragment,
			String nameFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentViewPhoto mFragment = new FragmentViewPhoto();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mBundle.putString("path_image", pathImage);
		mFragment.setArguments(mBundle);

		addFragment(mFragment);
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_VIEW_PHOTO");
		// The photo viewer covers the screen tagged TAG_CAMERA_SELECT_PHOTO, which onAddPhoto
		// adds, so it is opened from the photo upload screen.
		transaction.hide(getSupportFragmentManager().findFragmentByTag(
				"TAG_CAMERA_SELECT_PHOTO"));
		transaction.commit();
	}

	@Override
	public void onSelectImageFromGallery(int maxImage, int idFragment,
			String nameFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentPhotoGallery mFragment = new FragmentPhotoGallery();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		// The gallery receives the largest number of images it may return under "max".
		mBundle.putInt("max", maxImage);
		mFragment.setArguments(mBundle);

		addFragment(mFragment);
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_GALLERY_PHOTO");
		transaction.hide(getSupportFragmentManager().findFragmentByTag(
				"TAG_CAMERA_SELECT_PHOTO"));
		transaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When backStack(null) returns true it has handled Back; otherwise the default
			// handling runs.
			if (backStack(null)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSelectVideoFromGallery(int idFragment, String nameFragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentVideoGallery mFragment = new FragmentVideoGallery();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mFragment.setArguments(mBundle);

		addFragment(mFragment);
		// The video gallery is added under the same tag as the photo gallery, and it hides the
		// screen tagged TAG_CAMERA_SELECT_VIDEO that onAddVideo adds.
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_GALLERY_PHOTO");
		transaction.hide(getSupportFragmentManager().findFragmentByTag(
				"TAG_CAMERA_SELECT_VIDEO"));
		transaction.commit();
	}

	@Override
	public void onSearchLocation(int idFragment, String nameFragment,
			String address, double lat, double lon) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		FragmentShiftTagLocation mFragment = new FragmentShiftTagLocation();

		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mBundle.putString("address", address);
		// The current coordinates go in as doubles beside the address text, so the location screen
		// starts from them.
		mBundle.putDouble("lat", lat);
		mBundle.putDouble("lon", lon);
		mFragment.setArguments(mBundle);

		addFragment(mFragment);
		transaction.add(R.id.layout_camera_container, mFragment,
				"TAG_CAMERA_SEARCH_LOCATION");
		transaction
				.hide(getSupportFragmentManager().findFragmentById(
						R.id.fragment_home_camera));
		transaction.commit();

	}

}
