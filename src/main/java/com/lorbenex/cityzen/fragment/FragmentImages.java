/*
 * Shows one image of a post, picked by the post id and image index given in the arguments. onStart
 * reads the arguments once, then calls findView on every start to look the post up and load the
 * image URL with the shared ImageLoader. A tap zooms the image through the parent fragment when
 * that parent is a feed detail or notification detail screen.
 */
package com.lorbenex.cityzen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.FeedObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FragmentImages extends Fragment implements ICityzenConstants {
	public static final String TAG = FragmentImages.class.getSimpleName();
	
	private View mRootView;
	
	private DBFragmentActivity mContext;
	private boolean isFindView;
	
	private ImageView mImageView;
	
	private String mPostid;
	private int mIndexImages;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.item_image, container, false);
		return mRootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!isFindView) {
			isFindView = true;
			
			// Arguments are read only once; with no bundle mPostid stays null and the index stays
			// 0.
			Bundle mBundle = getArguments();
			if (mBundle != null) {
				mPostid = mBundle.getString("index_feed");
				mIndexImages = mBundle.getInt("index_image");
			}
		}
		
		// Called on every start, so the image and click handler are bound again each time.
		findView();
	}
	
	private void findView() {
		mContext = (DBFragmentActivity) getActivity();

		mImageView = (ImageView) mRootView.findViewById(R.id.img_feed);
		// The post is looked up by id in the home list, then as the current notice post; if it is
		// in neither no image is shown and no click handler is set.
		FeedObject mFeedObject = TotalDataManager.getInstance().getFeedObject(mPostid);
		FeedObject mNotiFeed = TotalDataManager.getInstance().getCurrentNotiFeed();
		if (mFeedObject == null && mNotiFeed != null && mNotiFeed.getId().equals(mPostid))
			mFeedObject = mNotiFeed;
		if(mFeedObject != null) {
			// The index must lie within the post's media list; it picks that image's URL.
			String url = mFeedObject.getListMedias().get(mIndexImages);
			ImageLoader.getInstance().displayImage(url, mImageView, mContext.mImgFeedOptions);
			
			// Kept in a final local so the click handler can call the same parent later.
			final Fragment mParentFragment = getParentFragment();
			// Zoom is only wired when this fragment sits inside a feed detail screen.
			if(mParentFragment instanceof FragmentDetailFeed || mParentFragment instanceof FragmentNotificationDetailFeed) {
				mImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mParentFragment instanceof FragmentDetailFeed)
							((FragmentDetailFeed)mParentFragment).zoomImageFromThumb(mImageView, mIndexImages);
						else
							((FragmentNotificationDetailFeed) mParentFragment).zoomImageFromThumb(mImageView, mIndexImages);
					}
				});
			}
		}
	}
	
}
