/*
 * Shows a paged, pull-to-refresh list of feed posts around a location, fetching each page in the
 * background through DBTask and CityzenNetUtils.getListFeeds. The first load starts from onStart
 * via findView. Pull-to-refresh, and onResume when the static isNeedRefresh flag is set, call
 * startLoadingFeed, which reloads from page 0. Reaching the last item calls onLoadNextFeedObject,
 * which appends the next page. The flags isRefreshing, isStartAddingPage and isAllowAddPage, with
 * currentPage, keep a reload and a page append from running together. Each loaded list is stored
 * in TotalDataManager, and adapter actions for share, detail and comment go to the host activity
 * as an IHomeListener.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabHomeActivity;
import com.lorbenex.cityzen.adapter.ListFeedAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IHomeListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.dataMng.ProcessActionUtils;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.ResultFeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class FragmentHomeFeed extends Fragment implements ICityzenConstants,IDBConstantURL,
View.OnClickListener, PullToRefreshBase.OnLastItemVisibleListener, ListFeedAdapter.OnFeedListener {
	public static final String TAG = FragmentHomeFeed.class.getSimpleName();
	/**
	 * Delay in milliseconds between retries while no location is known.
	 */
	private final static long UPDATE_TIME = 5000;
	/**
	 * Attempt count at which startLoadingFeed stops waiting for a location; showResult and
	 * dimissLoading reset the count to 0.
	 */
	private static final int MAX_TIMEOUT = 5;

	private View mRootView;

	private PullToRefreshListView mListView;

	protected ArrayList<FeedObject> mListFeedObjects;
	protected ListFeedAdapter mFeedAdapter;

	private DBTask mDBTask;
	private TabHomeActivity mContext;
	private boolean isFindView;
	/**
	 * Static, so shared by every instance; set from outside, read and cleared in onResume, and
	 * cleared again in onDestroy.
	 */
	public static boolean isNeedRefresh = false;
	public static boolean isNeedValidate = false;

	private IHomeListener mCallback;

	/**
	 * True from the start of a reload, including location retries, until a result message or a
	 * non-empty list is shown; while true, paging is refused and a pull gesture just completes.
	 */
	private boolean isRefreshing;

	private RelativeLayout mFooterView;
	private ProgressBar mProgressBar, mProgressBarHeader;
	private TextView mTvResult;

	private Handler mHandler = new Handler();
	/**
	 * Location retries made by the current reload.
	 */
	private int count = 0;
	/**
	 * Stays false until the first load begins; while false, showLoading hides the list behind the
	 * full progress bar, and afterwards only the header spinner shows.
	 */
	private boolean isFirstTime;

	/**
	 * Zero-based page sent to the server; it advances only after a page of exactly 5 items and
	 * never goes past 20.
	 */
	private int currentPage = 0;
	/**
	 * True only when the last load returned a full page, so another page may exist.
	 */
	private boolean isAllowAddPage = false;
	/**
	 * True while a page append is pending; it blocks reloads and repeated append requests.
	 */
	private boolean isStartAddingPage = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_home_feed, container,
				false);
		return mRootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// findView sets listeners and starts the first load, so it must run only once even though
		// onStart repeats.
		if (!isFindView) {
			isFindView = true;
			findView();
		}
	}
	
	private void findView() {
		mContext = (TabHomeActivity) getActivity();
		mListView = (PullToRefreshListView) mRootView.findViewById(R.id.list_feed);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A reload already running just ends the pull gesture; a pending append shows a
				// toast instead of reloading.
				if(isRefreshing) {
					mListView.onRefreshComplete();
				} else if(isStartAddingPage) {
					mContext.showToast(R.string.info_loading_more_issues);
				} else {
					// Paging state is cleared before a reload so a stale next page is not
					// requested.
					isAllowAddPage = false;
					isStartAddingPage = false;
					startLoadingFeed();
				}
			}
		});
		mListView.setOnLastItemVisibleListener(this);
		
		mTvResult = (TextView) mRootView.findViewById(R.id.tv_result);
		mTvResult.setTypeface(mContext.mTypeFaceRegular);
		
		mFooterView = (RelativeLayout) mRootView.findViewById(R.id.layout_footer);
		TextView tvLoading = (TextView) mRootView.findViewById(R.id.tv_message);
		tvLoading.setTypeface(mContext.mTypeFaceLight);
		
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar2);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mProgressBarHeader = (ProgressBar) mRootView.findViewById(R.id.progressBar3);
		mProgressBarHeader.setVisibility(View.VISIBLE);
		
		startLoadingFeed();
	}
	
	private void showFooterView() {
		if(mFooterView.getVisibility() != View.VISIBLE) {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideFooterView() {
		if(mFooterView.getVisibility() == View.VISIBLE) {
			mFooterView.setVisibility(View.GONE);
		}
	}
	
	public void notififyData() {
		if(mFeedAdapter != null) {
			mFeedAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set from outside through the static flags; a reload takes precedence over a plain
		// redraw, and one asked for while a load still runs waits for a later resume.
		if(isNeedRefresh && !isRefreshing) {
			isNeedRefresh = false;
			startLoadingFeed();
		} else if(isNeedValidate) {
			isNeedValidate = false;
			notififyData();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDBTask != null) {
			mDBTask.cancel(true);
			mDBTask = null;
		}
		
		if(mListFeedObjects != null) {
			mListFeedObjects.clear();
			mListFeedObjects = null;
		}
		
		if(mFeedAdapter != null) {
			mFeedAdapter.onDestroy();
		}
		
		isNeedRefresh = false;
		isNeedValidate = false;
		
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}
	
	/**
	 * Replaces the spinners with a message and ends the reload state; the list stays visible so
	 * pull-to-refresh remains available.
	 */
	private void showResult(String message) {
		mProgressBar.setVisibility(View.GONE);
		mProgressBarHeader.setVisibility(View.GONE);
		mTvResult.setVisibility(View.VISIBLE);
		mTvResult.setText(message);
		mListView.setVisibility(View.VISIBLE);
		isRefreshing = false;
		
		count = 0;
	}
	
	private void dimissLoading() {
		mProgressBar.setVisibility(View.GONE);
		mProgressBarHeader.setVisibility(View.GONE);
		mTvResult.setVisibility(View.GONE);
		
		count = 0;
	}
	
	/**
	 * On the very first load the list is hidden behind the full progress bar; later loads only
	 * show the header spinner above the existing list.
	 */
	private void showLoading(boolean isFirstTime) {
		if(!isFirstTime) {
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		
		mProgressBarHeader.setVisibility(View.VISIBLE);
		mTvResult.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads page 0. The saved setting location is preferred over the current location. Offline,
	 * a message is shown. With no location, count goes 1 to 4 with a retry posted 5 s apart each
	 * time, and at count 5 it gives up with the no-issues message, so about 20 s of waiting in
	 * total.
	 */
	public void startLoadingFeed() {
		if(isStartAddingPage) {
			mContext.showToast(R.string.info_loading_more_issues);
			return;
		}
		
		Location mLocation = TotalDataManager.getInstance().getSettingLocation();
		if(mLocation == null) {
			mLocation = TotalDataManager.getInstance().getCurrentLocation();
		}
		
		if(!ApplicationUtils.isOnline(mContext)) {
			mListView.onRefreshComplete();
			showResult(getString(R.string.info_lose_internet));
		} else {
			// Set before the location check so paging stays blocked during retries too.
			isRefreshing = true;
			currentPage = 0;
			if(mLocation == null) {
				// No location yet: retry a few times before giving up
				count ++;
				DBLog.d(TAG, "===============>count timeout=" + count);
				if(count < MAX_TIMEOUT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startLoadingFeed();
						}
					}, UPDATE_TIME);
				} else {
					mListView.onRefreshComplete();
					showResult(getString(R.string.info_no_issues));
				}
			} else {
				final Location mFinalLocation = mLocation;
				// Drops any pending location retry so it cannot start a second reload.
				mHandler.removeCallbacksAndMessages(null);
				mDBTask = new DBTask(new IDBTaskListener() {
					private ResultFeedObject mResultObject;
					@Override
					public void onPreExcute() {
						showLoading(isFirstTime);
						
						if(!isFirstTime) {
							isFirstTime = true;
						}
					}
					
					@Override
					public void onDoInBackground() {
						String type = SettingManager.getUserType(mContext);
						int contractorMode = 0;
						// Contractor mode is 1 only for the user type "contractor", otherwise 0.
						if(type.equals("contractor")) {
							contractorMode = 1;
						}
						mResultObject = CityzenNetUtils.getListFeeds(mContext, currentPage, mFinalLocation, 
								SettingManager.getRadius(mContext),
								SettingManager.getUserId(mContext), contractorMode);
					}
					
					@Override
					public void onPostExcute() {
						dimissLoading();
						// Runs for every outcome, so a failed reload also leaves paging closed
						// until a full page arrives.
						isAllowAddPage = false;
						isStartAddingPage = false;
						mListView.onRefreshComplete();
						if(mResultObject == null) {
							showResult(getString(R.string.info_server_error));
						} else {
							String msg = mResultObject.getMessage();
							boolean isSuccess = mResultObject.isSuccess();
							if(isSuccess) {
								ArrayList<FeedObject> mListNewestFeedObjects = mResultObject
										.getListFeedObjects();
								if(mListNewestFeedObjects != null && mListNewestFeedObjects.size() > 0) {
									isRefreshing = false;
									mListFeedObjects = mListNewestFeedObjects;
									mListView.setVisibility(View.VISIBLE);
									// The adapter is created once and reused; later reloads only
									// swap its list.
									if(mFeedAdapter == null) {
										mFeedAdapter = new ListFeedAdapter(mContext, mListNewestFeedObjects, mContext.mImgFeedOptions);
										mListView.setAdapter(mFeedAdapter);
										mFeedAdapter.setOnFeedListener(FragmentHomeFeed.this);
									} else {
										mFeedAdapter.setListFeedObjects(mListNewestFeedObjects);
									}
									// A full page opens paging. For example, 5 items on page 0 set
									// currentPage to 1 and allow paging; 3 items leave paging
									// closed, since it was reset above.
									if(mListFeedObjects.size() == 5 && currentPage < 20) {
										isAllowAddPage = true;
										currentPage += 1;
									}
									TotalDataManager.getInstance().setListFeedObjects(mListFeedObjects);
								} else {
									showResult(getString(R.string.info_no_issues));
									if(mFeedAdapter != null) {
										// An empty result also empties a list already on screen;
										// without an adapter nothing is shown but the message.
										mListFeedObjects = new ArrayList<FeedObject>();
										mFeedAdapter.setListFeedObjects(mListFeedObjects);
									}
								}
							} else {
								showResult(msg);
							}
						}
					}
				});
				mDBTask.execute();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement IHomeListener; otherwise attaching fails with a
		// ClassCastException naming the activity.
		try {
			mCallback = (IHomeListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IHomeListener");
		}
	}

	@Override
	public void onLastItemVisible() {
		if(mFeedAdapter != null) {
			
			// Paging is blocked until a full page has been loaded and while a reload or a
			// pull-to-refresh runs, so the two loads never overlap.
			if(!isAllowAddPage || isRefreshing || mListView.isRefreshing()) {
				hideFooterView();
				return;
			}
			// Offline, nothing is requested and the footer state is left as it is.
			if(ApplicationUtils.isOnline(mContext)) {
				showFooterView();
				// The list can report its last item several times; only the first starts an
				// append.
				if(!isStartAddingPage) {
					isStartAddingPage = true;
					onLoadNextFeedObject();
				}
			}
		}
	}
	
	/**
	 * Appends page currentPage to the adapter. Offline or with no location, it only clears
	 * isStartAddingPage so a later scroll can try again.
	 */
	private void onLoadNextFeedObject() {
		Location mLocation = TotalDataManager.getInstance().getSettingLocation();
		DBLog.d(TAG, "=================>settinglocation=" + mLocation);
		if(mLocation == null) {
			mLocation = TotalDataManager.getInstance().getCurrentLocation();
		}
		final Location mFinalLocation = mLocation;
		
		if(!ApplicationUtils.isOnline(mContext)) {
			mListView.onRefreshComplete();
			isStartAddingPage = false;
		} else if(mLocation == null){
			isStartAddingPage = false;
		} else {
			mDBTask = new DBTask(new IDBTaskListener() {
				private ResultFeedObject mResultObject;
				@Override
				public void onPreExcute() {

				}
				
				@Override
				public void onDoInBackground() {
					String type = SettingManager.getUserType(mContext);
					int contractorMode = 0;
					if(type.equals("contractor")) {
						contractorMode = 1;
					}
					mResultObject = CityzenNetUtils.getListFeeds(mContext, currentPage, mFinalLocation, 
							SettingManager.getRadius(mContext),
							SettingManager.getUserId(mContext), contractorMode);
				}
				
				@Override
				public void onPostExcute() {
					// Cleared first so another append or a reload can start whatever the outcome.
					isStartAddingPage = false;
					hideFooterView();
					if(mResultObject == null) {
						mContext.showToast(R.string.info_server_error);
					} else {
						String msg = mResultObject.getMessage();
						boolean isSuccess = mResultObject.isSuccess();
						if(isSuccess) {
							ArrayList<FeedObject> mListNewestFeedObjects = mResultObject
									.getListFeedObjects();
							if(mListNewestFeedObjects != null && mListNewestFeedObjects.size() > 0) {
								
								// Items are added one by one and the list is redrawn once
								// afterwards.
								for(FeedObject mFeedObject : mListNewestFeedObjects) {
									mFeedAdapter.addFeedObject(mFeedObject);
								}
								mFeedAdapter.notifyDataSetChanged();
								// Taken back from the adapter so the fragment and TotalDataManager
								// hold the merged list, not just the new page.
								mListFeedObjects = mFeedAdapter.getListFeedObjects();
								TotalDataManager.getInstance().setListFeedObjects(mListFeedObjects);
								// Same paging rule as a reload: fewer than 5 new items, or page 20
								// reached, closes paging.
								if(mListNewestFeedObjects.size() == 5 && currentPage < 20) {
									isAllowAddPage = true;
									currentPage += 1;
								} else {
									isAllowAddPage = false;
								}
							} else {
								isAllowAddPage = false;
							}
						} else {
							// An empty server message falls back to the generic server error text.
							if(StringUtils.isEmptyString(msg)) {
								msg = getString(R.string.info_server_error);
							}
							mContext.showToast(msg);
						}
					}
				}
			});
			mDBTask.execute();
		}
	}

	@Override
	public void onShare(FeedObject mFeedObject, int type) {
		if(mCallback != null) {
			mCallback.onShare(mFeedObject, type);
		}
	}

	@Override
	public void onShowDetail(FeedObject mFeedObject) {
		if(mCallback != null) {
			// Only the post id is passed to the host.
			mCallback.onShowDetailFeed(mFeedObject.getId());
		}
	}

	@Override
	public void onShowComment(FeedObject mFeedObject) {
		if(mCallback != null) {
			// Passes an empty first argument and this fragment's container id along with the post
			// id and comment.
			mCallback.onShowDetailComment("", R.id.fragment_home_feed, mFeedObject.getId(), mFeedObject.getComment());
		}
	}

	@Override
	public void onDeleteFeed(final FeedObject mFeedObject) {
		// On confirmation the post is removed from the shown list under a lock on that list, the
		// list is redrawn, and the shortened list is stored in TotalDataManager.
		ProcessActionUtils.deletePost(mContext, mFeedObject, new IDBCallback() {
			@Override
			public void onAction() {
				if(mListFeedObjects != null) {
					synchronized (mListFeedObjects) {
						mListFeedObjects.remove(mFeedObject);
						if(mFeedAdapter != null) {
							mFeedAdapter.notifyDataSetChanged();
						}
						TotalDataManager.getInstance().setListFeedObjects(mListFeedObjects);
					}
				}
			}
		});
	}

	@Override
	public void onUpdateStatus(final FeedObject mFeedObject, String status) {
		// The callback only redraws the list so the post's new status appears.
		ProcessActionUtils.updateStatus(mContext, mFeedObject, status, new IDBCallback() {
			@Override
			public void onAction() {
				if(mFeedAdapter != null) {
					mFeedAdapter.notifyDataSetChanged();
				}
				notififyData();
			}
		});
	}
}
