/*
 * Watches touches passing through this layout and calls a registered callback each time a
 * gesture's final finger lifts. Every event is then passed on through the normal dispatch, so
 * children still receive the touches. The time of the last ACTION_DOWN is recorded in lastTouched.
 */
package com.lorbenex.cityzen.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * <p>
 * Layout custom for importance update map set listen ACTION_UP
 * 
 */
public class TouchableWrapperLayout extends RelativeLayout {
	public static final String TAG = TouchableWrapperLayout.class.getSimpleName();

	public interface UpdateMapAfterUserInterection {
		public void onUpdateMapAfterUserInterection();
	}

	private UpdateMapAfterUserInterection updateMapAfterUserInterection;

	private long lastTouched;
	private static final long SCROLL_TIME = 200L;

	public TouchableWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public TouchableWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchableWrapperLayout(Context context) {
		super(context);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getAction keeps the pointer-index bits, so only the plain single-value actions match
		// here. ACTION_UP fires only when the last pointer lifts, not for ACTION_POINTER_UP.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			if (updateMapAfterUserInterection != null) {
				updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
			}
			break;

		}
		// This runs for every event, so the listener observes touches without consuming any of
		// them.
		return super.dispatchTouchEvent(ev);
	}

	public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInterection updateMapAfterUserInterection) {
		this.updateMapAfterUserInterection = updateMapAfterUserInterection;
	}

}
