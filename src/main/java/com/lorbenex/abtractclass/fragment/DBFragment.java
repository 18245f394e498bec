package com.lorbenex.abtractclass.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens. onCreateView reads the arguments (onExtractData), inflates the
 * layout into mRootView (onInflateLayout) and binds the views (findView), in that order.
 * mNameFragment / mIdFragment name the screen to return to ("name_fragment" / "id_fragment").
 */
public abstract class DBFragment extends Fragment {

    protected View mRootView;
    protected String mNameFragment;
    protected int mIdFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before inflating, so onInflateLayout and findView can already use the
        // fields they set.
        onExtractData();
        mRootView = onInflateLayout(inflater, container, savedInstanceState);
        findView();
        return mRootView;
    }

    public void onExtractData() {
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mNameFragment = mBundle.getString("name_fragment");
            // A missing "id_fragment" reads as 0, which makes getLocalParentFragment look up by
            // name instead.
            mIdFragment = mBundle.getInt("id_fragment");
        }
    }

    public abstract View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void findView();
}
