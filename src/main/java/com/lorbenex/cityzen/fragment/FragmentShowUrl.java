/*
 * Fetches a list of pages in the background, shows each page as a button, and opens the chosen
 * page in a WebView inside the same fragment. findView wires the views and starts the fetch at its
 * end, and setUpLayout builds the buttons once the fetch succeeds. Three views take turns being
 * visible: the scrolling list of buttons, the WebView and a progress bar. The back button and
 * onPageFinished both read the WebView's visibility to decide what to show next.
 */
package com.lorbenex.cityzen.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.cityzen.DBFragmentActivity;
import com.lorbenex.cityzen.R;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.dataMng.CityzenNetUtils;
import com.lorbenex.cityzen.object.AboutUsObject;
import com.lorbenex.cityzen.object.PageObject;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBTaskListener;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.ResolutionUtils;
import com.lorbenex.utils.StringUtils;

import java.util.ArrayList;

public class FragmentShowUrl extends DBFragment implements
		ICityzenConstants {
	public static final String TAG = FragmentShowUrl.class.getSimpleName();

	/**
	 * Host activity, set in findView. It supplies the typefaces, toasts, progress dialog and back
	 * navigation.
	 */
	private DBFragmentActivity mContext;
	private TextView mTvHeader;
	private Button mBtBack;
	private LinearLayout mLayoutLinear;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ScrollView mScrollView;

	/**
	 * Read from the "url" argument. setUpWebView declares its own local of the same name, taken
	 * from the page object, and loads that instead.
	 */
	private String mNameUrl;
	private String mNameHeader;
	/**
	 * Result of the fetch, assigned in onDoInBackground and read in onPostExcute, by the back
	 * button and by setUpLayout. It stays null until the fetch returns, and also when the fetch
	 * fails.
	 */
	protected AboutUsObject mAboutUsObject;

	@Override
	public void onExtractData() {
		super.onExtractData();
		Bundle mBundle = getArguments();
		if (mBundle != null) {
			mNameUrl = mBundle.getString("url");
			mNameHeader = mBundle.getString("KEY_HEADER");
			DBLog.d(TAG, "=============>nameUrl=" + mNameUrl);
		}
	}

	@Override
	public void onDestroy() {

		try {
			// mWebView is only assigned in findView. If the fragment is destroyed before that
			// runs, this throws a NullPointerException, which the catch absorbs so super.onDestroy
			// still runs.
			mWebView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public View onInflateLayout(LayoutInflater mInflater, ViewGroup mContainer,
			Bundle mSavedInstanceState) {
		// Inflated with no parent, so the root's layout params are not resolved against a
		// container.
		return mInflater.inflate(R.layout.fragment_show_url, null);
	}

	@Override
	public void findView() {

		mContext = (DBFragmentActivity) getActivity();
		mTvHeader = (TextView) mRootView.findViewById(R.id.tv_header);
		mTvHeader.setTypeface(mContext.mTypeFaceBold);
		if (!StringUtils.isEmptyString(mNameHeader)) {
			mTvHeader.setText(mNameHeader);
		}

		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar1);
		mBtBack = (Button) mRootView.findViewById(R.id.btn_back);
		mBtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Return from the web page to the page list when there is one
				if (mWebView.getVisibility() != View.GONE) {

					// The page list exists only after a successful fetch. Without it, back leaves
					// the fragment even while a page is showing.
					if (mAboutUsObject != null && mAboutUsObject.getListPageObjects() != null) {
						mScrollView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						mWebView.setVisibility(View.GONE);
						return;
					}

				}
				// Reached when the WebView is hidden because the page list is showing, or when
				// there is no page list.
				mContext.backStack(null);
			}
		});

		mScrollView = (ScrollView) mRootView
				.findViewById(R.id.scroll_info_button);
		mLayoutLinear = (LinearLayout) mRootView
				.findViewById(R.id.layout_info_button);

		

		mWebView = (WebView) mRootView.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);

				// A page left with back before it finished stays hidden behind the page list.
				if (mWebView.getVisibility() == View.GONE)
					return;
				// The page becomes visible only once loading ends. Until then setUpWebView keeps
				// it INVISIBLE behind the progress bar.
				mWebView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}

		});
		// Starts GONE so the back button treats the first screen as the page list.
		mWebView.setVisibility(View.GONE);
		
		// Called last because the task's callbacks and the buttons it leads to use the views
		// assigned above.
		startGetPages();

	}
	
	
	

	public void setUpLayout() {
		if (mAboutUsObject != null) {
			ArrayList<PageObject> mListPages = mAboutUsObject.getListPageObjects();
			if (mListPages != null && mListPages.size() > 0) {
				// Each page becomes a full-width 50dp button, and every button after the first
				// gets a 10dp top margin. With three pages, their tops fall at 0, 60 and 120 dp.
				for (int i = 0; i < mListPages.size(); i++) {
					// Final so that each click listener captures its own page.
					final PageObject mPageObject = mListPages.get(i);
					Button mButton = new Button(mContext);
					LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							(int) ResolutionUtils.convertDpToPixel(mContext, 50));
					mButton.setTextColor(mContext.getResources().getColor(R.color.white));
					if (i > 0) {
						mLayoutParams.topMargin = (int) ResolutionUtils
								.convertDpToPixel(mContext, 10);
					}

					mLayoutLinear.addView(mButton, mLayoutParams);
					mButton.setTypeface(mContext.mTypeFaceRegular);
					mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					mButton.setText(mPageObject.getTitle());
					mButton.setBackgroundColor(mContext.getResources().getColor(R.color.main_color));
					mButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							setUpWebView(mPageObject);							
						}
					});
				}
			}
		}
		
	}
	
	private void setUpWebView(PageObject mPageObject) {
		String mNameUrl = mPageObject.getUrl();
		if (StringUtils.isEmptyString(mNameUrl)
				|| !mNameUrl.startsWith("http")) {
			mProgressBar.setVisibility(View.GONE);
			mScrollView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			mContext.showToast("Invalid url!Please try again later");

		} else {
			mScrollView.setVisibility(View.GONE);
			// INVISIBLE rather than GONE, so onPageFinished and the back button treat the page as
			// open while it loads.
			mWebView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);

			mWebView.loadUrl(mNameUrl);

		}
	}

	private void startGetPages() {

		DBTask mDBTask = new DBTask(new IDBTaskListener() {

			@Override
			public void onPreExcute() {
				mContext.showProgressDialog();
			}

			@Override
			public void onDoInBackground() {
				// Only the result is stored here; every view change waits for onPostExcute.
				mAboutUsObject = CityzenNetUtils.getAboutUsObject(mContext);

			}

			@Override
			public void onPostExcute() {
				mContext.dimissProgressDialog();
				if (mAboutUsObject == null) {
					mContext.showToast(R.string.info_server_error);
				} else {
					String message = mAboutUsObject.getMessage();
					if (mAboutUsObject.isSuccess()) {
						mScrollView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						setUpLayout();
					} else {
						// A failed response with no message falls back to the generic server-error
						// string.
						if (StringUtils.isEmptyString(message)) {
							message = mContext.getString(R.string.info_server_error);
						}

						mContext.showToast(message);
					}
				}

			}
		});
		mDBTask.execute();
	}

}
