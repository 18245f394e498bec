package com.lorbenex.cityzen.cyinterface;

import com.lorbenex.cityzen.object.FeedObject;

/**
 * Callbacks from the home and map fragments to their tab activity.
 */
public interface IHomeListener {
    public void onShowDetailFeed(String postId);

    public void onShowDetailFeedInMap(String postId);

    /**
     * FragmentDetailFeed passes its own tag with -1, so the return screen is found by tag.
     */
    public void onShowDetailComment(String nameFragment, int idFragment, String postId, int numberComment);

    public void onEditDetailFeed(String postId);

    /**
     * @param type 2 = Facebook, 3 = Twitter.
     */
    public void onShare(FeedObject feed, int type);
}
