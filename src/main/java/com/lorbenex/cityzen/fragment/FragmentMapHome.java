/*
 * Shows each post of the shared feed list as a round photo pin on a Google map, placed below a
 * header inside the fragment's own layout. onCreateView wraps the map view in that layout; the
 * first onStart builds the paints and the locate button, then gets the map and calls setUpMap.
 * setUpMap clears the map and state from any earlier run, then loads each post's image through
 * ImageLoader. Each finished image is drawn into a marker bitmap and added as a marker. Tapping an
 * info window reads the post id from the marker snippet and passes it to the host through
 * IHomeListener, and the static isNeedUpdate flag makes the next onResume rebuild everything.
 */
package com.lorbenex.cityzen.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabMapActivity;
import com.lorbenex.cityzen.adapter.DetailMapInfoAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IHomeListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.ResolutionUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class FragmentMapHome extends SupportMapFragment implements ICityzenConstants, IDBConstantURL,
		OnClickListener {
	/**
	 * Set on the first onStart so findView, and with it the map setup, runs once per fragment
	 * instance.
	 */
	private boolean isFindView;
	private View mSupportMapView;
	private RelativeLayout mRootView;
	/**
	 * Tracks whether mSupportMapView is currently a child of mRootView, so onPause and onResume
	 * never remove or add it twice.
	 */
	private boolean isAddedMap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map view comes from SupportMapFragment, but the returned view is the inflated root
		// layout, with the map added into it.
		mSupportMapView = super.onCreateView(inflater, container, savedInstanceState);
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_map_home, container, false);
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Places the map under the header so the header stays visible above it.
		mLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_header);
		mSupportMapView.setLayoutParams(mLayoutParams);
		if(!isAddedMap){
			isAddedMap = true;
			mRootView.addView(mSupportMapView);
		}
		
		return mRootView;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		if(!isFindView) {
			isFindView = true;
			findView();
		}
	}
	
	private TabMapActivity mContext;
	private GoogleMap mMap;
	public static final String TAG = FragmentMapHome.class.getSimpleName();
	private ArrayList<FeedObject> mListFeedObjects;
	private Paint mPaintBitmap;
	private Paint mPaintText;
	/**
	 * Diameter in pixels of the circular photo in a pin, 50dp.
	 */
	private int mDesireSize;
	private Paint mPaintComment;
	private Path mClipPath;
	/**
	 * Owns every marker bitmap made by createDrawableFromView; they are recycled when setUpMap
	 * rebuilds and in onDestroy.
	 */
	private ArrayList<Bitmap> mListBitmaps = new ArrayList<Bitmap>();
	private IHomeListener mCallback;
	/**
	 * Positions of all posts, including those with no image and so no marker; both camera fits use
	 * this list.
	 */
	private ArrayList<LatLng> lisLatLngs = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> listMarkerOptions = new ArrayList<MarkerOptions>();
	/**
	 * Kept invisible; it only hosts the ImageViews that ImageLoader needs as load targets.
	 */
	private RelativeLayout mFakeLayout;
	private Handler mHandler = new Handler();
	
	@Override
	public void onPause() {
		super.onPause();
		// With no map yet there is nothing to detach; onResume re-adds the view under the same
		// condition.
		if(mMap != null) {
			try {
				if(isAddedMap){
					DBLog.d(TAG, "================>da remove map");
					mRootView.removeView(mSupportMapView);
					isAddedMap = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void findView(){
		// Throws ClassCastException unless the host is a TabMapActivity, whose bold typeface and
		// image options are used below.
		mContext = (TabMapActivity) getActivity();
		TextView mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);
		// Takes the list held by TotalDataManager; setUpMap returns early while it is null.
		mListFeedObjects = TotalDataManager.getInstance().getListFeedObjects();
		mFakeLayout = (RelativeLayout) mRootView.findViewById(R.id.fake_layout);
		mFakeLayout.setVisibility(View.INVISIBLE);
		mPaintBitmap = new Paint();
		mPaintBitmap.setStyle(Style.FILL);
		mPaintBitmap.setColor(getResources().getColor(R.color.main_color));
		mPaintBitmap.setDither(true);
		mPaintBitmap.setAntiAlias(true);
		
		mPaintComment = new Paint();
		mPaintComment.setStyle(Style.FILL);
		mPaintComment.setColor(getResources().getColor(R.color.red));
		mPaintComment.setDither(true);
		mPaintComment.setAntiAlias(true);
		
		mPaintText = new Paint();
		mPaintText.setStyle(Style.FILL);
		mPaintText.setTextSize(ResolutionUtils.convertDpToPixel(mContext, 16));
		mPaintText.setTypeface(mContext.mTypeFaceBold);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setDither(true);
		mPaintText.setAntiAlias(true);
		mDesireSize = (int) ResolutionUtils.convertDpToPixel(mContext, 50);
		mRootView.findViewById(R.id.btn_location).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				locateAllLocation();
			}
		});
		setUpMapIfNeeded();
	}
	
	private void setUpMapIfNeeded() {
		// Any result but SUCCESS shows the platform error dialog with request code 1111 and leaves
		// mMap null.
		int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
	         // google play services is missing!!!!
	         // Dialog is created and returned
	         Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
	             checkGooglePlayServices, mContext, 1111);
	         errorDialog.show();
	      } else {
	         if (mMap == null) {
	             // getMap can return null, in which case setUpMap returns without drawing
	             // anything.
	             mMap = getMap();
	             setUpMap();
	         }
	      }
	}
	
	/**
	 * Static, so it can be raised without a fragment instance; onResume clears it and rebuilds the
	 * markers once.
	 */
	public static boolean isNeedUpdate;
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-attaches the map view that onPause removed.
		if(mMap != null){
			try {
				if(!isAddedMap){
					DBLog.d(TAG, "================>da add map");
					mRootView.addView(mSupportMapView);
					isAddedMap = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The flag is cleared even when the list is null, so a null list means no rebuild until
		// the flag is set again.
		if(isNeedUpdate) {
			isNeedUpdate = false;
			ArrayList<FeedObject> mListFeeds = TotalDataManager.getInstance().getListFeedObjects();
			if(mListFeeds != null) {
				mListFeedObjects = mListFeeds;
				setUpMap();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the list to null after recycling makes late image callbacks see a different list
		// and add nothing.
		if (mListBitmaps != null) {
			for (Bitmap mBitmap : mListBitmaps) {
				mBitmap.recycle();
			}
			mListBitmaps.clear();
			mListBitmaps = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	
	private DetailMapInfoAdapter mMapAdapter;
	/**
	 * Rebuilds every marker from mListFeedObjects and refits the camera; it can be called
	 * repeatedly, so each run first discards the state of the previous one.
	 */
	public void setUpMap() {
		if(mMap == null || mListFeedObjects == null){
			return;
		}
		// Replaces the lists instead of reusing them, so a callback from an earlier run cannot add
		// into the new ones.
		if(listMarkerOptions != null && listMarkerOptions.size() > 0){
			listMarkerOptions.clear();
			listMarkerOptions = null;
			listMarkerOptions = new ArrayList<MarkerOptions>();
		}
		if(lisLatLngs != null && lisLatLngs.size() > 0) {
			lisLatLngs.clear();
			lisLatLngs = null;
			lisLatLngs = new ArrayList<LatLng>();
		}
		
		if(mMapAdapter != null) {
			mMap.setInfoWindowAdapter(null);
			mMapAdapter = null;
			
		}
		// Drops the hidden ImageViews of the previous run.
		mFakeLayout.removeAllViews();
		// Recycles the old marker bitmaps before mMap.clear removes the markers that use them; the
		// fresh list marks this run for the load callbacks.
		if(mListBitmaps != null) {
			for (Bitmap mBitmap : mListBitmaps) {
				mBitmap.recycle();
			}
			mListBitmaps.clear();
			mListBitmaps = null;
			mListBitmaps = new ArrayList<Bitmap>();
		}
		try {
			mMap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMap.getUiSettings().setZoomControlsEnabled(false);
		if (mListFeedObjects != null) {
			mFeedCount = mListFeedObjects.size();
			for (int i = 0; i < mFeedCount; i++) {
				FeedObject mFeedObject = mListFeedObjects.get(i);
				final LatLng mLatLng = new LatLng(mFeedObject.getLat(), mFeedObject.getLon());
				// Added before the image check, so posts without an image still count toward the
				// camera bounds.
				lisLatLngs.add(mLatLng);
				String mAbstractImageObject = mFeedObject.getAbstractImageObject();
				
				
				// One hidden ImageView per post, added even when there is no image to load.
				ImageView mImageView = new ImageView(mContext);
				mFakeLayout.addView(mImageView);
				if(mAbstractImageObject == null) {
					continue;
				}
				String address = getString(R.string.title_unknown_address);
				if(!StringUtils.isEmptyString(mFeedObject.getAddress())) {
					address = mFeedObject.getAddress();
				}
				// The snippet is "address|id"; the click handler splits on the bar and takes the
				// last part as the post id, so a bar in the address does not shift it.
				final String snippet = new StringBuilder(address).append("|").append(mFeedObject.getId()).toString();
				// Snapshot of this run's bitmap list, compared in the callback to detect a newer
				// run or destroy.
				final ArrayList<Bitmap> mBitmaps = mListBitmaps;
				ImageLoader.getInstance().displayImage(mAbstractImageObject, mImageView, mContext.mImgFeedOptions, new SimpleImageLoadingListener(){

					// Markers are added asynchronously as each image finishes, so their order on
					// the map follows load completion, not list order. A failed load adds no
					// marker, and neither does one finishing after a later setUpMap or onDestroy
					// replaced the bitmap list.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (loadedImage != null && mBitmaps == mListBitmaps) {
							// Returns null when the pin drawable cannot be decoded or has no size;
							// then no marker is added.
							Bitmap mBitmap = createDrawableFromView(mFeedObject, loadedImage);
							if (mBitmap != null) {
								mListBitmaps.add(mBitmap);
								MarkerOptions mMarkerOptions = new MarkerOptions().position(mLatLng).title(mFeedObject.getDescription()).snippet(snippet).icon(BitmapDescriptorFactory.fromBitmap(mBitmap));
								listMarkerOptions.add(mMarkerOptions);
								mMap.addMarker(mMarkerOptions);
								
							}
						}
					}
					
					
				});
			}
		}
		
		
			// Set once per run after the loop; markers added later by load callbacks still use
			// this adapter and listener.
			mMapAdapter = new DetailMapInfoAdapter(mContext, mContext.mTypeFaceBold);
			mMap.setInfoWindowAdapter(mMapAdapter);
			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker mMarker) {
					// Markers built here always carry an "address|id" snippet; an empty one is
					// ignored.
					String snippet = mMarker.getSnippet();
					if(StringUtils.isEmptyString(snippet)) {
						return;
					}
					try {
						// Splits on one or more bars, e.g. "Main St|42" gives ["Main St", "42"]
						// and post id "42", the last part.
						String[] datas = snippet.split("\\|+");
						if(datas == null || datas.length < 2) {
							return;
						}
						String postId = datas[datas.length - 1];
						if(mCallback != null) {
							mCallback.onShowDetailFeed(postId);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		final View mapView = mSupportMapView;
		// The bounds update waits for a layout pass, because fitting bounds with padding needs the
		// map view to have a size.
		if (mapView.getViewTreeObserver().isAlive()) {
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		        @SuppressLint("NewApi")
		        @Override
		        public void onGlobalLayout() {
		        	// Reads lisLatLngs when layout happens, which includes every post position
		        	// added synchronously by the loop.
		        	LatLngBounds.Builder mMapBuilder = new LatLngBounds.Builder();
		    		for(LatLng mLatLng : lisLatLngs){
		    			mMapBuilder.include(mLatLng);
		    		}
		            // We check which build version we are using.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                // Removes itself so the camera is fitted once per setUpMap call, not on
		                // every later layout.
		                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            } else {
		                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            }
		            // Bounds cannot be built without any point
		            if (!lisLatLngs.isEmpty()) {
		                // Padding of 50 pixels keeps edge markers from touching the map border.
		                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mMapBuilder.build(), 50));
		            }
		        }
		    });
		}
	}
	
	
	private void locateAllLocation() {
		// Nothing to fit before setup or when no post has a position.
		if (mMap == null || lisLatLngs == null || lisLatLngs.isEmpty()) {
			return;
		}
		LatLngBounds.Builder mMapBuilder = new LatLngBounds.Builder();
		for (LatLng mLatLng : lisLatLngs) {
			mMapBuilder.include(mLatLng);
		}
		// Same fit as after setup, but animated, for the locate button.
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mMapBuilder.build(), 50));
	}
	

	private int mFeedCount;
	
	/**
	 * Builds a marker bitmap the size of the pin drawable: the post photo clipped to a circle, the
	 * pin drawn over it, and a red comment-count badge at the top right when the count is above
	 * zero.
	 */
	public Bitmap createDrawableFromView(FeedObject mFeedObject, Bitmap mImgBitmap) {
		Bitmap bgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_map_marker);
		if (bgBitmap != null) {
			int mWidth = bgBitmap.getWidth();
			int mHeight = bgBitmap.getHeight();
			if (mWidth > 0 && mHeight > 0) {
				Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				int padding = (int) ResolutionUtils.convertDpToPixel(mContext, 10);
				// Integer division before conversion: a width of 121 gives 60.
				float positionX = mWidth / 2;
				// Circle centre sits one radius plus 10dp below the top; at density 2 with
				// mDesireSize 100 and padding 20 that is y = 70.
				float positionY = mDesireSize / 2 + padding;
				if (mImgBitmap == null) {
					canvas.drawCircle(positionX, positionY, mDesireSize / 2, mPaintBitmap);
					canvas.drawBitmap(bgBitmap, 0, 0, null);
				} else {
					canvas.save();
					mClipPath = new Path();
					mClipPath.addCircle(positionX, positionY, mDesireSize / 2, Path.Direction.CCW);
					canvas.clipPath(mClipPath);
					// Drawn at the origin without scaling, so only the part of the photo under the
					// circle shows.
					canvas.drawBitmap(mImgBitmap, 0, 0, null);
					canvas.restore();
				}
				canvas.drawBitmap(bgBitmap, 0, 0, null);
				if(mFeedObject.getComment() > 0) {
					String comment = String.valueOf(mFeedObject.getComment());
					Rect mRect = new Rect();
					mPaintText.getTextBounds(String.valueOf(comment), 0, comment.length(), mRect);
					int diameter = (int) ResolutionUtils.convertDpToPixel(mContext, 28);
					// Badge of 28dp touches the top and right edges: at density 2 with width 120
					// its centre is (92, 28).
					float pX =  mWidth - diameter / 2;
					float pY = diameter / 2;
					
					canvas.drawCircle(pX,pY, diameter / 2, mPaintComment);
					// Centres the text using its measured bounds, with y as the baseline.
					canvas.drawText(comment, pX - mRect.width() / 2, pY + mRect.height() / 2, mPaintText);
				}
				
				return bitmap;
			}
		}
		return null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		 // Verify that the host activity implements the callback interface
        try {
            // mCallback receives the post id when an info window is tapped.
            mCallback = (IHomeListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement IHomeListener");
        }
	}
}
