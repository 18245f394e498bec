/*
 * Mirrors the home tab's screen stack for the map tab: the map home fragment from the layout sits
 * at the bottom of the map container, and feed detail, map detail and comment fragments are added
 * over it under TAG_MAP_ tags. Show methods pass the post id and the tag or view id of the screen
 * beneath, record the fragment with addFragment and hide that screen in the same transaction. Back
 * goes to backStack first, and sharing and teardown match TabHomeActivity.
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

public class TabMapActivity extends DBFragmentActivity implements ICityzenConstants, IHomeListener,IDBFragmentConstants {

	public static final String TAG = TabMapActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createArrayFragment();
		setContentView(R.layout.tab_map);
	}

	@Override
	public void onDestroyData() {
		super.onDestroyData();
		// Makes the same singleton calls as TabHomeActivity.onDestroyData.
		ImageLoader.getInstance().stop();
		TotalDataManager.getInstance().onDestroy();
		DBListExcuteAction.getInstance().onDestroy();
		SettingManager.setOnline(this, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A popped screen consumes the key; with nothing to pop, default handling runs.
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
		mBundle.putString("name_fragment", "");
		// The map home fragment is the screen beneath, named by view id with an empty tag.
		mBundle.putInt("id_fragment", R.id.fragment_map_home);
		mBundle.putString("post_id", post_id);
		mFragment.setArguments(mBundle);
		addFragment(mFragment);
		mTransaction.add(R.id.layout_map_container, mFragment, "TAG_MAP_DETAIL_FEED");
		// Hidden rather than removed so the map keeps its views while the detail is shown.
		mTransaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_map_home));
		mTransaction.commit();
	}

	@Override
	public void onShowDetailFeedInMap(String post_id) {
		FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
		FragmentDetailFeedInMap mFragment = new FragmentDetailFeedInMap();
		Bundle mBundle = new Bundle();
		// Expects the map feed detail to be present: its tag goes into the arguments and is the
		// fragment hidden below.
		mBundle.putString("name_fragment", "TAG_MAP_DETAIL_FEED");
		mBundle.putInt("id_fragment", -1);
		mBundle.putString("post_id", post_id);
		mFragment.setArguments(mBundle);
		addFragment(mFragment);
		mTransaction.add(R.id.layout_map_container, mFragment, "TAG_MAP_DETAIL_FEED_INMAP");
		mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED"));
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
		mTransaction.add(R.id.layout_map_container, mFragment, "TAG_MAP_COMMENT");
		// Hides the topmost detail screen; unlike the home tab, when neither detail exists nothing
		// is hidden and the comment list is added over the visible map.
		if (getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED_INMAP") != null) {
			mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED_INMAP"));
		} else if (getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED") != null) {
			mTransaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_MAP_DETAIL_FEED"));
		}
		mTransaction.commit();
	}

	@Override
	public void onEditDetailFeed(String post_id) {
	}

	@Override
	public void onShare(FeedObject mFeedObjec, int type) {
		String link_share = "";
		// Only the first media link is used, and without one nothing is shared.
		ArrayList<String> list_media = mFeedObjec.getListMedias();
		if (list_media != null && list_media.size() > 0) {
			link_share = list_media.get(0);
		}
		if (!StringUtils.isEmptyString(link_share)) {
			switch (type) {
			case 2:
				// Type 2 opens the Facebook share dialog with the formatted app link, the
				// description, the caption as title and the media link as image; nothing happens
				// when canShow is false.
				ShareLinkContent mContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(String.format(getString(R.string.format_link_app), getPackageName())))
						.setContentDescription(mFeedObjec.getDescription())
						.setContentTitle(getString(R.string.info_fb_caption)).setImageUrl(Uri.parse(link_share))
						.build();
				ShareDialog mShareDialog = new ShareDialog(TabMapActivity.this);
				boolean canShare = mShareDialog.canShow(mContent);
				if (canShare) {
					mShareDialog.show(mContent);
				}
				break;
			case 3:
				// Type 3 sends caption, media link, description and app link as newline-separated
				// text; other types do nothing.
				StringBuilder mBd = new StringBuilder();
				mBd.append(getString(R.string.info_fb_caption)).append("\n").append(link_share).append("\n")
						.append(mFeedObjec.getDescription()).append("\n")
						.append(String.format(getString(R.string.format_link_app), getPackageName()));
				ShareActionUtils.shareToTwitter(TabMapActivity.this, mBd.toString());
				break;
			default:
				break;
			}
		}
	}
}
