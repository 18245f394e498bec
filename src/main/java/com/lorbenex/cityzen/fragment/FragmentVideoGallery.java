/*
 * Lists the device's video albums and lets the user open one as a grid and pick a single video.
 * The pick is handed back to another fragment only if the video is at most 10 seconds long. One
 * task loads every album and each album's videos up front, so opening an album just swaps the list
 * for the grid. mCurrentVideoObject holds the one selected video and is shared by the grid
 * listener, selectVideos and goBackToHome. The back button first returns from a grid to the album
 * list, and leaves the fragment only from the list.
 */
package com.lorbenex.cityzen.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.adapter.GridGalleryVideoAdapter;
import com.lorbenex.cityzen.adapter.ListVideoGalleryAlbumAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.MediaManager;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.mediaMng.VideoAlbumObject;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.DBLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class FragmentVideoGallery extends DBFragment implements
		ICityzenConstants, IDBConstantURL {
	public static final String TAG = FragmentVideoGallery.class.getSimpleName();

	private DBFragmentActivity mContext;
	private Button mBtBack;
	private Button mBtnSelect;
	private ProgressBar mProgressBar;
	private GridView mGridView;
	private ListView mListView;
	private GridGalleryVideoAdapter mGridAdapter;
	private ListVideoGalleryAlbumAdapter mListAlbumAdapter;
	private TextView mTvNoVideos;
	private TextView mTvHeader;
	/**
	 * The single selected video. It survives going back to the album list, so the select button
	 * reappears when an album is opened again.
	 */
	private MediaObject mCurrentVideoObject;

	private VideoAlbumObject mSelectedAlbumObject;

	/**
	 * Shared by both adapters: grey placeholder while loading, memory and disk caching, and EXIF
	 * orientation respected.
	 */
	private DisplayImageOptions mImgGalleryOptions;
	/**
	 * Filled by the background task. Null or empty shows the no-videos text instead of the list.
	 */
	private ArrayList<VideoAlbumObject> mListAlbumObjects = null;

	@Override
	public View onInflateLayout(LayoutInflater mInflater, ViewGroup mContainer,
			Bundle mSavedInstanceState) {
		mRootView = mInflater.inflate(R.layout.fragment_video_gallery,
				mContainer, false);
		return mRootView;
	}

	@Override
	public void findView() {
		mContext = (DBFragmentActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first flag asks for the grid-to-list step first; the second being false
				// means no video is handed back.
				goBackToHome(true, false);
			}
		});

		mImgGalleryOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.grey_background_default)
				.resetViewBeforeLoading(false).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		mGridView = (GridView) mRootView.findViewById(R.id.grid_video);
		mListView = (ListView) mRootView.findViewById(R.id.list_album);
		mTvNoVideos = (TextView) mRootView.findViewById(R.id.tv_result);
		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar1);
		mBtnSelect = (Button) mRootView.findViewById(R.id.btn_select);
		mBtnSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectVideos();
			}
		});

		mTvNoVideos.setTypeface(mContext.mTypeFaceRegular);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);

		startGetVideoFromGallery();
	}

	private void startGetVideoFromGallery() {

		DBTask mDBDbTask = new DBTask(new IDBTaskListener() {

			@Override
			public void onPreExcute() {
				mProgressBar.setVisibility(View.VISIBLE);
				mTvNoVideos.setVisibility(View.GONE);
			}

			@Override
			public void onDoInBackground() {
				mListAlbumObjects = MediaManager.getAllAlbumVideoFromGallery(mContext);
				// Attaching the video lists here means displayVideoInAlbum needs no further query.
				// A null result leaves that album's list unset.
				if (mListAlbumObjects != null && mListAlbumObjects.size() > 0) {
					for (VideoAlbumObject mAlbumObject : mListAlbumObjects) {
						ArrayList<MediaObject> listVideoObjects = MediaManager
								.getAllVideosOfAlbum(mContext,
										mAlbumObject.getId());
						if (listVideoObjects != null) {
							mAlbumObject
									.setListVideoObjects(listVideoObjects);
						}
					}
				}
			}

			@Override
			public void onPostExcute() {
				mProgressBar.setVisibility(View.GONE);
				if (mListAlbumObjects == null
						|| mListAlbumObjects.size() == 0) {
					mTvNoVideos.setVisibility(View.VISIBLE);
				} else {
					mListAlbumAdapter = new ListVideoGalleryAlbumAdapter(
							mContext, mListAlbumObjects,
							mImgGalleryOptions);
					mListView.setAdapter(mListAlbumAdapter);
					
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int position, long id) {
							// The position indexes mListAlbumObjects directly, the same list and
							// order given to the adapter.
							mSelectedAlbumObject = mListAlbumObjects
									.get(position);
							displayVideoInAlbum(mSelectedAlbumObject);
						}

					});
				}

			}
		});

		mDBDbTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImgGalleryOptions = null;
		if (mListAlbumObjects != null) {
			mListAlbumObjects.clear();
			mListAlbumObjects = null;
		}

	}

	private void displayVideoInAlbum(VideoAlbumObject mAlbumObject) {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);

		mTvHeader.setText(mAlbumObject.getName());
		ArrayList<MediaObject> mListVideos = mAlbumObject.getListVideoObjects();

		if (mListVideos != null && mListVideos.size() > 0) {
			mGridAdapter = new GridGalleryVideoAdapter(mContext,
					mListVideos, mImgGalleryOptions);
			mGridView.setAdapter(mGridAdapter);

			mGridAdapter
					.setOnGridGalleryVideoListener(new GridGalleryVideoAdapter.OnGridGalleryVideoListener() {

						@Override
						public void onSelect(MediaObject mVideoObject,
								boolean isSelected) {

							// Only one video can be selected at a time
							if (isSelected) {
								// The old selection's flag is cleared before the new one is
								// marked, so at most one object reports selected.
								if (mCurrentVideoObject != null) {
									mCurrentVideoObject.setSelected(false);
								}

								mVideoObject.setSelected(true);
								mCurrentVideoObject = mVideoObject;

							} else {
								// Any deselection clears the pointer; since at most one video is
								// selected, that is the current one.
								mCurrentVideoObject = null;
								mVideoObject.setSelected(false);
							}

							mGridAdapter.notifyDataSetChanged();
							mBtnSelect
									.setVisibility(mCurrentVideoObject == null ? View.GONE
											: View.VISIBLE);

						}
					});

			// Shows the button again for a selection made during an earlier visit to an album.
			mBtnSelect
					.setVisibility(mCurrentVideoObject == null ? View.GONE
							: View.VISIBLE);
			mTvNoVideos.setVisibility(View.GONE);
		} else {
			mBtnSelect.setVisibility(View.GONE);
			mTvNoVideos.setVisibility(View.VISIBLE);
		}
	}

	private void goBackToHome(boolean isNeedCheck, boolean isSelectVideo) {
		// The grid-to-list branch runs only when the grid is visible and isNeedCheck is true.
		// selectVideos passes false, so it always leaves.
		if (mGridView.getVisibility() == View.VISIBLE && isNeedCheck) {
			mGridView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mTvHeader.setText(R.string.title_gallery);
			mTvNoVideos.setVisibility(View.GONE);
			// Drops the grid adapter; a new one is built for the next album that is opened.
			mGridView.setAdapter(null);
			mGridAdapter = null;
		} else {
			// The fragment tagged "TAG_CAMERA_SELECT_VIDEO" receives the chosen URI before this
			// fragment is popped. The cast requires that fragment to be a
			// FragmentCameraUploadVideo.
			if (isSelectVideo && mCurrentVideoObject != null)
				((FragmentCameraUploadVideo) mContext.getSupportFragmentManager().findFragmentByTag("TAG_CAMERA_SELECT_VIDEO")).processVideo(mCurrentVideoObject.getUri());
			mContext.backStack(null);
		}
	}

	private void selectVideos() {

		DBTask mDBTask = new DBTask(new IDBTaskListener() {
			// Stays 0 when nothing is selected. That passes the length check below, and the
			// fragment then leaves without handing back a video.
			private int mDurration;

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {

				if (mCurrentVideoObject != null) {
					mDurration = getDurrationOfVideo(mCurrentVideoObject
							.getUri());
					DBLog.d(TAG, "=================>durration="
							+ mDurration);
				}

			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				// Videos longer than 10 seconds, or of unknown length (-1), are rejected
				if (mDurration > 10000 || mDurration < 0) {
					mContext.showToast(R.string.title_video_error);
				} else {
					// Exactly 10000 ms still passes the check; 10001 ms does not.
					goBackToHome(false, true);
				}

			}
		});
		mDBTask.execute();

	}

	/**
	 * Reads the length in milliseconds by briefly creating a MediaPlayer. It returns -1 when
	 * MediaPlayer.create returns null or throws IllegalStateException, and selectVideos rejects
	 * that value.
	 */
	private int getDurrationOfVideo(String uriVideo) {
		int duration;

		try {
			Uri videoUri = Uri.parse(uriVideo);
			final MediaPlayer mp = MediaPlayer
					.create(mContext, videoUri);
			if (mp != null) {
				duration = mp.getDuration();
				mp.release();
				return duration;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return -1;

	}

}
