/*
 * Clips the drawn image to a circle of diameter desireSize, anchored at the view's top-left
 * corner. The size comes from the XML attribute, or from 80 dp in the code-only constructor. A
 * size of 0 leaves the image unclipped. The clip is applied in onDraw before the image is drawn.
 */
package com.lorbenex.cityzen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorbenex.cityzen.R;
import com.lorbenex.utils.ResolutionUtils;

/**
 * view custom avatar
 * 
 */
public class DBCircleImageView extends ImageView {

	public static final String TAG = DBCircleImageView.class.getSimpleName();
	public static final int PADDING = 5;

	private RectF mRectFrame;
	private Path mClipPath;
	private float desireSize = 0, radius = 0;

	public DBCircleImageView(Context context) {
		super(context);
		// PADDING * 16 is 80 dp, converted to pixels.
		desireSize = (int) ResolutionUtils.convertDpToPixel(context, PADDING * 16);
		setFrame();
	}

	public DBCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DBCircleImageView, 0, 0);
		try {
			// A missing attribute gives 0, so setFrame builds nothing and onDraw draws the image
			// unclipped.
			desireSize = typedArray.getDimension(R.styleable.DBCircleImageView_desireSize, 0);

			setFrame();
		} finally {
			typedArray.recycle();
		}
	}

	public DBCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DBCircleImageView, 0, 0);
		try {
			desireSize = typedArray.getDimension(R.styleable.DBCircleImageView_desireSize, 0);
			setFrame();
		} finally {
			typedArray.recycle();
		}
	}

	private void setFrame() {
		if (desireSize > 0) {
			// A rounded rectangle whose corner radius is half its side is a circle; for example, a
			// size of 80 gives a radius of 40.
			radius = desireSize / 2;
			mRectFrame = new RectF(0, 0, desireSize, desireSize);
			mClipPath = new Path();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mRectFrame != null && mClipPath != null && radius > 0) {
			// The bounds start at (0,0) and do not depend on the measured size, so a view larger
			// than desireSize shows only that top-left circle.
			mClipPath.addRoundRect(mRectFrame, radius, radius, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}

		super.onDraw(canvas);

	}
}
