/*
 * Hosts the home tab as a stack of screens in one container: the feed list declared in the layout
 * sits at the bottom, and feed detail, map detail and comment fragments are added over it. Each
 * show method packs an argument bundle with the post id and the tag or view id of the screen
 * beneath. It then records the fragment through the inherited addFragment, adds it under a fixed
 * tag and hides the screen beneath in the same transaction. The back key is offered to the
 * inherited backStack first, and sharing goes to Facebook or Twitter by type.
 */
package com.lorbenex.cityzen;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lorbenex.abtractclass.fragment.IDBFragmentConstants;
import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.cyinterface.IHomeListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentDetailFeed;
import com.lorbenex.cityzen.fragment.FragmentDetailFeedInMap;
import com.lorbenex.cityzen.fragment.FragmentListComment;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.ShareActionUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TabHomeActivity extends DBFragmentActivity implements ICityzenConstants, IHomeListener,IDBFragmentConstants {

	public static final String TAG = TabHomeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createArrayFragment();
		setContentView(R.layout.tab_home);
	}

	@Override
	public void onDestroyData() {
		super.onDestroyData();
		// These singletons are shared with TabMapActivity, which makes the same calls in its own
		// onDestroyData.
		ImageLoader.getInstance().stop();
		TotalDataManager.getInstance().onDestroy();
		DBListExcuteAction.getInstance().onDestroy();
		SettingManager.setOnline(this, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When backStack pops a screen the key is consumed; otherwise it falls through to the
			// default handling.
			if (backStack(null)) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onShowDetailFeed(String post_id) {
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		FragmentDetailFeed mFragment = new FragmentDetailFeed();
		Bundle mBundle = new Bundle();
		// The screen beneath is named by view id with an empty tag, while the map-detail path
		// below passes a tag and -1 for the id.
		mBundle.putString("name_fragment", "");
		mBundle.putInt("id_fragment", R.id.fragment_home_feed);
		mBundle.putString("post_id", post_id);
		mFragment.setArguments(mBundle);
		// Recorded through the inherited addFragment in addition to being added to the fragment
		// manager below.
		addFragment(mFragment);
		mTransaction.add(R.id.layout_home_container, mFragment, "TAG_HOME_DETAIL_FEED");
		// Hiding instead of replacing leaves the feed list added, with its views kept, beneath the
		// detail.
		mTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_feed));
		mTransaction.commit();
	}

	@Override
	public void onShowDetailFeedInMap(String post_id) {
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		FragmentDetailFeedInMap mFragment = new FragmentDetailFeedInMap();
		Bundle mBundle = new Bundle();
		// Expects the feed detail to be present: its tag is both passed as the screen beneath and
		// looked up for hiding.
		mBundle.putString("name_fragment", "TAG_HOME_DETAIL_FEED");
		mBundle.putInt("id_fragment", -1);
		mBundle.putString("post_id", post_id);
		mFragment.setArguments(mBundle);
		addFragment(mFragment);
		mTransaction.add(R.id.layout_home_container, mFragment, "TAG_HOME_DETAIL_FEED_INMAP");
		mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_HOME_DETAIL_FEED"));
		mTransaction.commit();
	}

	@Override
	public void onShowDetailComment(String nameFragment, int idFragment, String post_id, int numberCmt) {
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		FragmentListComment mFragment = new FragmentListComment();
		Bundle mBundle = new Bundle();
		mBundle.putString("name_fragment", nameFragment);
		mBundle.putInt("id_fragment", idFragment);
		mBundle.putString("post_id", post_id);
		mBundle.putInt("number_comment", numberCmt);
		mFragment.setArguments(mBundle);
		addFragment(mFragment);
		mTransaction.add(R.id.layout_home_container, mFragment, "TAG_HOME_COMMENT");
		// Whichever screen is on top is hidden: first the map detail (opened over the feed
		// detail), then the feed detail, and otherwise the feed list itself.
		if (getSupportFragmentManager().findFragmentByTag("TAG_HOME_DETAIL_FEED_INMAP") != null) {
			mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_HOME_DETAIL_FEED_INMAP"));
		} else if (getSupportFragmentManager().findFragmentByTag("TAG_HOME_DETAIL_FEED") != null) {
			mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_HOME_DETAIL_FEED"));
		} else {
			mTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_home_feed));
		}
		mTransaction.commit();
	}

	@Override
	public void onEditDetailFeed(String post_id) {
	}

	@Override
	public void onShare(FeedObject mFeedObjec, int type) {
		// Only the first media entry is used, so with three media items the second and third never
		// appear; with no media or an empty first entry nothing is shared.
		String link_share = "";
		ArrayList<String> list_media = mFeedObjec.getListMedias();
		if (list_media != null && list_media.size() > 0) {
			link_share = list_media.get(0);
		}
		if (!StringUtils.isEmptyString(link_share)) {
			switch (type) {
			case 2:
				// Type 2: the content URL is the string made by formatting
				// R.string.format_link_app with the package name, and the feed's first media link
				// becomes the image.
				ShareLinkContent mContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(String.format(getString(R.string.format_link_app), getPackageName())))
						.setContentDescription(mFeedObjec.getDescription())
						.setContentTitle(getString(R.string.info_fb_caption)).setImageUrl(Uri.parse(link_share))
						.build();
				ShareDialog mShareDialog = new ShareDialog(TabHomeActivity.this);
				// When the Facebook dialog can't present this content the share is dropped with no
				// message.
				boolean canShare = mShareDialog.canShow(mContent);
				if (canShare) {
					mShareDialog.show(mContent);
				}
				break;
			case 3:
				// Type 3: four newline-separated lines, caption, media link, description and the
				// formatted app link, passed as one text to ShareActionUtils.
				StringBuilder mBd = new StringBuilder();
				mBd.append(getString(R.string.info_fb_caption)).append("\n").append(link_share).append("\n")
						.append(mFeedObjec.getDescription()).append("\n")
						.append(String.format(getString(R.string.format_link_app), getPackageName()));
				ShareActionUtils.shareToTwitter(TabHomeActivity.this, mBd.toString());
				break;
			default:
				break;
			}
		}
	}
}
