/*
 * Draws a camera focus indicator made of a large circle that is swept open around a small ring of
 * four fixed ticks. startShow enables drawing and sets a 1.3 scale, and onDraw then grows both
 * sweeps a step per frame by calling invalidate from inside itself. When both sweeps reach half a
 * circle, zoomInAnim shrinks the view, turns it green and notifies the listener. onResetAnim
 * restores the state so that startShow works again. setPositionToShow moves both rectangles to a
 * new centre.
 */
package com.lorbenex.cityzen.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;

import com.lorbenex.utils.ResolutionUtils;

/**
 * auto focus view cho màn hình chụp
 * 
 */
public class DBAutoFocusView extends View {
	/**
	 * The large rectangle bounds the swept circle; the tiny one is a quarter its size with the
	 * same centre, and it holds the tick ring.
	 */
	private RectF mFrameRect, mFrameRectTiny;
	private Paint mPaintColor;
	private int mFrameSizeW, mFrameSizeH;
	private float posX, posY;

	private int mScreenWidth, mScreenHeight;

	public final static String TAG = DBAutoFocusView.class.getSimpleName();
	public final static int DEFAULT_STROKE = 2;
	public final static float SWEEP_INC = 8;
	public static final int PADDING = 50;

	private float fromAngle1 = -90f;
	private float deltaAngle1 = 0f;

	private float fromAngle2 = -270f;
	private float deltaAngle2 = 0f;

	// sweep1 đi từ 0->-180
	private float mSweep1 = 0;
	// sweep2 đi từ 0->-180
	private float mSweep2 = 0;

	private boolean isAllowDraw = false;
	private boolean isAllowAnim = false;
	private Context mContext;

	private boolean isAllowStartShow = true;

	public OnAutoFocusListener mOnAutoFocusListener;

	public interface OnAutoFocusListener {
		public void onPreAnimFocus();

		public void onCompleteAnimFocus();
	}

	public DBAutoFocusView(Context context) {
		super(context);
		mContext = context;
		init();

	}

