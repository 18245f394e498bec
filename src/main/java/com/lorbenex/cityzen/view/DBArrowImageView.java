/*
 * Clips the image to a rectangle whose bottom edge carries a small downward arrow at its centre,
 * with the arrow's height and half-width both equal to paddingSize. The clip path is built once
 * the view has a measured size. With a width of 100, a height of 60 and paddingSize 10, the body
 * ends at y 50, the arrow base runs from x 40 to 60, and the tip sits at (50, 60).
 */
package com.lorbenex.cityzen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorbenex.cityzen.R;
import com.lorbenex.utils.ResolutionUtils;

/**
 * view hình D shape
 * 
 */
public class DBArrowImageView extends ImageView {
	private int mWidth, mHeight;
	private Path mClipPath;
	public static final String TAG = DBArrowImageView.class.getSimpleName();

	public static final int PADDING = 5;
	private float paddingSize = 0;
	private boolean isSetting = false;

	public DBArrowImageView(Context context) {
		super(context);

		// Here setFrame runs before any measure, so the size is 0 and no path is built; onMeasure
		// builds it later because paddingSize is positive.
		paddingSize = (int) ResolutionUtils.convertDpToPixel(context, PADDING * 2);

		setFrame();
	}

	public DBArrowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DBArrowImageView, 0, 0);
		try {
			// A missing paddingSize attribute gives 0, and with 0 onMeasure never builds a path
			// and onDraw never clips.
			paddingSize = typedArray.getDimension(R.styleable.DBArrowImageView_paddingSize, 0);
		} finally {
			typedArray.recycle();
		}
	}

	public DBArrowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DBArrowImageView, 0, 0);
		try {
			paddingSize = typedArray.getDimension(R.styleable.DBArrowImageView_paddingSize, 0);
		} finally {
			typedArray.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		setMeasuredDimension(mWidth, mHeight);

		// The path is rebuilt on every measure pass, so it follows size changes.
		if (paddingSize > 0) {
			setFrame();
		}
	}

	/**
	 * tạo Path cho clipping
	 * */
	private void setFrame() {
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();

		if (mWidth > 0 && mHeight > 0) {
			/**
			 * create
			 * */
			mClipPath = new Path();

			// A new Path starts at the origin, so this first segment has zero length and the
			// outline begins at the top-left corner.
			mClipPath.lineTo(0, 0);
			mClipPath.lineTo(mWidth, 0);
			mClipPath.lineTo(mWidth, mHeight - paddingSize);
			// This works out to mWidth/2 + paddingSize, the right end of the arrow base; the left
			// end at (mWidth - 2*paddingSize)/2 is mWidth/2 - paddingSize.
			mClipPath.lineTo(paddingSize * 2 + (mWidth - paddingSize * 2) / 2, mHeight - paddingSize);
			mClipPath.lineTo(mWidth / 2, mHeight);
			mClipPath.lineTo((mWidth - paddingSize * 2) / 2, mHeight - paddingSize);
			mClipPath.lineTo(0, mHeight - paddingSize);

			isSetting = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mClipPath != null && paddingSize > 0) {
			canvas.clipPath(mClipPath);
		}

		super.onDraw(canvas);
	}
}
