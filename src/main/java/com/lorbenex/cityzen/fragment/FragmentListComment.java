/*
 * Shows the comments of one post in a pull-to-refresh list and posts new ones with an optional
 * photo. findView wires the views and loads page 0. Reaching the list's end asks for the next page
 * only while the last page was full and nothing is loading, and pulling reloads page 0. Every load
 * goes through mDBTask, so starting one asks the running one to stop. A successful post clears the
 * input and photo, raises the shared comment count and reloads from page 0.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.CaptureActivity;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.adapter.ListCommentAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.CommentObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.ResultCommentObject;
import com.lorbenex.cityzen.object.ResultPostCommentObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Comments of one post, loaded page by page as the list reaches its end, and a box to post a
 * comment with an optional photo. Hosted by the Home, Map and Notification tabs, so it needs only
 * DBFragmentActivity from its host.
 */
public class FragmentListComment extends DBFragment implements ICityzenConstants,
		PullToRefreshBase.OnLastItemVisibleListener {

	public static final String TAG = FragmentListComment.class.getSimpleName();

	/** A page shorter than this is the last one. */
	private static final int PAGE_SIZE = 15;

	/**
	 * The host cast in findView; every member that uses it needs findView to have run first.
	 */
	private DBFragmentActivity mContext;

	private PullToRefreshListView mListView;
	private TextView mTvNoComment;
	private ProgressBar mProgressBar;
	private ImageView mImgCommentPhoto;
	private EditText mEdComment;

	private String mPostId;
	/**
	 * Comment count of the post, taken from the arguments and raised locally after each successful
	 * post.
	 */
	private int mNumberComment;

	private ArrayList<CommentObject> mListComments = new ArrayList<CommentObject>();
	private ListCommentAdapter mAdapter;

	private DBTask mDBTask;
	/**
	 * Last page that loaded successfully; a failed page leaves it unchanged, so the same page is
	 * asked for again next time.
	 */
	private int currentPage = 0;
	/**
	 * True only when the last page held at least PAGE_SIZE comments.
	 */
	private boolean isAllowAddPage = false;
	/**
	 * Keeps onLastItemVisible from starting a second page while one is still loading.
	 */
	private boolean isLoading = false;

	/** The photo to send with the next comment; a camera photo is a temporary file. */
	private String mPathPhoto;
	/**
	 * Only a camera photo is deleted by this fragment; a gallery photo is left on disk.
	 */
	private boolean isCameraPhoto;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_comment, container, false);
	}

	@Override
	public void onExtractData() {
		super.onExtractData();
		// Needs arguments holding "post_id"; a missing "number_comment" reads as 0.
		mPostId = getArguments().getString("post_id");
		mNumberComment = getArguments().getInt("number_comment");
	}

	@Override
	public void findView() {
		// Throws ClassCastException if the host is not a DBFragmentActivity.
		mContext = (DBFragmentActivity) getActivity();

		mRootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.backStack(null);
			}
		});
		((TextView) mRootView.findViewById(R.id.tv_header)).setTypeface(mContext.mTypeFaceBold);
		mTvNoComment = (TextView) mRootView.findViewById(R.id.tv_no_comment);
		mTvNoComment.setTypeface(mContext.mTypeFaceRegular);
		mTvNoComment.setVisibility(View.GONE);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar1);
		mProgressBar.setVisibility(View.GONE);
		mImgCommentPhoto = (ImageView) mRootView.findViewById(R.id.img_comment_photo);
		mImgCommentPhoto.setVisibility(View.GONE);
		mEdComment = (EditText) mRootView.findViewById(R.id.edit_comment);
		mEdComment.setTypeface(mContext.mTypeFaceRegular);

		mRootView.findViewById(R.id.btn_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDiaglogImageSelected();
			}
		});
		mRootView.findViewById(R.id.btn_post_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPostComment();
			}
		});

		mListView = (PullToRefreshListView) mRootView.findViewById(R.id.list_comments);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				startLoadComments(0);
			}
		});
		mListView.setOnLastItemVisibleListener(this);
		mAdapter = new ListCommentAdapter(mContext, mListComments);
		mListView.setAdapter(mAdapter);

		// The list is still empty here, so onPreExcute shows the centre progress bar.
		startLoadComments(0);
	}

	/**
	 * Loads one page; page 0 replaces the list, later pages are appended. A load still running
	 * is cancelled first.
	 */
	private void startLoadComments(final int page) {
		if (mDBTask != null) {
			mDBTask.cancel(true);
		}
		// Offline, the flag and the pull indicator are reset so a later pull or scroll can retry.
		if (!ApplicationUtils.isOnline(mContext)) {
			isLoading = false;
			mListView.onRefreshComplete();
			mContext.showToast(R.string.info_lose_internet);
			return;
		}
		isLoading = true;
		mDBTask = new DBTask(new IDBTaskListener() {
			private ResultCommentObject mResultObject;

			@Override
			public void onPreExcute() {
				mTvNoComment.setVisibility(View.GONE);
				// The centre spinner appears only on an empty list; during paging or refresh the
				// current rows stay visible.
				if (mListComments.size() == 0) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onDoInBackground() {
				// The result is kept in mResultObject for onPostExcute to read.
				mResultObject = CityzenNetUtils.getListComment(mContext, mPostId, page);
			}

			@Override
			public void onPostExcute() {
				isLoading = false;
				mProgressBar.setVisibility(View.GONE);
				mListView.onRefreshComplete();
				if (mResultObject == null) {
					mContext.showToast(R.string.info_server_error);
				} else if (mResultObject.isSuccess()) {
					ArrayList<CommentObject> mListNewComments = mResultObject.getListCommentObjects();
					// The list is cleared only after a successful page 0, so a failed refresh
					// keeps the old rows.
					if (page == 0) {
						mListComments.clear();
					}
					if (mListNewComments != null) {
						mListComments.addAll(mListNewComments);
					}
					mAdapter.notifyDataSetChanged();
					currentPage = page;
					// A page of 15 comments allows page currentPage + 1; 7 comments or a null list
					// ends paging.
					isAllowAddPage = mListNewComments != null && mListNewComments.size() >= PAGE_SIZE;
				} else {
					String message = mResultObject.getMessage();
					if (StringUtils.isEmptyString(message)) {
						message = getString(R.string.info_server_error);
					}
					mContext.showToast(message);
				}
				// Runs after every outcome, so an error on an empty list also shows the empty
				// label.
				mTvNoComment.setVisibility(mListComments.size() == 0 ? View.VISIBLE : View.GONE);
			}
		});
		mDBTask.execute();
	}

	@Override
	public void onLastItemVisible() {
		// After page 2 returned 15 comments and no load is running, reaching the end loads page 3.
		if (isAllowAddPage && !isLoading) {
			startLoadComments(currentPage + 1);
		}
	}

	private void startPostComment() {
		// The keyboard is hidden before the checks, so even a rejected post closes it.
		ApplicationUtils.hiddenVirtualKeyboard(mContext, mEdComment);
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showDialogFragment(IDBConstantURL.DIALOG_LOSE_CONNECTION);
			return;
		}
		final String comment = mEdComment.getText().toString();
		if (StringUtils.isEmptyString(comment)) {
			mContext.showToast(R.string.info_empty_comment);
			return;
		}
		DBTask mPostTask = new DBTask(new IDBTaskListener() {
			private ResultPostCommentObject mResultObject;

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				// mPathPhoto may be null, which sends a comment with no photo.
				mResultObject = CityzenNetUtils.commentFeed(mContext, SettingManager.getUserId(mContext), mPostId, comment, mPathPhoto);
			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				if (mResultObject == null) {
					mContext.showToast(R.string.info_server_error);
				} else {
					String message = mResultObject.getMessage();
					if (mResultObject.isSuccess()) {
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_comment_success);
						}
						mContext.showToast(message);
						mEdComment.setText("");
						// Clearing the photo also deletes a camera file that has just been sent.
						setPhoto(null, false);
						updateNumberComment();
						// Reloading page 0 replaces the list so the new comment appears.
						startLoadComments(0);
					} else {
						if (StringUtils.isEmptyString(message)) {
							message = getString(R.string.info_server_error);
						}
						mContext.showToast(message);
					}
				}
			}
		});
		mPostTask.execute();
	}

	/**
	 * Counts the new comment in the post the other screens show, refreshes the screen this list
	 * was opened from and asks the others to refresh.
	 */
	private void updateNumberComment() {
		// Each post adds one, so two posts on a post with 3 comments give 5.
		mNumberComment++;
		FeedObject mFeedObject = TotalDataManager.getInstance().getFeedObject(mPostId);
		if (mFeedObject != null) {
			// The cached feed copy is updated only if the manager holds this post.
			mFeedObject.setComment(mNumberComment);
		}
		FeedObject mNotiFeed = TotalDataManager.getInstance().getCurrentNotiFeed();
		// The notification feed is updated only when it is this same post.
		if (mNotiFeed != null && mNotiFeed.getId().equals(mPostId)) {
			mNotiFeed.setComment(mNumberComment);
		}
		FragmentDetailFeed.updateTotalScreen(mContext, getArguments());
		// These flags make the detail and notification screens refresh the next time they are
		// shown.
		FragmentDetailFeed.isNeedValidate = true;
		FragmentNotificationHome.isNeedRefresh = true;
	}

	private void showDiaglogImageSelected() {
		new AlertDialog.Builder(mContext).setTitle(R.string.title_select_img).setItems(R.array.list_add_photo_options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 0: camera, 1: gallery
				if (which == 0) {
					Intent mIntent = new Intent(mContext, CaptureActivity.class);
					mIntent.putExtra("actrivity_result", true);
					// Request codes 125 and 126 must match the checks in onActivityResult.
					startActivityForResult(mIntent, 125);
				} else if (which == 1) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 126);
				}
			}
		}).setPositiveButton(getString(R.string.title_cancel), null).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result leaves the current photo unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 125) {
			// The camera returns a path in the "data" extra; it is marked temporary so it is
			// deleted later.
			setPhoto(data.getStringExtra("data"), true);
		} else if (requestCode == 126 && data.getData() != null) {
			String path = null;
			// The gallery gives a content Uri; the DATA column turns it into a file path, which
			// stays null if the cursor is null or empty.
			Cursor mCursor = mContext.getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					path = mCursor.getString(0);
				}
				// The cursor is closed whether or not a row was found.
				mCursor.close();
			}
			if (StringUtils.isEmptyString(path)) {
				mContext.showToast(R.string.info_select_image_error);
			} else {
				setPhoto(path, false);
			}
		}
	}

	/**
	 * Sets the photo of the next comment (null for none); a temporary camera photo it replaces is
	 * deleted.
	 */
	private void setPhoto(String path, boolean isFromCamera) {
		// The old camera file must be deleted before the field is overwritten, since its path is
		// lost after that.
		if (isCameraPhoto && !StringUtils.isEmptyString(mPathPhoto)) {
			new File(mPathPhoto).delete();
		}
		mPathPhoto = path;
		isCameraPhoto = isFromCamera;
		if (!StringUtils.isEmptyString(path)) {
			mImgCommentPhoto.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage("file://" + path, mImgCommentPhoto, mContext.mImgFeedOptions);
		} else {
			mImgCommentPhoto.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Asks the pending load to stop and drops the reference.
		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
		// A camera photo that was never posted is deleted here.
		if (isCameraPhoto && !StringUtils.isEmptyString(mPathPhoto)) {
			new File(mPathPhoto).delete();
		}
	}
}
