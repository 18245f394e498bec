package com.lorbenex.cityzen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.lorbenex.net.task.IDBCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * Base of the app's activities: typefaces, image options, toasts, dialogs and the stack of
 * fragments a tab adds on top of its root screen. On a device the tab activities are children
 * of TabMainActivity, so dialogs are attached to the parent when there is one.
 */
public class DBFragmentActivity extends FragmentActivity {

    public Typeface mTypeFaceBold;
    public Typeface mTypeFaceRegular;
    public Typeface mTypeFaceLight;

    public DisplayImageOptions mImgFeedOptions;
    public DisplayImageOptions mAvatarOptions;

    private ProgressDialog mProgressDialog;
    private ArrayList<Fragment> mListFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTypeFaceBold = Typeface.create("sans-serif", Typeface.BOLD);
        mTypeFaceRegular = Typeface.DEFAULT;
        mTypeFaceLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        // Loading, empty and failed images all show the same placeholder; images are cached in
        // memory and on disk and turned by their EXIF data.
        mImgFeedOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_default)
                .showImageForEmptyUri(R.drawable.image_default).showImageOnFail(R.drawable.image_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        mAvatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_default)
                .showImageForEmptyUri(R.drawable.user_default).showImageOnFail(R.drawable.user_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    }

    private Activity getDialogContext() {
        return getParent() != null ? getParent() : this;
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * Shows the progress dialog, or updates its message if it is already open.
     */
    public void showProgressDialog(String msg) {
        // One dialog at a time: a second call only changes the message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getDialogContext());
        }
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dimissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Dropped after dismissing, so the next call builds a new dialog.
            mProgressDialog = null;
        }
    }

    /**
     * @param dialogId always IDBConstantURL.DIALOG_LOSE_CONNECTION, the only dialog shown.
     */
    public void showDialogFragment(int dialogId) {
        showWarningDialog(R.string.title_warning, R.string.info_lose_internet);
    }

    protected void showWarningDialog(int titleRes, int msgRes) {
        new AlertDialog.Builder(getDialogContext()).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(R.string.title_ok, null).show();
    }

    public void onDestroyData() {
        dimissProgressDialog();
    }

    protected void createArrayFragment() {
        // Must run before addFragment; until then backStack treats the stack as empty.
        mListFragments = new ArrayList<Fragment>();
    }

    /**
     * Registers a fragment added on top of the screen, so backStack can undo the step.
     */
    protected void addFragment(Fragment f) {
        // backStack undoes the most recently added fragment first.
        mListFragments.add(f);
    }

    /**
     * The screen a fragment with these arguments was opened from: "id_fragment" if above 0, else
     * the tag "name_fragment".
     */
    public Fragment getLocalParentFragment(Bundle mArguments) {
        // getInt returns 0 for a missing key, so such arguments fall back to the tag.
        int idFragment = mArguments.getInt("id_fragment");
        return idFragment > 0 ? getSupportFragmentManager().findFragmentById(idFragment)
                : getSupportFragmentManager().findFragmentByTag(mArguments.getString("name_fragment"));
    }

    /**
     * Removes the last registered fragment and shows the screen it was opened from. Every caller
     * passes a null callback.
     *
     * @return false when no registered fragment is left.
     */
    public boolean backStack(IDBCallback mCallback) {
        if (mListFragments == null || mListFragments.isEmpty()) {
            return false;
        }
        Fragment mFragment = mListFragments.remove(mListFragments.size() - 1);
        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        mTransaction.remove(mFragment);
        // Each stacked fragment needs arguments; a null Bundle throws in getLocalParentFragment.
        Fragment mTarget = getLocalParentFragment(mFragment.getArguments());
        // If the parent screen is not found, the fragment is only removed.
        if (mTarget != null) {
            mTransaction.show(mTarget);
        }
        // commit() schedules the change; it is applied on a later pass of the main thread.
        mTransaction.commit();
        return true;
    }

    /**
     * Back that no screen handled closes the app: the shared data is torn down (onDestroyData)
     * and the activity finishes, which on a device also closes the tab host.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Activities that override onKeyDown, such as ActivateCodeActivity, skip this.
            onDestroyData();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public int getScreenWidth() {
        // Width in pixels, not dp.
        return getResources().getDisplayMetrics().widthPixels;
    }
}
