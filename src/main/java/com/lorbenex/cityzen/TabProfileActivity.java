/*
 * Hosts the profile tab: as the IProfileListener it stacks settings screens into
 * layout_profile_container, each through addFragment and a transaction that hides the screen
 * beneath. Most screens hide fragment_home_profile by id; the gallery hides the change-avatar
 * screen and the location picker hides the settings screen, both found by tag, so those screens
 * must be opened first. A receiver for the SMARTCOM_GCM action is registered in onCreate and
 * unregistered in onDestroy. A successful broadcast of type 1 logs the user out and moves to
 * LoginActivity.
 */
package com.lorbenex.cityzen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lorbenex.abtractclass.fragment.IDBFragmentConstants;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IProfileListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentPhotoGallery;
import com.lorbenex.cityzen.fragment.FragmentProfileChangeAvatar;
import com.lorbenex.cityzen.fragment.FragmentProfileChangeEmail;
import com.lorbenex.cityzen.fragment.FragmentProfileChangePass;
import com.lorbenex.cityzen.fragment.FragmentProfileSettings;
import com.lorbenex.cityzen.fragment.FragmentProfileSubmission;
import com.lorbenex.cityzen.fragment.FragmentShiftTagLocation;
import com.lorbenex.cityzen.fragment.FragmentShowUrl;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TabProfileActivity extends DBFragmentActivity implements ICityzenConstants, View.OnClickListener, IProfileListener, IDBFragmentConstants {
    public static final String TAG = TabProfileActivity.class.getSimpleName();

    /**
     * Stays null until registerBroadCast creates it, which is why unRegisterBroadCast checks for
     * null.
     */
    private CityzenBroadCast mCityzenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createArrayFragment();
        setContentView(R.layout.tab_profile);
        // Registration comes after the layout, so a broadcast can dismiss the progress dialog and
        // show toasts from then on.
        registerBroadCast();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unRegisterBroadCast();
    }

    @Override
    public void onDestroyData() {
        super.onDestroyData();
        ImageLoader.getInstance().stop();
        TotalDataManager.getInstance().onDestroy();
        DBListExcuteAction.getInstance().onDestroy();
        SettingManager.setOnline(this, false);
    }

    /**
     * Any failure here is printed and swallowed, so the activity still starts without push
     * handling.
     */
    private void registerBroadCast() {
        try {
            DBLog.d(TAG, "=====================>registerBroadCast");
            mCityzenReceiver = new CityzenBroadCast();
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.lorbenex.cityzen.SMARTCOM_GCM");
            // Passing C2D_MESSAGE as the broadcast permission means only senders holding that
            // permission can reach this receiver.
            registerReceiver(mCityzenReceiver, mIntentFilter, Manifest.permission.C2D_MESSAGE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegisterBroadCast() {
        DBLog.d(TAG, "=====================>unRegisterBroadCast");
        try {
            if (mCityzenReceiver != null) {
                unregisterReceiver(mCityzenReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backStack(null))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner, non-static class, so it can dismiss the activity's dialog, start LoginActivity and
     * finish the activity.
     */
    public class CityzenBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    if (!StringUtils.isEmptyString(action) && action.equals("com.lorbenex.cityzen.SMARTCOM_GCM")) {
                        try {
                            // The dialog is dismissed on every matching broadcast, success or not.
                            // Its own try block keeps a dismissal failure from skipping the result
                            // handling below.
                            dimissProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A missing result extra defaults to false and takes the error branch.
                        boolean isResult = intent.getBooleanExtra("result", false);
                        if (isResult) {
                            // A missing type defaults to -1; only type 1 triggers any action.
                            int pushType = intent.getIntExtra("type", -1);
                            //Case logout
                            if (pushType == 1) {
                                // Settings are cleared and the singletons destroyed before
                                // LoginActivity starts. Finishing afterwards keeps back from
                                // returning to the profile tab.
                                SettingManager.logOut(TabProfileActivity.this);
                                DBListExcuteAction.getInstance().onDestroy();
                                TotalDataManager.getInstance().onDestroy();
                                Intent mIntent = new Intent(TabProfileActivity.this, LoginActivity.class);
                                startActivity(mIntent);
                                finish();
                            }
                        } else {
                            // The toast shows the generic server-error text, and only when the
                            // error extra is non-empty. A missing error shows nothing.
                            String error_mess = intent.getStringExtra("error");
                            if (!StringUtils.isEmptyString(error_mess))
                                Toast.makeText(context, R.string.info_server_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches anything thrown while handling the intent so the receiver never crashes
                // the app.
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onChangePass(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentProfileChangePass mFragment = new FragmentProfileChangePass();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_CHANGE_PASS");
        // Expects the home profile fragment to exist under fragment_home_profile, as the other
        // home-level screens do.
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

    @Override
    public void onChangeAvatar(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentProfileChangeAvatar mFragment = new FragmentProfileChangeAvatar();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_CHANGE_AVATAR");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

    @Override
    public void onGoToGallery(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentPhotoGallery mFragment = new FragmentPhotoGallery();
        Bundle mBundle = new Bundle();
        // Limits the gallery to one picture, chosen as a single choice, as suited to an avatar.
        mBundle.putInt("max", 1);
        mBundle.putBoolean("KEY_SINGLE_CHOICE", true);
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_GALLERY");
        // Hides the change-avatar screen by tag, so onChangeAvatar must have opened it first.
        transaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_CHANGE_AVATAR"));
        transaction.commit();
    }

    @Override
    public void onChangeEmail(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentProfileChangeEmail mFragment = new FragmentProfileChangeEmail();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_CHANGE_EMAIL");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

    @Override
    public void onChangePostalCode(int idFragment, String nameFragment, String address, double lat, double lon) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentShiftTagLocation mFragment = new FragmentShiftTagLocation();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        // Address and coordinates are handed to the location screen as its starting point.
        mBundle.putString("address", address);
        mBundle.putDouble("lat", lat);
        mBundle.putDouble("lon", lon);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_SEARCH_LOCATION");
        // Hides the settings screen by its tag, so onGoToSetting must have added it first.
        transaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_PROFILE_SETTING"));
        transaction.commit();
    }

    @Override
    public void onGoToSetting(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentProfileSettings mFragment = new FragmentProfileSettings();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        // The tag TAG_PROFILE_SETTING is what onChangePostalCode looks up to hide this screen.
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_SETTING");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

    @Override
    public void onGoToAboutUs(String nameFragment, int idFragment, String url) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentShowUrl mFragment = new FragmentShowUrl();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mBundle.putString("url", url);
        // The header title comes from the about-us string resource, and the url argument is the
        // page to show.
        mBundle.putString("KEY_HEADER", getString(R.string.title_about_us));
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_ABOUT_US");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

    @Override
    public void onGoToManagedData(String nameFragment, int idFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Opens the submissions screen over the home profile fragment.
        FragmentProfileSubmission mFragment = new FragmentProfileSubmission();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_profile_container, mFragment, "TAG_PROFILE_ABOUT_US");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_profile));
        transaction.commit();
    }

}
