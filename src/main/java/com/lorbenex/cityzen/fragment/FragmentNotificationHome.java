/*
 * Shows the signed-in user's notifications in a pull-to-refresh list, loading them from the
 * network in pages of 15 and marking an item as viewed when it is tapped. The views are looked up
 * once in onStart, which then starts the first load. A pull-to-refresh or an external request
 * through the static isNeedRefresh flag reloads from page 0 and replaces the list. Scrolling to
 * the last item appends the next page. The isRefreshing, isStartAddingPage and isAllowAddPage
 * flags keep a full reload and a page load from running at the same time.
 */
package com.lorbenex.cityzen.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.TabNotificationActivity;
import com.lorbenex.cityzen.adapter.ListNotificationAdapter;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.INotiListener;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.NotificationObject;
import com.lorbenex.cityzen.object.ResultNotificationObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBCallback;
import com.lorbenex.net.task.IDBConstantURL;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.ApplicationUtils;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class FragmentNotificationHome extends Fragment implements
        ICityzenConstants, IDBConstantURL, View.OnClickListener,
        PullToRefreshBase.OnLastItemVisibleListener {

    public static final String TAG = FragmentNotificationHome.class
            .getSimpleName();

    /**
     * Static, so it is shared by every instance and can be set before this fragment exists;
     * onResume and findView clear it and onDestroy resets it.
     */
    public static boolean isNeedRefresh = false;
    public static boolean isNeedValidate = false;

    private TabNotificationActivity mContext;
    private View mRootView;

    /**
     * Guards findView so the views are looked up and the first load is started only on the first
     * onStart, not each time the fragment becomes visible again.
     */
    private boolean isFindView;

    private PullToRefreshListView mListView;
    protected ArrayList<NotificationObject> mListNotiObjects;
    protected ListNotificationAdapter mNotiAdapter;

    /**
     * Holds whichever task was started last, whether a full reload or a page load; onDestroy
     * cancels that one.
     */
    private DBTask mDBTask;

    /**
     * Index of the next page to request; a reload resets it to 0, and it is increased only after a
     * full page of 15 arrives and while it is below 10.
     */
    private int currentPage = 0;
    /**
     * True only when the last response held a full page, so onLastItemVisible may request another
     * one.
     */
    private boolean isAllowAddPage = false;
    /**
     * Set while a page load runs; a reload started at that point is refused with a toast.
     */
    private boolean isStartAddingPage = false;

    private RelativeLayout mFooterView;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarHeader;

    /**
     * Set when a reload starts and cleared on every result path, through resetView or the branch
     * with data.
     */
    private boolean isRefreshing;

    private TextView mTvNoResult;
    private INotiListener mCallback;

    /**
     * False until the first reload starts, despite its name; showLoading treats false as the first
     * load.
     */
    private boolean isFirstTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_notification_home,
                container, false);
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast in findView needs the host to be a TabNotificationActivity, whose typefaces and
        // avatar options are used below.
        if (!isFindView) {
            isFindView = true;
            findView();
        }
    }

    private void findView() {
        mContext = (TabNotificationActivity) getActivity();
        TextView mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
        mTvHeader.setTypeface(mContext.mTypeFaceBold);

        mTvNoResult = (TextView) mRootView.findViewById(R.id.tv_result);
        mTvNoResult.setTypeface(mContext.mTypeFaceRegular);

        mListView = (PullToRefreshListView) mRootView
                .findViewById(R.id.list_notifycation);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull that arrives while a reload already runs only ends the pull animation, so
                // no second request is sent.
                if (isRefreshing) {
                    mListView.onRefreshComplete();
                    return;
                } else {
                    if (isStartAddingPage) {
                        mContext.showToast(R.string.info_loading_more_noties);
                    } else {
                        // Clears the paging flags before the reload; startLoadingNotification
                        // would otherwise refuse to run while isStartAddingPage was set.
                        isAllowAddPage = false;
                        isStartAddingPage = false;
                        startLoadingNotification();
                    }
                }

            }
        });
        mListView.setOnLastItemVisibleListener(this);
        // Tapping an item first asks the host to show its detail, then marks it as viewed on the
        // server if it is still unread.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // position is shifted by one because of the pull-to-refresh header
                final NotificationObject mNotificationObject = mNotiAdapter
                        .getListNotificationObjects().get(position - 1);

                if (mCallback != null) {
                    mCallback.onShowDetailFeed(mNotificationObject.getType(),
                            mNotificationObject.getPostId());
                }

                // Only items whose viewed value is "0" are sent; after a successful update the
                // item is set to "1" so the adapter redraws it as read.
                if (mNotificationObject != null
                        && mNotificationObject.getViewed().equals("0")) {
                    DBListExcuteAction.getInstance().queueAction(
                            new IDBCallback() {
                                @Override
                                public void onAction() {
                                    ResultObject mResultObject = CityzenNetUtils
                                            .updateNoticeViewed(
                                                    mContext,
                                                    mNotificationObject
                                                            .getId());
                                    if (mResultObject != null
                                            && mResultObject.isSuccess()) {
                                        // The item and adapter change is posted through
                                        // runOnUiThread, so the list is changed on the UI thread
                                        // whatever thread onAction runs on.
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNotificationObject
                                                        .setViewed("1");
                                                mNotiAdapter
                                                        .notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });

        // The footer holds the "loading more" indicator, which onLastItemVisible and the page load
        // show and hide.
        mFooterView = (RelativeLayout) mRootView
                .findViewById(R.id.layout_footer);
        TextView mTvMessage = (TextView) mRootView
                .findViewById(R.id.tv_message);
        mTvMessage.setTypeface(mContext.mTypeFaceLight);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar2);
        mProgressBar.setVisibility(View.VISIBLE);

        mProgressBarHeader = (ProgressBar) mRootView
                .findViewById(R.id.progressBar3);
        mProgressBarHeader.setVisibility(View.VISIBLE);

        // The first load is also the refresh a push may have asked for before this tab opened.
        isNeedRefresh = false;
        startLoadingNotification();
    }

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

    /**
     * Redraws the current items without loading anything; onResume calls it when only
     * isNeedValidate is set.
     */
    public void notififyData() {
        if (mNotiAdapter != null) {
            mNotiAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These static flags are set from outside the fragment. A pending refresh takes priority
        // over a simple redraw, and each flag is consumed once.
        // A refresh asked for while a load still runs waits for a later resume.
        if (isNeedRefresh && !isRefreshing) {
            isNeedRefresh = false;
            startLoadingNotification();
        } else if (isNeedValidate) {
            isNeedValidate = false;
            notififyData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDBTask != null) {
            mDBTask.cancel(true);
            mDBTask = null;
        }
        if (mListNotiObjects != null) {
            mListNotiObjects.clear();
            mListNotiObjects = null;
        }
        isNeedRefresh = false;
        isNeedValidate = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Ends any load that shows a message instead of data: both progress bars go away, the message
     * is shown and isRefreshing is cleared so another reload can start.
     */
    private void resetView(String message) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarHeader.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mTvNoResult.setVisibility(View.VISIBLE);
        mTvNoResult.setText(message);
        isRefreshing = false;
    }

    private void dimissLoading() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarHeader.setVisibility(View.GONE);
    }

    /**
     * The first load hides the list and shows the centre progress bar; later reloads keep the
     * current list on screen and show only the header bar.
     */
    private void showLoading(boolean isFirstTime) {
        if (!isFirstTime) {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        mProgressBarHeader.setVisibility(View.VISIBLE);
        mTvNoResult.setVisibility(View.GONE);
    }

    /**
     * Reloads page 0 and replaces the whole list. A page load in progress or a missing connection
     * stops it before any request is sent, and with no connection the message appears at once.
     */
    public void startLoadingNotification() {
        if (isStartAddingPage) {
            mContext.showToast(R.string.info_loading_more_noties);
            return;
        }
        if (!ApplicationUtils.isOnline(mContext)) {
            mListView.onRefreshComplete();
            resetView(getString(R.string.info_lose_internet));
            return;
        }
        isRefreshing = true;
        // A reload always starts again from the first page, so paging restarts after it.
        currentPage = 0;
        mDBTask = new DBTask(new IDBTaskListener() {
            private ResultNotificationObject mResultObject;

            @Override
            public void onPreExcute() {
                // showLoading runs with the flag still false on the first load, then the flag is
                // set so every later reload keeps the list visible.
                showLoading(isFirstTime);
                if (!isFirstTime) {
                    isFirstTime = true;
                }
            }

            @Override
            public void onDoInBackground() {
                mResultObject = CityzenNetUtils.getListNotices(mContext,
                        currentPage, SettingManager.getUserId(mContext));
            }

            @Override
            public void onPostExcute() {
                dimissLoading();
                // Paging is switched off first and switched on again below only when this response
                // is a full page.
                isAllowAddPage = false;
                isStartAddingPage = false;
                mListView.onRefreshComplete();
                // A null result means no response could be parsed, so the generic server error is
                // shown.
                if (mResultObject == null) {
                    resetView(getString(R.string.info_server_error));
                } else {
                    String message = mResultObject.getMessage();
                    if (mResultObject.isSuccess()) {
                        ArrayList<NotificationObject> mListNewestNotiObjects = mResultObject
                                .getListNotificationObjects();
                        if (mListNewestNotiObjects != null
                                && mListNewestNotiObjects.size() > 0) {
                            isRefreshing = false;
                            // The new list replaces the old one; the adapter is created once and
                            // only gets its data swapped on later reloads.
                            mListNotiObjects = mListNewestNotiObjects;
                            mListView.setVisibility(View.VISIBLE);
                            if (mNotiAdapter == null) {
                                mNotiAdapter = new ListNotificationAdapter(
                                        mContext, mListNewestNotiObjects,
                                        mContext.mAvatarOptions);
                                mListView.setAdapter(mNotiAdapter);
                            } else {
                                mNotiAdapter
                                        .setListNotificationObjects(mListNewestNotiObjects);
                            }
                            // With pages of 15, page 0 full moves currentPage to 1; a full page 9
                            // moves it to 10, and a full page 10 leaves paging off, so at most 11
                            // pages (165 items) are loaded.
                            if (mListNewestNotiObjects.size() == 15
                                    && currentPage < 10) {
                                isAllowAddPage = true;
                                currentPage++;
                            }
                        } else {
                            // An empty result empties the adapter too, so old items do not stay
                            // under the "no notification" message.
                            resetView(getString(R.string.info_no_notification));
                            if (mNotiAdapter != null) {
                                mListNewestNotiObjects = new ArrayList<NotificationObject>();
                                mNotiAdapter
                                        .setListNotificationObjects(mListNewestNotiObjects);
                            }
                        }
                    } else {
                        resetView(message);
                    }
                }
            }
        });
        mDBTask.execute();
    }

    /**
     * The host must implement INotiListener; otherwise the cast fails here and the fragment cannot
     * be attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (INotiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IHomeListener");
        }
    }

    /**
     * Called each time the last row comes into view; it only starts a page load when paging is
     * allowed, no reload runs and a connection exists.
     */
    @Override
    public void onLastItemVisible() {
        if (mNotiAdapter != null) {
            // Paging is not started while a refresh is in progress, and isStartAddingPage
            // stops repeated last-item events from launching duplicate requests.
            if (isAllowAddPage && !isRefreshing && !mListView.isRefreshing()) {
                if (ApplicationUtils.isOnline(mContext)) {
                    showFooterView();
                    if (!isStartAddingPage) {
                        isStartAddingPage = true;
                        onLoadNextNotiObject();
                    }
                }
            } else {
                // Without paging, or during a reload, the footer is hidden so no loading indicator
                // stays visible.
                hideFooterView();
            }
        }
    }

    /**
     * Loads page currentPage and appends it to the adapter, unlike a reload, which replaces the
     * list.
     */
    private void onLoadNextNotiObject() {
        // Paging needs a connection, not a location. The early return clears isStartAddingPage
        // so that a later scroll can try again.
        if (!ApplicationUtils.isOnline(mContext)) {
            mListView.onRefreshComplete();
            isStartAddingPage = false;
            return;
        }
        mDBTask = new DBTask(new IDBTaskListener() {
            private ResultNotificationObject mResultObject;

            @Override
            public void onPreExcute() {
            }

            @Override
            public void onDoInBackground() {
                mResultObject = CityzenNetUtils.getListNotices(mContext,
                        currentPage, SettingManager.getUserId(mContext));
            }

            @Override
            public void onPostExcute() {
                // Clears the guard on every result path so the next last-item event can start the
                // next page.
                isStartAddingPage = false;
                hideFooterView();
                if (mResultObject == null) {
                    mContext.showToast(R.string.info_server_error);
                } else {
                    String message = mResultObject.getMessage();
                    if (mResultObject.isSuccess()) {
                        ArrayList<NotificationObject> mListNewestNotiObjects = mResultObject
                                .getListNotificationObjects();
                        if (mListNewestNotiObjects != null
                                && mListNewestNotiObjects.size() > 0) {
                            // Each new item goes through the adapter, and one notifyDataSetChanged
                            // then redraws the longer list.
                            for (NotificationObject mNotiObject : mListNewestNotiObjects) {
                                mNotiAdapter.addNotiObject(mNotiObject);
                            }
                            mNotiAdapter.notifyDataSetChanged();
                            // Keeps the fragment's list reference pointing at the adapter's list
                            // after items were appended.
                            mListNotiObjects = mNotiAdapter
                                    .getListNotificationObjects();
                            // Uses the same rule as a reload: only a full page of 15 while
                            // currentPage is below 10 allows another page; a short or empty page
                            // ends paging.
                            if (mListNewestNotiObjects.size() == 15
                                    && currentPage < 10) {
                                isAllowAddPage = true;
                                currentPage++;
                            } else {
                                isAllowAddPage = false;
                            }
                        } else {
                            isAllowAddPage = false;
                        }
                    } else {
                        // A failure with no message from the server shows the generic server error
                        // instead of an empty toast.
                        if (StringUtils.isEmptyString(message)) {
                            message = getString(R.string.info_server_error);
                        }
                        mContext.showToast(message);
                    }
                }
            }
        });
        mDBTask.execute();
    }
}
