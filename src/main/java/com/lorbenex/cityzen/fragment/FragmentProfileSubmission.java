/*
 * Shows a user's feed items in three tabs (submissions, commented and supported), each with its
 * own pull-to-refresh list, adapter, item list and paging flags. findView wires the lists and
 * buttons, shows the submission tab and loads its first page. The tab buttons switch mCurrentType
 * through displayView and load any tab not yet filled. startLoadingPost reloads page 0 of the
 * shown tab, and onLastItemVisible asks onLoadNextObject for the next page. Both run a DBTask that
 * fetches through CityzenNetUtils and hands the result to the tab's checkFeed method, which passes
 * it on to setUpInfo; the per-tab flags keep a reload and a next-page load of one tab from
 * overlapping.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabProfileActivity;
import com.lorbenex.cityzen.adapter.SubmissionFeedAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IProfileListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.ResultFeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

/**
 * Serves as click listener for the three tab buttons and as end-of-list listener for all three
 * lists, and both handlers dispatch on mCurrentType.
 */
public class FragmentProfileSubmission extends DBFragment implements
		ICityzenConstants, IDBConstantURL, OnClickListener,
		OnLastItemVisibleListener {
	public static final String TAG = FragmentProfileSubmission.class
			.getSimpleName();
	/**
	 * One text view shared by all tabs; setUpInfo sets its text only for the tab that is shown.
	 */
	private TextView mTvNoResult;
	/**
	 * Holds the most recently started task, either a reload or a next-page load; onDestroy cancels
	 * it.
	 */
	private DBTask mDBTask;
	private Button mBtnSubmission, mBtnCommented, mBtnSupported, mBtBack;
	private PullToRefreshListView mListViewSubmission, mListViewSupported,
			mListViewCommented;
	private SubmissionFeedAdapter mSubmissionFeedAdapter;
	private SubmissionFeedAdapter mCommentedFeedAdapter;
	private SubmissionFeedAdapter mSupportedFeedAdapter;
	/**
	 * Stays null until the tab's first non-empty page arrives, and the tab buttons treat null as
	 * never loaded. An empty or failed first page leaves it null, so that tab reloads each time it
	 * is picked.
	 */
	private ArrayList<FeedObject> mListFeedSummission;
	private ArrayList<FeedObject> mListFeedCommented;
	private ArrayList<FeedObject> mListFeedSupported;
	private ProgressBar mProgressBar;
	/**
	 * One footer for all tabs, shown while a next page loads.
	 */
	private RelativeLayout mFooterView;
	private IProfileListener mCallback;
	/**
	 * 1 for submissions, 2 for commented, 3 for supported; only displayView sets it.
	 */
	private int mCurrentType;
	private TabProfileActivity mContext;
	/**
	 * Page index the next submission request asks for; setUpInfo raises it after each full page
	 * and sets it back to 0 when paging ends.
	 */
	private int currentPageSubmission = 0;
	/**
	 * True once the last submission page held at least 15 items, so reaching the end of the list
	 * may request another page.
	 */
	private boolean isAllowAddPageSubmission = false;
	/**
	 * True while a next-page request for submissions runs; it blocks a second next-page load and a
	 * reload of that tab.
	 */
	private boolean isStartAddingPageSubmission = false;

	/**
	 * The same three paging fields, for the supported tab.
	 */
	private int currentPageSupported = 0;
	private boolean isAllowAddPageSupported = false;
	private boolean isStartAddingPageSupported = false;

	/**
	 * The same three paging fields, for the commented tab.
	 */
	private int currentPageCommented = 0;
	private boolean isAllowAddPageCommented = false;
	private boolean isStartAddingPageCommented = false;
	/**
	 * True while a page-0 reload of the tab runs; isCheckRefresh sets it and the reload's
	 * onPostExcute clears it.
	 */
	private boolean isRefreshingSubmission;
	private boolean isRefreshingSupported;
	private boolean isRefreshingCommented;

	@Override
	public View onInflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_profile_submission,
				container, false);
		return mRootView;
	}

	@Override
	public void findView() {
		// The host must be a TabProfileActivity, or this cast throws; its typefaces, toasts and
		// progress dialog are used throughout.
		mContext = (TabProfileActivity) getActivity();
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.backStack(null);

			}
		});
		TextView mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);
		mTvNoResult = (TextView) mRootView.findViewById(R.id.tv_result);
		mTvNoResult.setTypeface(mContext.mTypeFaceRegular);
		mListViewSubmission = (PullToRefreshListView) mRootView
				.findViewById(R.id.list_submission);
		mListViewSupported = (PullToRefreshListView) mRootView
				.findViewById(R.id.list_supported);
		mListViewCommented = (PullToRefreshListView) mRootView
				.findViewById(R.id.list_commented);
		// All three lists reload on pull through startLoadingPost, which acts on mCurrentType, the
		// tab whose list is visible.
		mListViewSubmission
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						startLoadingPost();
					}
				});
		mListViewCommented
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						startLoadingPost();
					}
				});
		mListViewSupported
				.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						startLoadingPost();
					}
				});
		// One listener serves all three lists; onLastItemVisible picks the tab by mCurrentType.
		mListViewSubmission.setOnLastItemVisibleListener(this);
		mListViewCommented.setOnLastItemVisibleListener(this);
		mListViewSupported.setOnLastItemVisibleListener(this);

		mBtnSubmission = (Button) mRootView.findViewById(R.id.btn_submission);
		mBtnSupported = (Button) mRootView.findViewById(R.id.btn_supported);
		mBtnCommented = (Button) mRootView.findViewById(R.id.btn_commented);
		mBtnSubmission.setOnClickListener(this);
		mBtnSupported.setOnClickListener(this);
		mBtnCommented.setOnClickListener(this);

		mFooterView = (RelativeLayout) mRootView
				.findViewById(R.id.layout_footer);
		TextView tvMessage = (TextView) mRootView
				.findViewById(R.id.tv_message);
		tvMessage.setTypeface(mContext.mTypeFaceLight);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar2);
		mProgressBar.setVisibility(View.GONE);
		// Must run before the load below, since startLoadingPost and isCheckRefresh act on
		// mCurrentType.
		displayView(1);

		// The list fields survive view recreation. The new lists get the adapters already loaded,
		// and only a tab never loaded makes a new request.
		mListViewSubmission.setAdapter(mSubmissionFeedAdapter);
		mListViewCommented.setAdapter(mCommentedFeedAdapter);
		mListViewSupported.setAdapter(mSupportedFeedAdapter);
		if (mListFeedSummission == null) {
			startLoadingPost();
		}
	}

	/**
	 * Changes visibility only when it differs from the wanted state.
	 */
	private void showFooterView() {
		if (mFooterView.getVisibility() != View.VISIBLE) {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	private void hideFooterView() {
		if (mFooterView.getVisibility() == View.VISIBLE) {
			mFooterView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab button shows its list, matches the shared footer to that tab's running
		// next-page load, and loads a first page only if the tab has no list yet.
		switch (v.getId()) {
		case R.id.btn_submission:
			displayView(1);
			if (isStartAddingPageSubmission) {
				showFooterView();
			} else {
				hideFooterView();
			}
			if (mListFeedSummission == null) {
				startLoadingPost();
			}
			break;
		case R.id.btn_supported:
			if (isStartAddingPageSupported) {
				showFooterView();
			} else {
				hideFooterView();
			}
			// displayView leaves the footer alone, so the order of these two steps does not
			// matter.
			displayView(3);
			if (mListFeedSupported == null) {
				startLoadingPost();
			}
			break;
		case R.id.btn_commented:
			if (isStartAddingPageCommented) {
				showFooterView();
			} else {
				hideFooterView();
			}
			displayView(2);
			if (mListFeedCommented == null) {
				startLoadingPost();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Colours the chosen tab's button green and the others blue, and shows only that tab's list; a
	 * type other than 1, 2 or 3 hides all three lists.
	 */
	private void displayView(int type) {
		mCurrentType = type;
		// The no-result text is shared; a tab that has none reloads and shows it again.
		mTvNoResult.setVisibility(View.GONE);
		final int normalColor = mContext.getResources().getColor(
				R.color.blue_bold);
		final int activeColor = mContext.getResources().getColor(
				R.color.green_indicator);

		mBtnSubmission.setBackgroundColor(type == 1 ? activeColor : normalColor);
		mListViewSubmission.setVisibility(type == 1 ? View.VISIBLE : View.GONE);

		mBtnCommented.setBackgroundColor(type == 2 ? activeColor : normalColor);
		mListViewCommented.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

		mBtnSupported.setBackgroundColor(type == 3 ? activeColor : normalColor);
		mListViewSupported.setVisibility(type == 3 ? View.VISIBLE : View.GONE);

	}

	public void startLoadingPost() {
		// Offline this only warns; isCheckRefresh then refuses the load and ends the pull
		// animation.
		if (!ApplicationUtils.isOnline(mContext)) {
			mContext.showToast(R.string.info_lose_internet);
		}
		// When it agrees, isCheckRefresh has already reset the tab's page to 0 and marked the tab
		// refreshing.
		if (isCheckRefresh()) {
			// The tab is taken when the request starts, so a tab switch meanwhile leaves the result
			// and the flags with the tab that asked.
			final int type = mCurrentType;

			mDBTask = new DBTask(new IDBTaskListener() {
				private ResultFeedObject mResultFeed;

				@Override
				public void onPreExcute() {
					// A reload blocks the screen with the activity's progress dialog, unlike a
					// next-page load.
					mContext.showProgressDialog();
				}

				@Override
				public void onDoInBackground() {
					// If the type matches no branch, page stays -1, no request is made, and
					// onPostExcute shows the server error toast.
					int page = -1;
					if (type == 1) {
						page = currentPageSubmission;
					} else if (type == 3) {
						page = currentPageSupported;
					} else if (type == 2) {
						page = currentPageCommented;
					}
					if (page >= 0) {
						// Reads the tab's page counter at the time the task runs.
						mResultFeed = CityzenNetUtils.getListFeedsBaseOn(
								mContext, page,
								SettingManager.getUserId(mContext), type);
					}

				}

				@Override
				public void onPostExcute() {
					mContext.dimissProgressDialog();
					// The tab's refresh ends with its load, whatever the result, so it can be
					// pulled or reloaded again.
					if (type == 1) {
						isRefreshingSubmission = false;
						mListViewSubmission.onRefreshComplete();
					} else if (type == 3) {
						isRefreshingSupported = false;
						mListViewSupported.onRefreshComplete();
					} else if (type == 2) {
						isRefreshingCommented = false;
						mListViewCommented.onRefreshComplete();
					}
					// On a null result only a toast appears; the tab keeps the page 0 and cleared
					// paging flags that isCheckRefresh set.
					if (mResultFeed == null) {
						mContext.showToast(R.string.info_server_error);
					} else {
						if (type == 1) {
							// false makes setUpInfo replace the tab's list and adapter instead of
							// appending.
							checkFeedSubmission(mResultFeed, false);
						} else if (type == 2) {
							checkFeedCommented(mResultFeed, false);
						} else if (type == 3) {
							checkFeedSupported(mResultFeed, false);
						}

					}
				}
			});
			mDBTask.execute(new Void[0]);
		}

	}

	/**
	 * Decides whether the shown tab may reload. It refuses while that tab loads a next page, is
	 * already reloading, or the device is offline, and then ends the pull animation so the list
	 * does not stay in its refreshing state. Otherwise it resets the tab's paging and marks it
	 * refreshing; for example, with submissions on page 3 and no load running, it returns true and
	 * sets currentPageSubmission to 0.
	 */
	private boolean isCheckRefresh() {
		boolean canRefresh = false;
		if (mCurrentType == 1) {
			if (isStartAddingPageSubmission || !ApplicationUtils.isOnline(mContext) || isRefreshingSubmission) {
				mListViewSubmission.onRefreshComplete();
			} else {
				canRefresh = true;
				currentPageSubmission = 0;
				isAllowAddPageSubmission = false;
				isStartAddingPageSubmission = false;
				isRefreshingSubmission= true;
			}
		} else if (mCurrentType == 3) {
			if (isStartAddingPageSupported || !ApplicationUtils.isOnline(mContext) || isRefreshingSupported) {
				mListViewSupported.onRefreshComplete();
			} else {
				canRefresh = true;
				currentPageSupported = 0;
				isAllowAddPageSupported = false;
				isStartAddingPageSupported = false;
				isRefreshingSupported= true;
			}
		} else if (mCurrentType == 2) {
			if (isStartAddingPageCommented || !ApplicationUtils.isOnline(mContext) || isRefreshingCommented) {
				mListViewCommented.onRefreshComplete();
			} else {
				canRefresh = true;
				currentPageCommented = 0;
				isAllowAddPageCommented = false;
				isStartAddingPageCommented = false;
				isRefreshingCommented= true;
			}
		}
		return canRefresh;
	}

	/**
	 * On success it passes the items to setUpInfo as tab 1. On failure it resets the tab's paging
	 * and toasts the server's message, or the generic error text when that message is empty, and
	 * the items already shown stay.
	 */
	private void checkFeedSubmission(ResultFeedObject mResultFeed,
			boolean isAdMore) {
		if (mResultFeed.isSuccess()) {
			ArrayList<FeedObject> mListFeeds = mResultFeed
					.getListFeedObjects();
			setUpInfo(mListFeeds, 1, isAdMore);
		} else {
			currentPageSubmission = 0;
			isAllowAddPageSubmission = false;
			isStartAddingPageSubmission = false;
			String message = mResultFeed.getMessage();
			if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_server_error);
			}
			mContext.showToast(message);
		}

	}

	/**
	 * Works as checkFeedSubmission does, for the supported tab (3).
	 */
	private void checkFeedSupported(ResultFeedObject mResultFeed,
			boolean isAdMore) {
		if (mResultFeed.isSuccess()) {
			ArrayList<FeedObject> mListFeeds = mResultFeed
					.getListFeedObjects();
			setUpInfo(mListFeeds, 3, isAdMore);
		} else {
			currentPageSupported = 0;
			isAllowAddPageSupported = false;
			isStartAddingPageSupported = false;
			String message = mResultFeed.getMessage();
			if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_server_error);
			}
			mContext.showToast(message);
		}

	}

	/**
	 * Works as checkFeedSubmission does, for the commented tab (2).
	 */
	private void checkFeedCommented(ResultFeedObject mResultFeed,
			boolean isAdMore) {
		if (mResultFeed.isSuccess()) {
			ArrayList<FeedObject> mListFeeds = mResultFeed
					.getListFeedObjects();
			setUpInfo(mListFeeds, 2, isAdMore);
		} else {
			currentPageCommented = 0;
			isAllowAddPageCommented = false;
			isStartAddingPageCommented = false;
			String message = mResultFeed.getMessage();
			if (StringUtils.isEmptyString(message)) {
				message = getString(R.string.info_server_error);
			}
			mContext.showToast(message);
		}

	}

	/**
	 * Installs a new adapter over the returned list for the given tab, or adds a next page
	 * (isAdMore) to the items it shows, and updates that tab's paging state. A null or empty list
	 * disables paging instead, and a first page shows the tab's "no result" text when that tab is
	 * shown.
	 */
	private void setUpInfo(ArrayList<FeedObject> mListFeeds, int type, boolean isAdMore) {
		if (mListFeeds != null && mListFeeds.size() > 0) {
			if (type == mCurrentType) {
				mTvNoResult.setVisibility(View.GONE);
			}
			if (type == 1) {
				if (isAdMore) {
					// Appending needs the list and adapter from an earlier first page;
					// onLastItemVisible requests a next page only once the adapter exists.
					mListFeedSummission.addAll(mListFeeds);
					mSubmissionFeedAdapter.notifyDataSetChanged();
				} else {
					mListFeedSummission = mListFeeds;
					mSubmissionFeedAdapter = new SubmissionFeedAdapter(mContext,
							mListFeeds, mContext.mImgFeedOptions);
					mListViewSubmission.setAdapter(mSubmissionFeedAdapter);
				}
				// A page of 15 or more items counts as full, so another may follow. Example: a
				// first page of 15 moves currentPageSubmission from 0 to 1 and allows paging, and
				// a following page of 7 is appended, then resets the page to 0 and stops paging.
				if (mListFeeds.size() >= 15) {
					currentPageSubmission++;
					isAllowAddPageSubmission = true;
				} else {
					currentPageSubmission = 0;
					isAllowAddPageSubmission = false;
					isStartAddingPageSubmission = false;
				}
			} else if (type == 3) {
				if (isAdMore) {
					mListFeedSupported.addAll(mListFeeds);
					mSupportedFeedAdapter.notifyDataSetChanged();
				} else {
					mListFeedSupported = mListFeeds;
					mSupportedFeedAdapter = new SubmissionFeedAdapter(mContext,
							mListFeeds, mContext.mImgFeedOptions);
					mListViewSupported.setAdapter(mSupportedFeedAdapter);
				}
				if (mListFeeds.size() >= 15) {
					currentPageSupported++;
					isAllowAddPageSupported = true;
				} else {
					currentPageSupported = 0;
					isAllowAddPageSupported = false;
					isStartAddingPageSupported = false;
				}
			} else if (type == 2) {
				if (isAdMore) {
					mListFeedCommented.addAll(mListFeeds);
					mCommentedFeedAdapter.notifyDataSetChanged();
				} else {
					mListFeedCommented = mListFeeds;
					mCommentedFeedAdapter = new SubmissionFeedAdapter(mContext,
							mListFeeds, mContext.mImgFeedOptions);
					mListViewCommented.setAdapter(mCommentedFeedAdapter);
				}
				if (mListFeeds.size() >= 15) {
					currentPageCommented++;
					isAllowAddPageCommented = true;
				} else {
					currentPageCommented = 0;
					isAllowAddPageCommented = false;
					isStartAddingPageCommented = false;
				}
			}
		} else {
			// An empty next page only ends paging under the items already shown, and the shared
			// no-result text is set only for the tab that is shown.
			if (type == mCurrentType && !isAdMore) {
				mTvNoResult.setVisibility(View.VISIBLE);
			}
			if (type == 1) {
				// For an empty next page the text changes but its visibility does not.
				if (type == mCurrentType) {
					mTvNoResult.setText(R.string.info_no_submission);
				}
				currentPageSubmission = 0;
				isAllowAddPageSubmission = false;
				isStartAddingPageSubmission = false;
			} else if (type == 3) {
				if (type == mCurrentType) {
					mTvNoResult.setText(R.string.info_no_supported);
				}
				currentPageSupported = 0;
				isAllowAddPageSupported = false;
				isStartAddingPageSupported = false;
			} else if (type == 2) {
				if (type == mCurrentType) {
					mTvNoResult.setText(R.string.info_no_commented);
				}
				currentPageCommented = 0;
				isAllowAddPageCommented = false;
				isStartAddingPageCommented = false;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement IProfileListener fails here at attach, with a
		// ClassCastException naming the activity.
		try {
			mCallback = (IProfileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IHomeListener");
		}
	}

	@Override
	public void onLastItemVisible() {
		if (mCurrentType == 1) {
			if (mSubmissionFeedAdapter != null) {
				if (isAllowAddPageSubmission
						&& !mListViewSubmission.isRefreshing()) {
					if (ApplicationUtils.isOnline(mContext)) {
						showFooterView();
						if (!isStartAddingPageSubmission) {
							isStartAddingPageSubmission = true;
							onLoadNextObject();
						}
					}
				} else {
					hideFooterView();
				}
			}
		} else if (mCurrentType == 2) {
			if (mCommentedFeedAdapter != null) {
				if (isAllowAddPageCommented
						&& !mListViewCommented.isRefreshing()) {
					if (ApplicationUtils.isOnline(mContext)) {
						showFooterView();
						if (!isStartAddingPageCommented) {
							isStartAddingPageCommented = true;
							onLoadNextObject();
						}
					}
				} else {
					hideFooterView();
				}
			}
		} else if (mCurrentType == 3) {
			if (mSupportedFeedAdapter != null) {
				if (isAllowAddPageSupported
						&& !mListViewSupported.isRefreshing()) {
					if (ApplicationUtils.isOnline(mContext)) {
						showFooterView();
						if (!isStartAddingPageSupported) {
							isStartAddingPageSupported = true;
							onLoadNextObject();
						}
					}
				} else {
					hideFooterView();
				}
			}
		}
	}

	/**
	 * Fetches the next page of the tab shown when the load starts, without the progress dialog;
	 * the footer marks the wait instead.
	 */
	private void onLoadNextObject() {
		if (ApplicationUtils.isOnline(mContext)) {
			// The tab is taken when the request starts, as in startLoadingPost.
			final int type = mCurrentType;
			mDBTask = new DBTask(new IDBTaskListener() {
				private ResultFeedObject mResultFeed;

				@Override
				public void onPreExcute() {
				}

				@Override
				public void onDoInBackground() {
					// This is the page setUpInfo raised after the last full page, e.g. 1 after a
					// first page of 15.
					int page = -1;
					if (type == 1) {
						page = currentPageSubmission;
					} else if (type == 3) {
						page = currentPageSupported;
					} else if (type == 2) {
						page = currentPageCommented;
					}
					if (page >= 0) {
						mResultFeed = CityzenNetUtils.getListFeedsBaseOn(
								mContext, page,
								SettingManager.getUserId(mContext), type);
					}

				}

				@Override
				public void onPostExcute() {
					// The tab's adding flag clears before the result is handled, whatever that
					// result is, so a later end-of-list event or pull refresh can start.
					if (type == 1) {
						isStartAddingPageSubmission = false;
					} else if (type == 3) {
						isStartAddingPageSupported = false;
					} else if (type == 2) {
						isStartAddingPageCommented = false;
					}
					// The footer is shared, so it is hidden even if another tab is now shown.
					hideFooterView();
					// On a null result the items already shown and the page counter stay, so
					// reaching the end again retries the same page.
					if (mResultFeed == null) {
						mContext.showToast(R.string.info_server_error);
					} else {

						if (type == 1) {
							// true makes setUpInfo append to the tab's existing list.
							checkFeedSubmission(mResultFeed, true);
						} else if (type == 2) {
							checkFeedCommented(mResultFeed, true);
						} else if (type == 3) {
							checkFeedSupported(mResultFeed, true);
						}

					}
				}
			});
			mDBTask.execute(new Void[0]);
		}
	}
}
