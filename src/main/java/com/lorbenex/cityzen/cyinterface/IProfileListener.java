/*
 * Implemented by the host activity. Each call passes the calling screen's tag and id so the next
 * screen can return to it. Argument order varies: onChangePostalCode takes the id before the name,
 * unlike the rest.
 */
package com.lorbenex.cityzen.cyinterface;

/**
 * Callbacks from the profile fragments to their tab activity.
 */
public interface IProfileListener {
    public void onChangePass(String nameFragment, int idFragment);

    public void onChangeAvatar(String nameFragment, int idFragment);

    public void onGoToGallery(String nameFragment, int idFragment);

    public void onChangeEmail(String nameFragment, int idFragment);

    public void onChangePostalCode(int idFragment, String nameFragment, String address, double lat, double lon);

    public void onGoToSetting(String nameFragment, int idFragment);

    public void onGoToAboutUs(String nameFragment, int idFragment, String url);

    public void onGoToManagedData(String nameFragment, int idFragment);
}
