/*
 * Wraps each backend call the app makes in one static method. Each builds a multipart POST to one
 * fixed endpoint, names the action in a "method" part and the resource in an "object" part, adds
 * the call's own fields, runs the request and hands the response text to the matching
 * JsonParsingUtils parser. Plain calls add parts straight onto a MultiPartClient and call excute.
 * File uploads instead fill a DBMultiPartEntity, which carries a progress listener, and pass it to
 * excuteWithMultipartEntity. No state is shared between calls, since each method creates its own
 * client, and the last method queries the Places autocomplete service over HttpURLConnection
 * instead.
 */
package com.lorbenex.cityzen.dataMng;

import android.content.Context;
import android.location.Location;

import com.lorbenex.cityzen.constanst.ICityzenConstants;
import com.lorbenex.cityzen.mediaMng.MediaObject;
import com.lorbenex.cityzen.object.AboutUsObject;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.object.RegisterObject;
import com.lorbenex.cityzen.object.ResultCommentObject;
import com.lorbenex.cityzen.object.ResultFeedDetailObject;
import com.lorbenex.cityzen.object.ResultFeedObject;
import com.lorbenex.cityzen.object.ResultNotificationObject;
import com.lorbenex.cityzen.object.ResultObject;
import com.lorbenex.cityzen.object.ResultPostCommentObject;
import com.lorbenex.cityzen.object.UploadAvatarResult;
import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.DBMultiPartEntity;
import com.lorbenex.utils.StringUtils;
import com.lorbenex.webservice.MultiPartClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class CityzenNetUtils implements ICityzenConstants {
	/**
	 * Log tag passed to every DBLog call in this class; it is the simple class name.
	 */
	public static final String TAG = CityzenNetUtils.class.getSimpleName();

	/**
	 * Sends the email and password with platform "Android" and turns the reply into a LoginObject
	 * through parsingLogin, the same parser onLoginUsingFB uses, so both sign-in paths give
	 * callers one result type.
	 */
	public static LoginObject onLogin(Context mContext, String mEmail, String mPassword) {
		MultiPartClient mPhpClient;
		LoginObject object = null;
		try {
			// A fresh client is made per call, so parts from an earlier request can never leak
			// into this one.
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("login"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("email", new StringBody(mEmail));
			mPhpClient.addPart("password", new StringBody(mPassword));
			mPhpClient.addPart("regid", new StringBody(""));
			mPhpClient.addPart("platform", new StringBody("Android"));
			// getResponse is read only after excute returns, so the parser always sees the reply
			// to the parts added just above.
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingLogin(mResponce);
		} catch (UnsupportedEncodingException e) {
			// Reached only when a StringBody cannot be built; object then keeps its initial null,
			// so callers must be ready for a null result. Every backend method below ends with
			// this same pattern.
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Needs no user data: only the action and resource parts are sent, and the reply is parsed by
	 * parsingAboutUsObject.
	 */
	public static AboutUsObject getAboutUsObject(Context mContext) {
		MultiPartClient mPhpClient;
		AboutUsObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("pages"));
			mPhpClient.addPart("object", new StringBody("pages"));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingAboutUsObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Signs in by FB id together with email and name; unlike onLogin no password part is sent. The
	 * reply still goes through parsingLogin, so the caller handles both login routes alike.
	 */
	public static LoginObject onLoginUsingFB(Context mContext, String name, String mEmail, String mFbId) {
		MultiPartClient mPhpClient;
		LoginObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("fb_login"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("email", new StringBody(mEmail));
			mPhpClient.addPart("fb_id", new StringBody(mFbId));
			mPhpClient.addPart("name", new StringBody(name));
			mPhpClient.addPart("platform", new StringBody("Android"));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingLogin(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Sends the user id and platform "Android"; the reply is read as a generic ResultObject by
	 * parsingResultObject, as in most update methods in this class.
	 */
	public static ResultObject onLogout(Context mContext, String userId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("logout"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("platform", new StringBody("Android"));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Besides the postal code and address, sends the coordinates as text from
	 * String.valueOf(double): 1.3 becomes "1.3", while values below 0.001, such as 0.0001, come
	 * out in exponent form as "1.0E-4".
	 */
	public static ResultObject onUpdatePostalCode(Context mContext, String userId, String postalCode, String address, double lat, double lon) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_postalcode"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("postalcode", new StringBody(postalCode));
			mPhpClient.addPart("address", new StringBody(address));
			mPhpClient.addPart("lat", new StringBody(String.valueOf(lat)));
			mPhpClient.addPart("lon", new StringBody(String.valueOf(lon)));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Addresses the post by post id alone and passes the status string through unchanged, so the
	 * caller must supply a value the backend accepts.
	 */
	public static ResultObject onUpdateIssueStatus(Context mContext, String postId, String status) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_status"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("post_id", new StringBody(postId));
			mPhpClient.addPart("status", new StringBody(status));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Identifies the account only by the code part; no user id or email is sent with it.
	 */
	public static ResultObject activeAccount(Context mContext, String code) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("active"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("code", new StringBody(code));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Passes the same password as both password and passconf, so those two fields always match;
	 * the reply is parsed by parsingSignUp into a RegisterObject rather than a generic result.
	 */
	public static RegisterObject signUp(Context mContext, String mEmail, String mPassword, String name) {
		MultiPartClient mPhpClient;
		RegisterObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("register"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("email", new StringBody(mEmail));
			mPhpClient.addPart("name", new StringBody(name));
			mPhpClient.addPart("password", new StringBody(mPassword));
			mPhpClient.addPart("passconf", new StringBody(mPassword));
			mPhpClient.addPart("regid", new StringBody(""));
			mPhpClient.addPart("platform", new StringBody("Android"));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingSignUp(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Stores regId for userId on platform "Android"; the reply is a plain ResultObject.
	 */
	public static ResultObject updateRegistrationId(Context mContext, String userId, String regId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_regid"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("platform", new StringBody("Android"));
			mPhpClient.addPart("regid", new StringBody(regId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Sends only the email; what happens to the account is left to the backend, and the reply is a
	 * generic ResultObject.
	 */
	public static ResultObject forgotPassword(Context mContext, String email) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("forgot"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("email", new StringBody(email));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Marks one notice as viewed; the notice id is the only field, so it alone selects the record.
	 */
	public static ResultObject updateNoticeViewed(Context mContext, String noticeId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("view_notice"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("notice_id", new StringBody(noticeId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Sends the user id and the new password and parses a generic ResultObject from the reply.
	 */
	public static ResultObject changePassword(Context mContext, String userId, String newPass) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_password"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("password", new StringBody(newPass));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Same shape as changePassword, with the new address in the email part.
	 */
	public static ResultObject changeEmail(Context mContext, String userId, String email) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_email"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("email", new StringBody(email));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Mirror of unlikeFeed: identical user and post parts, only the action name in the method part
	 * differs.
	 */
	public static ResultObject likeFeed(Context mContext, String userId, String postId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("like"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("post_id", new StringBody(postId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Mirror of likeFeed with the action switched to unlike.
	 */
	public static ResultObject unlikeFeed(Context mContext, String userId, String postId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("unlike"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("post_id", new StringBody(postId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Builds a DBMultiPartEntity so an optional file can travel with the comment text. Its
	 * listener never cancels and ignores progress, so the caller gets no progress reports. The
	 * reply is parsed into a ResultPostCommentObject.
	 */
	public static ResultPostCommentObject commentFeed(Context mContext, String userId, String postId, String comment, String media) {
		MultiPartClient mPhpClient;
		ResultPostCommentObject object = null;
		File mFile;
		String mResponce;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			DBMultiPartEntity mMultiPartEntity = new DBMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, MIME.DEFAULT_CHARSET, new DBMultiPartEntity.OnProgressListener() {

				@Override
				public boolean onCheckCanceled() {
					return false;
				}

				@Override
				public void onTransferred(long transferred, long totalSize) {

				}
			});
			mMultiPartEntity.addPart("method", new StringBody("comment"));
			mMultiPartEntity.addPart("object", new StringBody("posts"));
			mMultiPartEntity.addPart("user_id", new StringBody(userId));
			mMultiPartEntity.addPart("post_id", new StringBody(postId));
			mMultiPartEntity.addPart("content", new StringBody(comment));
			// The media part is added only when the path is non-empty and names an existing
			// regular file; in every other case the comment is sent as text alone and no error is
			// raised.
			if (!StringUtils.isEmptyString(media)) {
				mFile = new File(media);
				if (mFile.exists() && mFile.isFile()) {
					mMultiPartEntity.addPart("media", new FileBody(mFile));
				}
			}
			// All fields of this request live on the entity, which is handed to the client as the
			// whole body instead of parts added on the client.
			mPhpClient.excuteWithMultipartEntity(mMultiPartEntity, MultiPartClient.RequestMethod.POST);
			mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultCommentObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Asks for one page of a post's comments; page is sent as its decimal text, so 2 becomes "2",
	 * and parsingListComment builds the result.
	 */
	public static ResultCommentObject getListComment(Context mContext, String postId, int page) {
		MultiPartClient mPhpClient;
		ResultCommentObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("get_comments"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("post_id", new StringBody(postId));
			mPhpClient.addPart("page", new StringBody(String.valueOf(page)));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingListComment(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Uploads an avatar image through a DBMultiPartEntity built with the caller's listener, so the
	 * caller receives transfer progress and answers onCheckCanceled for this upload.
	 */
	public static UploadAvatarResult changeAvatar(Context mContext, String userId, String pathUpload, DBMultiPartEntity.OnProgressListener mOnProgressListener) {
		MultiPartClient mClient;
		UploadAvatarResult result = null;
		try {
			mClient = new MultiPartClient("http://backend.example:91/api.php?");
			DBMultiPartEntity mMultiPartEntity = new DBMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, MIME.DEFAULT_CHARSET, mOnProgressListener);
			mMultiPartEntity.addPart("method", new StringBody("update_avatar"));
			mMultiPartEntity.addPart("object", new StringBody("users"));
			// String.valueOf on a String argument returns it unchanged, and a null userId would be
			// sent as the text "null".
			mMultiPartEntity.addPart("user_id", new StringBody(String.valueOf(userId)));
			File mFile = new File(pathUpload);
			// If the path is not an existing regular file, the request is still sent, only without
			// an avatar part.
			if (mFile.exists() && mFile.isFile()) {
				mMultiPartEntity.addPart("avatar", new FileBody(new File(pathUpload)));
			}
			mClient.excuteWithMultipartEntity(mMultiPartEntity, MultiPartClient.RequestMethod.POST);
			String responce = mClient.getResponse();
			// parsingUploadObject turns the reply into an UploadAvatarResult rather than a generic
			// ResultObject.
			result = JsonParsingUtils.parsingUploadObject(responce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unlike changeAvatar, no file is sent: the avatar part carries the given URL as plain text.
	 */
	public static ResultObject changeFBAvatar(Context mContext, String userId, String url) {
		MultiPartClient mClient;
		ResultObject object = null;
		try {
			mClient = new MultiPartClient("http://backend.example:91/api.php?");
			mClient.addPart("method", new StringBody("update_fb_avatar"));
			mClient.addPart("object", new StringBody("users"));
			mClient.addPart("user_id", new StringBody(userId));
			mClient.addPart("avatar", new StringBody(url));
			mClient.excute(MultiPartClient.RequestMethod.POST);
			String responce = mClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(responce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Posts an issue with any number of images, sending description, category, coordinates and
	 * address with media_type "image". The caller's listener receives progress for the whole
	 * multipart body.
	 */
	public static ResultObject postImageIssues(Context mContext, String userId, ArrayList<MediaObject> listMediaUri, String description, String catId, Location mLocation, String address,
			DBMultiPartEntity.OnProgressListener mOnProgressListener) {
		MultiPartClient mClient;
		ResultObject object = null;
		int size = 0;
		String strParams;
		try {
			mClient = new MultiPartClient("http://backend.example:91/api.php?");
			DBMultiPartEntity mMultiPartEntity = new DBMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, MIME.DEFAULT_CHARSET, mOnProgressListener);
			mMultiPartEntity.addPart("method", new StringBody("post"));
			mMultiPartEntity.addPart("object", new StringBody("posts"));
			mMultiPartEntity.addPart("user_id", new StringBody(userId));
			mMultiPartEntity.addPart("description", new StringBody(description));
			mMultiPartEntity.addPart("media_type", new StringBody("image"));
			// mLocation is dereferenced here, so it must be non-null; its coordinates are sent as
			// decimal text.
			mMultiPartEntity.addPart("lat", new StringBody(String.valueOf(mLocation.getLatitude())));
			mMultiPartEntity.addPart("lon", new StringBody(String.valueOf(mLocation.getLongitude())));
			mMultiPartEntity.addPart("category_id", new StringBody(String.valueOf(catId)));
			// The address is URL-encoded before it becomes a part, so the backend receives the
			// encoded form inside the multipart body.
			mMultiPartEntity.addPart("address", new StringBody(String.valueOf(StringUtils.urlEncodeString(address))));
			size = listMediaUri.size();
			// Parts are numbered from 1 in list order: a list of three gives media1, media2 and
			// media3, and an empty list adds no media part at all.
			for (int i = 0; i < size; i++) {
				strParams = "media" + String.valueOf(i + 1);
				DBLog.d(TAG, "================>params=" + strParams);
				// Each entry's getUri value is used directly as a file path for the FileBody.
				mMultiPartEntity.addPart(strParams, new FileBody(new File(listMediaUri.get(i).getUri())));
			}
			mClient.excuteWithMultipartEntity(mMultiPartEntity, MultiPartClient.RequestMethod.POST);
			String responce = mClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(responce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Same fields as postImageIssues but with media_type "movie", exactly one file in media1 and a
	 * thumbnail file in the thumb part taken from getThumbUri.
	 */
	public static ResultObject postVideoIssues(Context mContext, String userId, MediaObject mMediaObject, String description, String catId, Location mLocation, String address,
			DBMultiPartEntity.OnProgressListener mOnProgressListener) {
		MultiPartClient mClient;
		ResultObject object = null;
		try {
			mClient = new MultiPartClient("http://backend.example:91/api.php?");
			DBMultiPartEntity mMultiPartEntity = new DBMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, MIME.DEFAULT_CHARSET, mOnProgressListener);
			mMultiPartEntity.addPart("method", new StringBody("post"));
			mMultiPartEntity.addPart("object", new StringBody("posts"));
			mMultiPartEntity.addPart("user_id", new StringBody(userId));
			mMultiPartEntity.addPart("description", new StringBody(description));
			mMultiPartEntity.addPart("media_type", new StringBody("movie"));
			mMultiPartEntity.addPart("lat", new StringBody(String.valueOf(mLocation.getLatitude())));
			mMultiPartEntity.addPart("lon", new StringBody(String.valueOf(mLocation.getLongitude())));
			mMultiPartEntity.addPart("category_id", new StringBody(String.valueOf(catId)));
			mMultiPartEntity.addPart("thumb", new FileBody(new File(mMediaObject.getThumbUri())));
			mMultiPartEntity.addPart("media1", new FileBody(new File(mMediaObject.getUri())));
			mMultiPartEntity.addPart("address", new StringBody(String.valueOf(StringUtils.urlEncodeString(address))));
			mClient.excuteWithMultipartEntity(mMultiPartEntity, MultiPartClient.RequestMethod.POST);
			String responce = mClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(responce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Links the FB id to the user id and parses a generic ResultObject from the reply.
	 */
	public static ResultObject updateFBId(Context mContext, String userId, String fbId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("update_fb_id"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("fb_id", new StringBody(fbId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Sends both user id and post id, so the backend receives who asks for the delete along with
	 * which post.
	 */
	public static ResultObject deletePost(Context mContext, String userId, String postId) {
		MultiPartClient mPhpClient;
		ResultObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("delete"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("user_id", new StringBody(userId));
			mPhpClient.addPart("post_id", new StringBody(postId));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingResultObject(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Returns the category list from parsingListCategories, or null when a StringBody cannot be
	 * built.
	 */
	public static ArrayList<CategoryObject> getAllCategories(Context mContext) {
		MultiPartClient mPhpClient;
		ArrayList<CategoryObject> list = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("categories"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			list = JsonParsingUtils.parsingListCategories(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Requests one page of feed posts around a location, sending page, base user id, coordinates,
	 * distance and the contractor value; the reply is parsed by parsingFeed.
	 */
	public static ResultFeedObject getListFeeds(Context mContext, int page, Location mLocation, int distance, String baseUserId, int contractor) {
		// mLocation is read for logging before any request is built, so it must be non-null on
		// entry.
		DBLog.d(TAG, "==========>lat=" + mLocation.getLatitude());
		DBLog.d(TAG, "==========>lon=" + mLocation.getLongitude());
		MultiPartClient mPhpClient;
		ResultFeedObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("posts"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("page", new StringBody(String.valueOf(page)));
			mPhpClient.addPart("base_user_id", new StringBody(baseUserId));
			mPhpClient.addPart("lat", new StringBody(String.valueOf(mLocation.getLatitude())));
			mPhpClient.addPart("lon", new StringBody(String.valueOf(mLocation.getLongitude())));
			mPhpClient.addPart("distance", new StringBody(String.valueOf(distance)));
			// The contractor argument goes out under the part name "constructor", as its decimal
			// text.
			mPhpClient.addPart("constructor", new StringBody(String.valueOf(contractor)));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingFeed(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Requests a page of posts for one user, optionally filtered by type; it shares parsingFeed
	 * with getListFeeds, so both return a ResultFeedObject.
	 */
	public static ResultFeedObject getListFeedsBaseOn(Context mContext, int page, String userId, int type) {
		MultiPartClient mPhpClient;
		ResultFeedObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("posts"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("page", new StringBody(String.valueOf(page)));
			mPhpClient.addPart("user_id", new StringBody(userId));
			// type 2 adds type "commented" and 3 adds type "supported"; any other value, for
			// example 1, adds no type part, so only page and user id are sent.
			if (type == 2) {
				mPhpClient.addPart("type", new StringBody("commented"));
			} else if (type == 3) {
				mPhpClient.addPart("type", new StringBody("supported"));
			}
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingFeed(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Fetches one post for a user with the given coordinates as decimal text; parsingFeedDetail
	 * builds the detailed result.
	 */
	public static ResultFeedDetailObject getDetailFeed(Context mContext, String postId, String userId, double lat, double lon) {
		MultiPartClient mPhpClient;
		ResultFeedDetailObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("get_post"));
			mPhpClient.addPart("object", new StringBody("posts"));
			mPhpClient.addPart("post_id", new StringBody(String.valueOf(postId)));
			mPhpClient.addPart("user_id", new StringBody(String.valueOf(userId)));
			mPhpClient.addPart("lat", new StringBody(String.valueOf(lat)));
			mPhpClient.addPart("lon", new StringBody(String.valueOf(lon)));
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingFeedDetail(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Requests one page of notices for the user; the page number is logged before the request is
	 * sent.
	 */
	public static ResultNotificationObject getListNotices(Context mContext, int page, String userId) {
		MultiPartClient mPhpClient;
		ResultNotificationObject object = null;
		try {
			mPhpClient = new MultiPartClient("http://backend.example:91/api.php?");
			mPhpClient.addPart("method", new StringBody("notice"));
			mPhpClient.addPart("object", new StringBody("users"));
			mPhpClient.addPart("page", new StringBody(String.valueOf(page)));
			mPhpClient.addPart("user_id", new StringBody(userId));
			DBLog.d(TAG, "=====================>page=" + page);
			mPhpClient.excute(MultiPartClient.RequestMethod.POST);
			String mResponce = mPhpClient.getResponse();
			object = JsonParsingUtils.parsingListNoti(mResponce);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Builds a Places autocomplete query for the typed text, reads the whole JSON reply and turns
	 * it into a list of strings with parsingPlaceAutocomplete. Returns null when the URL is
	 * malformed or any I/O step fails, because resultList is set only after a full read.
	 */
	public static ArrayList<String> getListLocation(Context mContext, String location, String apiKey) {
		StringBuilder jsonResults = new StringBuilder();
		URL url;
		HttpURLConnection conn = null;
		InputStreamReader in;
		ArrayList<String> resultList = null;
		try {
			// The positional specifiers fill input, country and key in that order; the input is
			// URL-encoded first so spaces and symbols survive inside the query string.
			String urlStr = String.format("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=%1$s&types=geocode&language=en&components=country:%2$s&sensor=true&key=%3$s", StringUtils.urlEncodeString(location), "sg",
					apiKey);
			// the API key is left out of the log
			DBLog.d(TAG, "------------>urlStr=" + urlStr.substring(0, urlStr.lastIndexOf("&key=")));
			url = new URL(urlStr);

			// The cast holds because an https URL opens an HttpsURLConnection, a subclass of
			// HttpURLConnection.
			conn = (HttpURLConnection) url.openConnection();
			in = new InputStreamReader(conn.getInputStream());
			int read;
			// The reply is read in 1024-char chunks until read returns -1; a 2500-char reply
			// arrives as 1024, 1024 and 452.
			char[] buff = new char[1024];
			while ((read = in.read(buff)) != -1) {
				// Only read chars are appended, since the last chunk rarely fills the buffer and
				// the rest of it holds stale data.
				jsonResults.append(buff, 0, read);
			}
			resultList = JsonParsingUtils.parsingPlaceAutocomplete(jsonResults.toString());
		} catch (MalformedURLException e) {
			// MalformedURLException is caught before IOException, its superclass, because the
			// reverse order would not compile.
			DBLog.d(TAG, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			DBLog.d(TAG, "Error connecting to Places API");
			e.printStackTrace();
		} finally {
			// conn is still null when the failure came before openConnection, so this check avoids
			// a NullPointerException; otherwise the connection is released on both success and
			// failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return resultList;
	}
}
