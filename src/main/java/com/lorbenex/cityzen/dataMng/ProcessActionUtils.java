/*
 * Runs feed actions (like, unlike, delete and issue-status change) against the server through
 * CityzenNetUtils and shows successful results in the UI. The first three queue a callback on
 * DBListExcuteAction. Its onAction makes the network call, then uses runOnUiThread to show a
 * toast, update the shared FeedObject and TotalDataManager's notification feed, and call the
 * caller's callback. updateStatus instead checks connectivity and runs a DBTask whose listener
 * shows a progress dialog, calls the server and reports the outcome. A server message is shown
 * when present; otherwise a string resource is used.
 */
package com.lorbenex.cityzen.dataMng;

import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.StringUtils;

public class ProcessActionUtils implements ICityzenConstants {

	public static final String TAG = ProcessActionUtils.class.getSimpleName();

	/**
	 * On a non-null successful result the like count rises by one and the like flag becomes 1. A
	 * null or failed result shows no toast and never runs the callback.
	 */
	public static void likeFeed(final DBFragmentActivity mContext, final FeedObject mFeedObject,
			final IDBCallback mCallback) {
		DBListExcuteAction.getInstance().queueAction(new IDBCallback() {

			@SuppressWarnings("unused")
			@Override
			public void onAction() {
				final ResultObject mResultObject = CityzenNetUtils.likeFeed(mContext,
						SettingManager.getUserId(mContext), mFeedObject.getId());
				if (mResultObject != null && mResultObject.isSuccess()) {
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							String message = mResultObject.getMessage();
							if (StringUtils.isEmptyString(message)) {
								message = mContext.getString(R.string.info_update_success);
							}
							mContext.showToast(message);
							// For example, supported 4 becomes 5, and the same 5 goes to the
							// notification feed so both copies agree.
							int numberLike = mFeedObject.getSupported() + 1;
                            mFeedObject.setSupported(numberLike);
                            mFeedObject.setIsLike(1);
							// update the current notification feed
							TotalDataManager.getInstance().updateLikeNotiFeed(mFeedObject.getId(), numberLike, 1);
							// The caller's callback runs last, after the feed object holds its new
							// values, so it can refresh views from them.
							if (mCallback != null) {
								mCallback.onAction();
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Mirrors likeFeed, lowering the count and clearing the like flag; a null or failed result is
	 * likewise silent.
	 */
	public static void unLikeFeed(final DBFragmentActivity mContext, final FeedObject mFeedObject,
			final IDBCallback mCallback) {
		DBListExcuteAction.getInstance().queueAction(new IDBCallback() {

			@SuppressWarnings("unused")
			@Override
			public void onAction() {
				final ResultObject mResultObject = CityzenNetUtils.unlikeFeed(mContext,
						SettingManager.getUserId(mContext), mFeedObject.getId());
				if (mResultObject != null && mResultObject.isSuccess()) {
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							String message = mResultObject.getMessage();
							if (StringUtils.isEmptyString(message)) {
								message = mContext.getString(R.string.info_update_success);
							}
							mContext.showToast(message);

							// Clamped at zero: supported 1 gives 0, and an already-zero count
							// gives -1, which becomes 0.
							int numberLike = mFeedObject.getSupported() - 1;
							if (numberLike <= 0) {
								numberLike = 0;
							}
                            mFeedObject.setIsLike(0);
							mFeedObject.setSupported(numberLike);
							// update the current notification feed
							TotalDataManager.getInstance().updateLikeNotiFeed(mFeedObject.getId(), numberLike, 0);
							if (mCallback != null) {
								mCallback.onAction();
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Only shows a toast and runs the callback on success. It leaves the FeedObject and
	 * TotalDataManager's feed list untouched, so any local removal is up to the callback.
	 */
	public static void deletePost(final DBFragmentActivity mContext, final FeedObject mFeedObject,
			final IDBCallback mCallback) {
		DBListExcuteAction.getInstance().queueAction(new IDBCallback() {

			@SuppressWarnings("unused")
			@Override
			public void onAction() {
				final ResultObject mResultObject = CityzenNetUtils.deletePost(mContext,
						SettingManager.getUserId(mContext), mFeedObject.getId());
				if (mResultObject != null && mResultObject.isSuccess()) {
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							String message = mResultObject.getMessage();
							if (StringUtils.isEmptyString(message)) {
								message = mContext.getString(R.string.info_delete_success);
							}
							mContext.showToast(message);

							if (mCallback != null) {
								mCallback.onAction();
							}
						}
					});

				}
			}
		});

	}

	public static void updateStatus(final DBFragmentActivity mContext, final FeedObject mFeedObject,
			final String status, final IDBCallback mDBCallback) {
		// The connectivity check runs before any task is built, so when offline no dialog appears
		// and the callback is not run.
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showToast(R.string.info_lose_internet);
			return;
		}
		DBTask mDBTask = new DBTask(new IDBTaskListener() {

			// Carries the result between callbacks: it is written in onDoInBackground and read in
			// onPostExcute, so DBTask must invoke them in that order.
			private ResultObject mResultObject;

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				mResultObject = CityzenNetUtils.onUpdateIssueStatus(mContext, mFeedObject.getId(), status);
			}

			@Override
			public void onPostExcute() {
				// The dialog is dismissed first on every outcome, pairing with showProgressDialog
				// in onPreExcute.
				mContext.dimissProgressDialog();
				if(mResultObject == null) {
					mContext.showToast(R.string.info_server_error);
				}else if (mResultObject != null && mResultObject.isSuccess()) {
					String message = mResultObject.getMessage();
					if (StringUtils.isEmptyString(message)) {
						message = mContext.getString(R.string.info_update_success);
					}
					mContext.showToast(message);
					// The new status is stored on the feed object only inside this branch, so with
					// a null callback the local object keeps its old status after a server
					// success.
					if (mDBCallback != null) {
						mFeedObject.setStatus(status);
						mDBCallback.onAction();
					}

				} else {
					// Reached only for a non-null result that reports failure; the server's
					// message is preferred over the generic server-error string.
					String message = mResultObject.getMessage();
					if (StringUtils.isEmptyString(message)) {
						message = mContext.getString(R.string.info_server_error);
					}
					mContext.showToast(message);
				}
			}
		});
		mDBTask.execute();

	}

}
