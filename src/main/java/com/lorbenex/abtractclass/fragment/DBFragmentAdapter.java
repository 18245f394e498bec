/*
 * Serves a list of fragments, supplied by the caller, to a ViewPager: getItem returns the entry at
 * the page position and getCount returns the list size, so page order is list order. The list is
 * kept by reference.
 */
package com.lorbenex.abtractclass.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments.
 */
public class DBFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> mListFragments;

    public DBFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        mListFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mListFragments.get(position);
    }

    @Override
    public int getCount() {
        return mListFragments.size();
    }
}
