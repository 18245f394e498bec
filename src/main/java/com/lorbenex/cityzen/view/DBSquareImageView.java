/*
 * Custom view that XML layouts can inflate through its two-argument constructor, sized square in
 * onMeasure.
 */
package com.lorbenex.cityzen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its measured width.
 */
public class DBSquareImageView extends ImageView {

	public DBSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The parent measures first, so the width still follows the width spec. The height spec is
		// then ignored: e.g. a width of 300 gives a height of 300, even in a slot only 100 high.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
