/*
 * Turns JSON response strings from the app's server into result and model objects, with one static
 * method for each kind of response. Most methods follow one pattern. They parse the body as an
 * object, read a required integer status and a string message, and build the matching result
 * object from them. They read the data payload only when that object's isSuccess() returns true.
 * Each of these methods returns null when its input is null or when org.json throws JSONException,
 * which happens as soon as a required key is missing or has the wrong type, so one bad field
 * discards the whole response. The category and place-autocomplete parsers instead read a bare
 * array and a status-"OK" predictions list.
 */
package com.lorbenex.cityzen.dataMng;

import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.object.AboutUsObject;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.CommentObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.object.NotificationObject;
import com.lorbenex.cityzen.object.PageObject;
import com.lorbenex.cityzen.object.RegisterObject;
import com.lorbenex.cityzen.object.ResultCommentObject;
import com.lorbenex.cityzen.object.ResultFeedDetailObject;
import com.lorbenex.cityzen.object.ResultFeedObject;
import com.lorbenex.cityzen.object.ResultNotificationObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.object.ResultPostCommentObject;
import com.lorbenex.cityzen.object.UploadAvatarResult;
import com.lorbenex.utils.DBLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsers and constant keys and no field ever changes, so each call depends on
 * nothing but its input string and the methods can be called in any order.
 */
public class JsonParsingUtils implements ICityzenConstants {
    /**
     * Log tag passed to every DBLog call below; each parser logs the full raw response before
     * parsing it.
     */
    public static final String TAG = JsonParsingUtils.class.getSimpleName();

    /**
     * Read at two levels: as an integer on the top-level object, giving the request outcome, and
     * as a string inside login and feed payloads, where it describes the user or the feed.
     */
    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    public static final String USER_ID = "user_id";
    /**
     * The payload's JSON type differs per method: an object for login, feed detail and posted
     * comment; an array for pages, feeds, comments and notifications; a number for sign-up; a
     * plain string for avatar upload.
     */
    public static final String DATA = "data";
    public static final String ID = "id";
    public static final String USER_NICENAME = "user_nicename";
    public static final String USER_EMAIL = "user_email";
    public static final String AVATAR = "avatar";
    public static final String FB_ID = "fb_id";
    /**
     * Used only by parsingListCategories, for each category's display name.
     */
    public static final String NAME = "name";

