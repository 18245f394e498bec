/*
 * Hosts the notification tab: after createArrayFragment it inflates the tab layout and, as the
 * INotiListener, stacks detail screens into layout_noti_container. Each new fragment goes through
 * addFragment and is added in one transaction that also hides the screen beneath it. The feed
 * detail hides the home fragment by id, the map view hides the feed detail by tag, and the comment
 * list hides whichever of those two is present. onShare sends a feed's first media link to
 * Facebook or Twitter, and back presses are offered to backStack before default handling.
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
import com.lorbenex.cityzen.cyinterface.INotiListener;
import com.lorbenex.cityzen.dataMng.TotalDataManager;
import com.lorbenex.cityzen.fragment.FragmentListComment;
import com.lorbenex.cityzen.fragment.FragmentNotificationDetailFeed;
import com.lorbenex.cityzen.fragment.FragmentNotificationDetailFeedInMap;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.settings.SettingManager;
import com.lorbenex.utils.DBListExcuteAction;
import com.lorbenex.utils.ShareActionUtils;
import com.lorbenex.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class TabNotificationActivity extends DBFragmentActivity implements ICityzenConstants, INotiListener, IDBFragmentConstants {
    public static final String TAG = TabNotificationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment list is prepared before the layout is inflated, keeping this order.
        createArrayFragment();
        setContentView(R.layout.tab_notification);
    }

    @Override
    public void onDestroyData() {
        super.onDestroyData();
        // Teardown stops image loading, clears the shared data and action singletons, then marks
        // the user offline in settings.
        ImageLoader.getInstance().stop();
        TotalDataManager.getInstance().onDestroy();
        DBListExcuteAction.getInstance().onDestroy();
        SettingManager.setOnline(this, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A true result from backStack means a stacked fragment handled the back press, so the
            // key is consumed. Otherwise default key handling runs.
            if (backStack(null))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShowDetailFeed(String type, String postId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentNotificationDetailFeed mFragment = new FragmentNotificationDetailFeed();
        Bundle mBundle = new Bundle();
        // Empty name with the home fragment's id matches how the hidden screen is found here: by
        // id rather than by tag.
        mBundle.putString("name_fragment", "");
        mBundle.putInt("id_fragment", R.id.fragment_noti_home);
        mBundle.putString("post_id", postId);
        mBundle.putString("type", type);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        // The tag TAG_NOTI_DETAIL_FEED is what onShowDetailFeedInMap and onShowDetailComment look
        // up, so it must stay in step with them.
        transaction.add(R.id.layout_noti_container, mFragment, "TAG_NOTI_DETAIL_FEED");
        transaction.hide(getSupportFragmentManager().findFragmentById(R.id.fragment_noti_home));
        transaction.commit();
    }

    @Override
    public void onShowDetailFeedInMap(String postId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentNotificationDetailFeedInMap mFragment = new FragmentNotificationDetailFeedInMap();
        Bundle mBundle = new Bundle();
        // The name points back to the detail feed this transaction hides by tag, and -1 marks that
        // no id is used.
        mBundle.putString("name_fragment", "TAG_NOTI_DETAIL_FEED");
        mBundle.putInt("id_fragment", -1);
        mBundle.putString("post_id", postId);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_noti_container, mFragment, "TAG_NOTI_DETAIL_FEED_INMAP");
        // Expects the detail feed to be open already; the map view is layered over it.
        transaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_NOTI_DETAIL_FEED"));
        transaction.commit();
    }

    @Override
    public void onShowDetailComment(String nameFragment, int idFragment, String postId, int numberComment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentListComment mFragment = new FragmentListComment();
        Bundle mBundle = new Bundle();
        mBundle.putString("name_fragment", nameFragment);
        mBundle.putInt("id_fragment", idFragment);
        mBundle.putString("post_id", postId);
        mBundle.putInt("number_comment", numberComment);
        mFragment.setArguments(mBundle);
        addFragment(mFragment);
        transaction.add(R.id.layout_noti_container, mFragment, "TAG_NOTI_COMMENT");
        // The map detail, opened over the detail feed, is preferred when both fragments exist; if
        // neither exists, nothing is hidden and the comments are drawn over whatever is visible.
        if (getSupportFragmentManager().findFragmentByTag("TAG_NOTI_DETAIL_FEED_INMAP") != null)
            transaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_NOTI_DETAIL_FEED_INMAP"));
        else if (getSupportFragmentManager().findFragmentByTag("TAG_NOTI_DETAIL_FEED") != null)
            transaction.hide(getSupportFragmentManager().findFragmentByTag("TAG_NOTI_DETAIL_FEED"));
        transaction.commit();
    }

    @Override
    public void onShare(FeedObject mFeedObject, int type) {
        // Only the first media URL is used; with no media the link stays empty and nothing is
        // shared.
        String linkShare = "";
        ArrayList<String> listMediaUrls = mFeedObject.getListMedias();
        if (listMediaUrls != null && listMediaUrls.size() > 0) {
            linkShare = listMediaUrls.get(0);
        }
        if (!StringUtils.isEmptyString(linkShare)) {
            // Type 2 shares through Facebook and type 3 through Twitter; any other value does
            // nothing.
            switch (type) {
                case 2:
                    // The shared URL is format_link_app filled with the package name, and the
                    // feed's first media becomes the preview image.
                    ShareLinkContent mContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(String.format(getString(R.string.format_link_app), getPackageName())))
                            .setContentDescription(mFeedObject.getDescription())
                            .setContentTitle(getString(R.string.info_fb_caption))
                            .setImageUrl(Uri.parse(linkShare))
                            .build();
                    ShareDialog mShareDialog = new ShareDialog(this);
                    // When the dialog cannot show this content, the share is dropped silently.
                    boolean canShare = mShareDialog.canShow(mContent);
                    if (canShare) {
                        mShareDialog.show(mContent);
                    }
                    break;
                case 3:
                    // Builds four lines in order: caption, media link, feed description, then the
                    // app link from format_link_app.
                    String shareText = getString(R.string.info_fb_caption) + "\n" + linkShare + "\n" + mFeedObject.getDescription() + "\n" +
                            String.format(getString(R.string.format_link_app), getPackageName());
                    ShareActionUtils.shareToTwitter(this, shareText);
                    break;
            }
        }
    }


}
