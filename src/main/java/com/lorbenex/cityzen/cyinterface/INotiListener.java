package com.lorbenex.cityzen.cyinterface;

import com.lorbenex.cityzen.object.FeedObject;

/**
 * Callbacks from the notification fragments to their tab activity.
 */
public interface INotiListener {
    public void onShowDetailFeed(String type, String postId);

    public void onShowDetailFeedInMap(String postId);

    /**
     * nameFragment and idFragment name the screen the comments return to.
     */
    public void onShowDetailComment(String nameFragment, int idFragment, String postId, int numberComment);

    /**
     * @param type 2 = Facebook, 3 = Twitter.
     */
    public void onShare(FeedObject feed, int type);
}
