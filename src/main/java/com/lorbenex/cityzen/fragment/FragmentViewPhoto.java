/*
 * Decodes the image file named by the "path_image" argument and shows it scaled to the screen
 * width. findView does the decoding and scaling in one step. onDestroy recycles whichever bitmaps
 * remain and then clears the ImageView.
 */
package com.lorbenex.cityzen.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;

public class FragmentViewPhoto extends DBFragment implements
		ICityzenConstants, IDBConstantURL, View.OnClickListener {
	public static final String TAG = FragmentViewPhoto.class.getSimpleName();

	private DBFragmentActivity mContext;
	
	private Bitmap mBitmap;
	/**
	 * The screen-width copy shown in the ImageView. Once scaling produces a new bitmap, only this
	 * one is kept.
	 */
	private Bitmap mFullWithBitmap;
	private ImageView mImageView;

	private Button mBtBack;
	private String mPathImage;

	@Override
	public View onInflateLayout(LayoutInflater mInflater, ViewGroup mContainer,
			Bundle mSavedInstanceState) {
		mRootView = mInflater.inflate(R.layout.fragment_viewphoto, mContainer,
				false);
		return mRootView;
	}

	@Override
	public void onExtractData() {
		super.onExtractData();
		Bundle args = getArguments();
		if (args != null) {
			mPathImage = args.getString("path_image");
			DBLog.d(TAG, "=================>mPathImage=" + mPathImage);

		}
	}

	@Override
	public void findView() {
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});

		mImageView = (ImageView) mRootView.findViewById(R.id.image_view);

		if (!StringUtils.isEmptyString(mPathImage)) {
			try {
				mBitmap = BitmapFactory.decodeFile(mPathImage);
				if (mBitmap != null) {
					// Scale the photo to the screen width, keeping its aspect ratio
					int width = mContext.getScreenWidth();
					// Example: a 1080 px screen and a 2160x1440 photo give a rate of 0.5 and a
					// 1080x720 bitmap.
					float rate = (float) width / mBitmap.getWidth();
					DBLog.d(TAG,"============>Rate="+rate);
					mFullWithBitmap = Bitmap.createScaledBitmap(mBitmap, width,
							(int) (mBitmap.getHeight() * rate), true);
					// createScaledBitmap returns the source itself when the size is unchanged.
					// Recycling it then would also destroy the bitmap being displayed.
					if (mFullWithBitmap != null && mFullWithBitmap != mBitmap) {
						mBitmap.recycle();
						mBitmap = null;
					}

					mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					mImageView.setImageBitmap(mFullWithBitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both fields can point at the same bitmap when scaling returned the source. Recycling an
		// already recycled bitmap has no effect.
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if(mFullWithBitmap != null){
			mFullWithBitmap.recycle();
			mFullWithBitmap = null;
		}
		
		mImageView.setImageBitmap(null);
	}

	@Override
	public void onClick(View v) {

	}

}
