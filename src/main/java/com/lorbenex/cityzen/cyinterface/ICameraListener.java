/*
 * Implemented by the hosting activity. Each call passes the calling screen's id and tag name, the
 * pair DBFragmentActivity.getLocalParentFragment later uses to find the screen to return to.
 */
package com.lorbenex.cityzen.cyinterface;

/**
 * Callbacks from the camera fragments to their tab activity.
 */
public interface ICameraListener {
    public void onAddPhoto(int idFragment, String nameFragment);

    public void onAddVideo(int idFragment, String nameFragment);

    public void onViewImage(String pathImage, int idFragment, String nameFragment);

    public void onSelectImageFromGallery(int maxImage, int idFragment, String nameFragment);

    public void onSelectVideoFromGallery(int idFragment, String nameFragment);

    public void onSearchLocation(int idFragment, String nameFragment, String address, double lat, double lon);
}