	public DBAutoFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		init();
	}

	public DBAutoFocusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mContext = context;

		init();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The minimum size is the frame itself; PADDING pixels are then added to each dimension so
		// the stroke at the edges is not cut off.
		int minW = (int) mFrameRect.width();
		int w = resolveSizeAndState(minW, widthMeasureSpec, 0);

		int minH = (int) mFrameRect.height();
		int h = resolveSizeAndState(minH, heightMeasureSpec, 0);

		setMeasuredDimension(w + PADDING, h + PADDING);
	}

	/**
	 * khởi tạo kích thước frame hiển thị
	 * */
	private void init() {
		mPaintColor = new Paint();
		mPaintColor.setStyle(Paint.Style.STROKE);
		// khởi tạo giá trị mặc định
		mPaintColor.setColor(Color.YELLOW);
		mPaintColor.setAntiAlias(true);

		/**
		 * lấy lại thông số kích thước màn hình
		 * */
		int[] mRes = ResolutionUtils.getDeviceResolution((Activity) mContext);
		mScreenWidth = mRes[0];
		mScreenHeight = mRes[1];

		float mStrokeWidth = ResolutionUtils.convertDpToPixel(mContext, DEFAULT_STROKE);
		mPaintColor.setStrokeWidth(mStrokeWidth);

		/**
		 * rect thuc thẻ
		 * */
		mFrameSizeH = (int) (0.25f * mScreenHeight);

		mFrameSizeW = mFrameSizeH;

		mFrameRect = new RectF(posX, posY, posX + mFrameSizeW, posY + mFrameSizeH);

		mFrameRectTiny = new RectF(posX + mFrameSizeW * 3f / 8f, posY + mFrameSizeH * 3f / 8f, posX + mFrameSizeW * 3f / 8f
				+ mFrameSizeW / 4, posX + mFrameSizeH * 3f / 8f + mFrameSizeH / 4);

		// This centres the frame in the padded view: with a side of 480, the centre is (480+50)/2
		// = 265, so the frame starts at 25 and leaves a 25-pixel margin on each side.
		setPositionToShow((mFrameSizeW + PADDING) / 2, (mFrameSizeH + PADDING) / 2);
	}

	/**
	 * đổi màu stroke cho Canvas
	 * 
	 * @param color
	 */
	public void setColor(int color, boolean isNeedValidate) {

		mPaintColor.setColor(color);

		if (isNeedValidate) {
			invalidate();
		}
	}

	/**
	 * @param mStrokeWidth
	 */
	public void setStrokeWidth(int mStrokeWidth) {
		// This value is in pixels as given, while init converts its default from dp.
		mPaintColor.setStrokeWidth(mStrokeWidth);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isAllowDraw) {
			// Four 30-degree ticks spaced 90 degrees apart, starting at 30 degrees, sit on the
			// tiny circle.
			canvas.drawArc(mFrameRectTiny, 30, 30, false, mPaintColor);
			canvas.drawArc(mFrameRectTiny, 120, 30, false, mPaintColor);
			canvas.drawArc(mFrameRectTiny, 210, 30, false, mPaintColor);
			canvas.drawArc(mFrameRectTiny, 300, 30, false, mPaintColor);

			// The two arcs start at the top (-90) and the bottom (-270). With negative sweeps they
			// run counter-clockwise, down the left side and up the right side, and they close the
			// circle at -180 each.
			canvas.drawArc(mFrameRect, fromAngle1, mSweep1, false, mPaintColor);
			canvas.drawArc(mFrameRect, fromAngle2, mSweep2, false, mPaintColor);

			if (isAllowAnim) {
				// sweep1 đi từ 0->-180
				deltaAngle1 -= SWEEP_INC;
				mSweep1 = deltaAngle1;
				int count = 0;
				if (mSweep1 <= -180) {
					mSweep1 = -180;
					count++;
				}

				// sweep2 đi từ 0->-180
				deltaAngle2 -= SWEEP_INC;
				mSweep2 = deltaAngle2;
				if (mSweep2 <= -180) {
					mSweep2 = -180;
					count++;
				}

				if (count >= 2) {
					// reset lại giá trị
					isAllowAnim = false;
					invalidate();
					// isAllowAnim is cleared first, so the redraw shows the full circle without
					// stepping any further.
					zoomInAnim();
				} else {
					// update hiển thị
					invalidate();
				}
			}
		}

	}

	public void startShow() {
		// This guard makes repeat calls do nothing until onResetAnim sets the flag back to true.
		if (isAllowStartShow) {
			// enlarge at the start of the anim
			setScaleX(1.3f);
			setScaleY(1.3f);

			isAllowStartShow = false;

			isAllowDraw = true;
			isAllowAnim = true;

			invalidate();
		}
	}

	/**
	 * reset anim
	 * */
	public void onResetAnim() {
		// This undoes both the 1.3 start scale and the 0.8 end scale, and it puts the yellow
		// colour back without a separate redraw.
		setScaleX(1f);
		setScaleY(1f);
		setColor(Color.YELLOW, false);

		isAllowDraw = false;
		isAllowAnim = false;
		isAllowStartShow = true;

		deltaAngle1 = 0;
		deltaAngle2 = 0;

		mSweep1 = 0;
		mSweep2 = 0;

		invalidate();
	}

	/**
	 * zoom in sau khi vẽ xong
	 * */
	private void zoomInAnim() {
		ViewPropertyAnimator mViewAnimator = animate();
		// The scale drops from 1.3 to 0.8 over 400 ms, and the overshoot interpolator carries it
		// past the target before it settles.
		mViewAnimator.scaleX(0.8f).scaleY(0.8f);

		mViewAnimator.setDuration(400).setInterpolator(new OvershootInterpolator());
		mViewAnimator.setListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setColor(Color.GREEN, true);

				if (mOnAutoFocusListener != null) {
					mOnAutoFocusListener.onCompleteAnimFocus();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled animation still ends green and still notifies the listener, the same
				// as a normal finish.
				setColor(Color.GREEN, true);

				if (mOnAutoFocusListener != null) {
					mOnAutoFocusListener.onCompleteAnimFocus();
				}
			}
		});

		mViewAnimator.start();
	}

	public boolean isAllowStartShow() {
		return isAllowStartShow;
	}

	public void setPositionToShow(float posX, float posY) {
		this.posX = posX;
		this.posY = posY;

		/**
		 * set Rect
		 * */
		mFrameRect.left = posX - mFrameSizeW / 2;
		mFrameRect.top = posY - mFrameSizeH / 2;
		mFrameRect.right = mFrameRect.left + mFrameSizeW;
		mFrameRect.bottom = mFrameRect.top + mFrameSizeH;

		/**
		 * set Rect Tiny
		 * */
		mFrameRectTiny.left = mFrameRect.left + mFrameSizeW * 3f / 8f;
		mFrameRectTiny.top = mFrameRect.top + mFrameSizeH * 3f / 8f;

		mFrameRectTiny.right = mFrameRectTiny.left + mFrameSizeW / 4;
		mFrameRectTiny.bottom = mFrameRectTiny.top + mFrameSizeH / 4;

		invalidate();
	}

	public void setOnAutoFocusListener(OnAutoFocusListener mOnAutoFocusListener) {
		this.mOnAutoFocusListener = mOnAutoFocusListener;
	}

}