    /**
     * Builds a LoginObject from status and message. On success it requires data.id and
     * data.user_nicename, and copies avatar, fb_id, postalcode, lat, lon, address, status and
     * user_type only when those keys exist. It returns null for null input or any JSONException.
     */
    public static LoginObject parsingLogin(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingLogin=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                // A missing or non-integer status throws here and sends control to the catch, so
                // the caller gets null rather than a failed LoginObject.
                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                LoginObject loginObject = new LoginObject(status, message);

                // The payload is read only when isSuccess() holds, so a response with no data key
                // still parses as long as its status is not treated as success.
                if (loginObject.isSuccess()) {
                    JSONObject mJsLogin = mJsonObject.getJSONObject(DATA);
                    String userId = mJsLogin.getString(ID);
                    String name = mJsLogin.getString(USER_NICENAME);
                    loginObject.setName(name);
                    loginObject.setUserId(userId);

                    // opt returns null only for a missing key, so each optional field below is
                    // skipped when absent and keeps whatever LoginObject holds by default.
                    if (mJsLogin.opt(AVATAR) != null) {
                        String avatar = mJsLogin.getString(AVATAR);
                        loginObject.setAvatar(avatar);
                    }

                    if (mJsLogin.opt(FB_ID) != null) {
                        String fb_id = mJsLogin.getString(FB_ID);
                        loginObject.setFbId(fb_id);
                    }

                    if (mJsLogin.opt("postalcode") != null) {
                        String postcode = mJsLogin.getString("postalcode");
                        loginObject.setPostalCode(postcode);
                    }

                    if (mJsLogin.opt("lat") != null) {
                        String lat = mJsLogin.getString("lat");
                        loginObject.setLat(lat);
                    }

                    if (mJsLogin.opt("lon") != null) {
                        String lon = mJsLogin.getString("lon");
                        loginObject.setLon(lon);
                    }

                    if (mJsLogin.opt("address") != null) {
                        String address = mJsLogin.getString("address");
                        loginObject.setAddress(address);
                    }
                    // This status is the string inside data, separate from the integer request
                    // status read above, and is stored as the user's status.
                    if (mJsLogin.opt(STATUS) != null) {
                        String userStatus = mJsLogin.getString(STATUS);
                        loginObject.setUserStatus(userStatus);
                    }
                    if (mJsLogin.opt("user_type") != null) {
                        String usertype = mJsLogin.getString("user_type");
                        loginObject.setUserType(usertype);
                    }
                }

                return loginObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads data as an array of page objects, each needing id, title and url, and keeps them as
     * PageObjects in array order. It returns null for null input or a parse error.
     */
    public static AboutUsObject parsingAboutUsObject(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingAboutUsObject=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                AboutUsObject aboutUsObject = new AboutUsObject(status, message);

                if (aboutUsObject.isSuccess()) {
                    JSONArray mJsPages = mJsonObject.getJSONArray(DATA);
                    int size = mJsPages.length();

                    // An empty data array leaves the page list unset on aboutUsObject instead of
                    // attaching an empty list, so callers see whatever default the object has.
                    if (size > 0) {
                        ArrayList<PageObject> listPageObjects = new ArrayList<PageObject>();
                        // The list is attached before it is filled; the loop adds to the same
                        // reference, so the pages appear on aboutUsObject without a second set
                        // call.
                        aboutUsObject.setListPageObjects(listPageObjects);

                        for (int i = 0; i < size; i++) {
                            JSONObject mJsPage = mJsPages.getJSONObject(i);
                            String id = mJsPage.getString(ID);
                            String title = mJsPage.getString("title");
                            String url = mJsPage.getString("url");

                            PageObject mPageObject = new PageObject(id, title, url);

                            listPageObjects.add(mPageObject);
                        }
                    }
                }

                return aboutUsObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads data as an array of feeds and turns each feed that has a first media entry into a
     * FeedObject. Feeds without one are dropped, so the list can be shorter than the array: three
     * feeds, one with media1 null, give two FeedObjects.
     */
    public static ResultFeedObject parsingFeed(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingFeed=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                ResultFeedObject mResultFeedObject = new ResultFeedObject(status, message);
                if (mResultFeedObject.isSuccess()) {
                    JSONArray mJsArrayFeed = mJsonObject.getJSONArray(DATA);
                    int size = mJsArrayFeed.length();
                    // With a non-empty array the list is attached even if every feed is then
                    // skipped, so a result can carry an empty list; an empty array leaves the list
                    // unset.
                    if (size > 0) {
                        ArrayList<FeedObject> listFeedObjects = new ArrayList<FeedObject>();
                        mResultFeedObject.setListFeedObjects(listFeedObjects);
                        for (int i = 0; i < size; i++) {
                            JSONObject mJsFeed = mJsArrayFeed.getJSONObject(i);
                            // feeds without a first media entry are skipped
                            if (mJsFeed.opt("media1") == null || mJsFeed.isNull("media1")) {
                                // Reached when media1 is missing (opt returns null) or holds JSON
                                // null (isNull). Skipping here means none of the required fields
                                // below are checked for that feed, so it cannot fail the whole
                                // response.
                                continue;
                            }
                            FeedObject mFeedObject = new FeedObject();
                            mFeedObject.setId(mJsFeed.getString(ID));
                            mFeedObject.setDescription(mJsFeed.getString("description"));
                            mFeedObject.setCatId(mJsFeed.getString("category_id"));
                            mFeedObject.setUserId(mJsFeed.getString(USER_ID));

                            // lat and lon arrive as strings and are parsed here. A non-numeric
                            // value throws NumberFormatException, which is not a JSONException, so
                            // the catch below does not handle it and it leaves the method.
                            double lat = Double.parseDouble(mJsFeed.getString("lat"));
                            double lon = Double.parseDouble(mJsFeed.getString("lon"));

                            mFeedObject.setLat(lat);
                            mFeedObject.setLon(lon);
                            mFeedObject.setDateCreated(mJsFeed.getString("date_created"));
                            mFeedObject.setStatus(mJsFeed.getString(STATUS));
                            if (mJsFeed.opt("address") != null) {
                                mFeedObject.setAddress(mJsFeed.getString("address"));
                            }

                            // media1 is added first, so in this parser the feed's media list
                            // starts with it; media2 and media3 follow in that order only when
                            // their keys exist.
                            mFeedObject.addMediaString(mJsFeed.getString("media1"));

                            if (mJsFeed.opt("media2") != null) {
                                mFeedObject.addMediaString(mJsFeed.getString("media2"));
                            }

                            if (mJsFeed.opt("media3") != null) {
                                mFeedObject.addMediaString(mJsFeed.getString("media3"));
                            }

                            String mediaType = mJsFeed.getString("media_type");
                            mFeedObject.setTypeMedia(mediaType);
                            // thumb is read only when media_type equals "movie" in any letter
                            // case, and is then required; for any other type a missing thumb is
                            // fine.
                            if (mediaType != null && mediaType.equalsIgnoreCase("movie")) {
                                mFeedObject.setThumb(mJsFeed.getString("thumb"));
                            }

                            // like and comment are required integers, stored through setSupported
                            // and setComment as the feed's counts; a missing one fails the whole
                            // list.
                            mFeedObject.setSupported(mJsFeed.getInt("like"));

                            mFeedObject.setComment(mJsFeed.getInt("comment"));

                            if (mJsFeed.opt(AVATAR) != null) {
                                mFeedObject.setUserAvatar(mJsFeed.getString(AVATAR));
                            }

                            mFeedObject.setUserName(mJsFeed.getString(USER_NICENAME));

                            // distance and is_like are optional in list entries, unlike
                            // parsingFeedDetail, which requires both; when absent they keep
                            // FeedObject's own values.
                            if (mJsFeed.opt("distance") != null) {
                                double distance = mJsFeed.getDouble("distance");
                                mFeedObject.setDistance(distance);
                            }

                            if (mJsFeed.opt("is_like") != null) {
                                int is_like = mJsFeed.getInt("is_like");
                                mFeedObject.setIsLike(is_like);
                            }

                            listFeedObjects.add(mFeedObject);
                        }

                        DBLog.d(TAG, "=================>listFeed=" + listFeedObjects.size());
                    }
                }

                return mResultFeedObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Applies the same field mapping as parsingFeed to a single data object and places the
     * resulting FeedObject on the result with setFeedObject. It returns null for null input or a
     * parse error.
     */
    public static ResultFeedDetailObject parsingFeedDetail(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingFeedDetail=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                ResultFeedDetailObject mResultFeedObject = new ResultFeedDetailObject(status, message);
                if (mResultFeedObject.isSuccess()) {
                    JSONObject mJsFeed = mJsonObject.getJSONObject(DATA);
                    // a feed without a first media entry leaves the result without a feed object
                    if (mJsFeed.opt("media1") == null || mJsFeed.isNull("media1")) {
                        // The status and message are still returned, so the caller gets a result
                        // whose isSuccess() holds but whose feed object was never set.
                        return mResultFeedObject;
                    }
                    FeedObject mFeedObject = new FeedObject();
                    mFeedObject.setId(mJsFeed.getString(ID));
                    mFeedObject.setDescription(mJsFeed.getString("description"));
                    mFeedObject.setCatId(mJsFeed.getString("category_id"));
                    mFeedObject.setUserId(mJsFeed.getString(USER_ID));

                    // As in parsingFeed, a non-numeric lat or lon throws NumberFormatException,
                    // which the JSONException catch does not handle.
                    double lat = Double.parseDouble(mJsFeed.getString("lat"));
                    double lon = Double.parseDouble(mJsFeed.getString("lon"));

                    mFeedObject.setLat(lat);
                    mFeedObject.setLon(lon);
                    mFeedObject.setDateCreated(mJsFeed.getString("date_created"));
                    mFeedObject.setStatus(mJsFeed.getString(STATUS));
                    if (mJsFeed.opt("address") != null) {
                        mFeedObject.setAddress(mJsFeed.getString("address"));
                    }

                    mFeedObject.addMediaString(mJsFeed.getString("media1"));

                    if (mJsFeed.opt("media2") != null) {
                        mFeedObject.addMediaString(mJsFeed.getString("media2"));
                    }

                    if (mJsFeed.opt("media3") != null) {
                        mFeedObject.addMediaString(mJsFeed.getString("media3"));
                    }

                    String mediaType = mJsFeed.getString("media_type");
                    mFeedObject.setTypeMedia(mediaType);
                    if (mediaType != null && mediaType.equalsIgnoreCase("movie")) {
                        mFeedObject.setThumb(mJsFeed.getString("thumb"));
                    }

                    mFeedObject.setSupported(mJsFeed.getInt("like"));

                    mFeedObject.setComment(mJsFeed.getInt("comment"));

                    if (mJsFeed.opt(AVATAR) != null) {
                        mFeedObject.setUserAvatar(mJsFeed.getString(AVATAR));
                    }

                    mFeedObject.setUserName(mJsFeed.getString(USER_NICENAME));

                    // Here distance and is_like are required: if either key is missing,
                    // JSONException makes the whole method return null instead of a result.
                    double distance = mJsFeed.getDouble("distance");
                    mFeedObject.setDistance(distance);

                    int is_like = mJsFeed.getInt("is_like");
                    mFeedObject.setIsLike(is_like);

                    mResultFeedObject.setFeedObject(mFeedObject);

                }

                return mResultFeedObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Turns the data array into CommentObjects in array order. Each needs id, user_id, post_id,
     * content, date_created and user_nicename, while avatar and media are optional. An empty array
     * leaves the list unset.
     */
    public static ResultCommentObject parsingListComment(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingListComment=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                ResultCommentObject mResultCommentObject = new ResultCommentObject(status, message);
                if (mResultCommentObject.isSuccess()) {
                    JSONArray mJsArrayComment = mJsonObject.getJSONArray(DATA);
                    int size = mJsArrayComment.length();
                    if (size > 0) {
                        ArrayList<CommentObject> listCommentObjects = new ArrayList<CommentObject>();
                        mResultCommentObject.setListCommentObjects(listCommentObjects);
                        for (int i = 0; i < size; i++) {
                            JSONObject mJsComment = mJsArrayComment.getJSONObject(i);
                            CommentObject mCommentObject = new CommentObject();
                            mCommentObject.setId(mJsComment.getString(ID));
                            mCommentObject.setUserId(mJsComment.getString(USER_ID));
                            mCommentObject.setPostId(mJsComment.getString("post_id"));
                            mCommentObject.setContent(mJsComment.getString("content"));
                            mCommentObject.setDateCreated(mJsComment.getString("date_created"));

                            // Both the missing-key and the explicit-null case are tested, so a
                            // JSON null avatar or media leaves the field unset instead of reaching
                            // getString.
                            if (mJsComment.opt(AVATAR) != null && !mJsComment.isNull(AVATAR)) {
                                mCommentObject.setAvatar(mJsComment.getString(AVATAR));
                            }
                            if (mJsComment.opt("media") != null && !mJsComment.isNull("media")) {
                                mCommentObject.setMedia(mJsComment.getString("media"));
                            }
                            mCommentObject.setUserName(mJsComment.getString(USER_NICENAME));

                            listCommentObjects.add(mCommentObject);
                        }

                        DBLog.d(TAG, "=================>listComment=" + listCommentObjects.size());
                    }
                }

                return mResultCommentObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingListComment error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Turns the data array into NotificationObjects in array order. Each needs id, user_id,
     * post_id, msg, date_created, user_nicename, viewed, type and user_type, and avatar is
     * optional. Any missing required key fails the whole list.
     */
    public static ResultNotificationObject parsingListNoti(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingListNoti=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                ResultNotificationObject mResultNotificationObject = new ResultNotificationObject(status, message);
                if (mResultNotificationObject.isSuccess()) {
                    JSONArray mJsArrayNoti = mJsonObject.getJSONArray(DATA);
                    int size = mJsArrayNoti.length();
                    if (size > 0) {
                        ArrayList<NotificationObject> listNotiObjects = new ArrayList<NotificationObject>();
                        mResultNotificationObject.setListNotificationObjects(listNotiObjects);
                        for (int i = 0; i < size; i++) {
                            JSONObject mJsNoti = mJsArrayNoti.getJSONObject(i);
                            NotificationObject mNotiObject = new NotificationObject();
                            mNotiObject.setId(mJsNoti.getString(ID));
                            mNotiObject.setUserId(mJsNoti.getString(USER_ID));
                            mNotiObject.setPostId(mJsNoti.getString("post_id"));
                            // The server key is msg, stored through setMessage. This is the
                            // notification's own text, separate from the top-level message of the
                            // response.
                            mNotiObject.setMessage(mJsNoti.getString("msg"));
                            mNotiObject.setDateCreated(mJsNoti.getString("date_created"));
                            if (mJsNoti.opt(AVATAR) != null && !mJsNoti.isNull(AVATAR)) {
                                mNotiObject.setAvatar(mJsNoti.getString(AVATAR));
                            }
                            mNotiObject.setUserName(mJsNoti.getString(USER_NICENAME));

                            // viewed, type and user_type are kept as the strings received, with no
                            // conversion to numbers or flags here.
                            mNotiObject.setViewed(mJsNoti.getString("viewed"));
                            mNotiObject.setType(mJsNoti.getString("type"));
                            mNotiObject.setUserType(mJsNoti.getString("user_type"));

                            listNotiObjects.add(mNotiObject);
                        }

                        DBLog.d(TAG, "=================>listNotiObjects=" + listNotiObjects.size());
                    }
                }

                return mResultNotificationObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingListNoti error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Parses a registration response. On success data must be a number, the new user's id, which
     * is stored as a string; failed responses need no data key.
     */
    public static RegisterObject parsingSignUp(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingLogin=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                RegisterObject registerObject = new RegisterObject(status, message);

                if (registerObject.isSuccess()) {
                    // The numeric payload is turned into its decimal string, so "data":42 gives
                    // userId "42"; a data value that is not an integer throws and the method
                    // returns null.
                    String userId = String.valueOf(mJsonObject.getInt(DATA));
                    registerObject.setUserId(userId);
                }

                return registerObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Unlike the other parsers, the body is a bare JSON array with no status or message, and each
     * element needs name and id to become a CategoryObject.
     */
    public static ArrayList<CategoryObject> parsingListCategories(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "===============>mResponce=" + responce);
            try {
                ArrayList<CategoryObject> listCategories = new ArrayList<CategoryObject>();
                JSONArray mJsonArray = new JSONArray(responce);
                int size = mJsonArray.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject mJsObject = mJsonArray.getJSONObject(i);
                        String name = mJsObject.getString(NAME);
                        String id = mJsObject.getString(ID);
                        CategoryObject mCategoryObject = new CategoryObject(id, name);
                        listCategories.add(mCategoryObject);
                    }

                    DBLog.d(TAG, "===============>listCategories=" + listCategories.size());
                }
                // An empty array returns an empty list, not null. Null comes back only for null
                // input or a parse error, so callers can tell the two apart.
                return listCategories;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * For responses that carry only status and message; any data key is ignored, and the plain
     * ResultObject is all the caller gets.
     */
    public static ResultObject parsingResultObject(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingResultObject=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                return new ResultObject(status, message);
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * On success the payload's post_id becomes the result's id, and media is copied when that key
     * exists. It returns null for null input or a parse error.
     */
    public static ResultPostCommentObject parsingResultCommentObject(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingResultObject=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                ResultPostCommentObject mResultPostCommentObject = new ResultPostCommentObject(status, message);
                if (mResultPostCommentObject.isSuccess()) {
                    JSONObject mJsonData = mJsonObject.getJSONObject(DATA);
                    String id = mJsonData.getString("post_id");
                    mResultPostCommentObject.setId(id);

                    // Only a missing key skips this step; any present value, including JSON null,
                    // is passed to getString.
                    if (mJsonData.opt("media") != null) {
                        String media = mJsonData.getString("media");
                        mResultPostCommentObject.setMedia(media);
                    }
                }

                return mResultPostCommentObject;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingLogin error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * On success data is read as a plain string and stored as the upload's url; a failed status
     * stores no url.
     */
    public static UploadAvatarResult parsingUploadObject(String responce) {
        if (responce != null) {
            DBLog.d(TAG, "----------->parsingUploadObject=" + responce);
            try {
                JSONObject mJsonObject = new JSONObject(responce);

                int status = mJsonObject.getInt(STATUS);
                String message = mJsonObject.getString(MESSAGE);

                if (message == null) {
                    message = "";
                }

                UploadAvatarResult uploadAvatarResult = new UploadAvatarResult(status, message);

                if (uploadAvatarResult.isSuccess()) {
                    String url = mJsonObject.getString(DATA);
                    uploadAvatarResult.setUrl(url);
                }

                return uploadAvatarResult;
            } catch (JSONException e) {
                DBLog.d(TAG, "-------->parsingUploadObject error=" + e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads a response with a string status and a predictions array and returns each prediction's
     * description in order; it does not use the integer status pattern of the other parsers.
     */
    public static ArrayList<String> parsingPlaceAutocomplete(String responce) {
        // The null check sits inside the try here, but the outcome matches the other parsers: null
        // input falls through to return null.
        try {
            if (responce != null) {
                JSONObject mJsonObject = new JSONObject(responce);
                String status = mJsonObject.getString("status");
                // Any status other than exactly "OK" (case-sensitive) yields null. So do an empty
                // predictions array, null input and a parse error, so a null result does not tell
                // the caller which case occurred.
                if (status.equals("OK")) {
                    JSONArray mJsonArray = mJsonObject.getJSONArray("predictions");
                    int lenght = mJsonArray.length();
                    if (lenght > 0) {
                        ArrayList<String> listAutoComplete = new ArrayList<String>();
                        for (int i = 0; i < lenght; i++) {
                            JSONObject mJsonLocation = mJsonArray.getJSONObject(i);
                            String description = mJsonLocation.getString("description");

                            listAutoComplete.add(description);
                        }

                        return listAutoComplete;
                    }
                }
            }
        } catch (JSONException e) {
            DBLog.d(TAG, "-------->parsingPlaceAutocomplete error=" + e.getMessage());
            e.printStackTrace();
        }
        return null;

    }
}
