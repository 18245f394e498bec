/*
 * Lets a spinner show category names in a chosen typeface. Both the closed view and each drop-down
 * row come from ArrayAdapter's own inflation and are cast to TextView, so the resource passed in
 * must be a layout whose root is a TextView.
 */
package com.lorbenex.cityzen.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter of category names drawn in the given typeface.
 */
public class CategoryAdapter extends ArrayAdapter<String> {

	private Typeface	mTypeface;

	public CategoryAdapter(Context context, int resource, String[] items, Typeface typeface) {
		super(context, resource, items);
		mTypeface = typeface;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView mTextView = (TextView) super.getView(position, convertView, parent);
		mTextView.setTypeface(mTypeface);
		return mTextView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
		mTextView.setTypeface(mTypeface);
		return mTextView;
	}
}
