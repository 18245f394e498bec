/*
 * Drives the app's network layer from sign-up and activation, through posting an issue and reading
 * it back as a list item, a detail, likes, comments and owner notices, to place suggestions and
 * the JSON parsers fed with literal strings. Each test makes its own accounts with addresses
 * stamped by nanoTime and posts at a random location, so tests do not see each other's issues.
 * Every call returns a parsed result object, and the assertions go through that object's getters.
 */
package com.lorbenex.cityzen.dataMng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.lorbenex.cityzen.Host;
import com.lorbenex.cityzen.object.CategoryObject;
import com.lorbenex.cityzen.object.CommentObject;
import com.lorbenex.cityzen.object.FeedObject;
import com.lorbenex.cityzen.object.LoginObject;
import com.lorbenex.cityzen.object.NotificationObject;
import com.lorbenex.cityzen.object.RegisterObject;
import com.lorbenex.cityzen.object.ResultFeedObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/** The app's calls to the backend and to Places autocomplete, and the parsing rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Robolectric's application context, handed to every network and Host call below.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The nanoTime suffix gives each call a different address, so a sign-up never collides with an
     * account made earlier in the run.
     */
    private static String email(String who) {
        return who + System.nanoTime() + "@mail.example";
    }

    /** Posts one photo issue at a place nobody else uses and returns it as the nearby list shows it. */
    private FeedObject post(String userId, Location place, String description) throws Exception {
        // Category "2" is the value that postListDetailLikeComment later reads back through
        // getCatId, and the description is what the list item must carry.
        assertTrue(Host.postIssue(mContext, userId, place, description, "2", "1 Main Street", 1).isSuccess());
        ResultFeedObject list = CityzenNetUtils.getListFeeds(mContext, 0, place, 1, userId, 0);
        // Exactly one item is expected only because place() picks coordinates that no other test
        // is likely to share.
        assertEquals(1, list.getListFeedObjects().size());
        FeedObject feed = list.getListFeedObjects().get(0);
        assertEquals(description, feed.getDescription());
        return feed;
    }

    private static Location place() {
        Location place = new Location("test");
        // Latitude falls in [-40, 40) and longitude in [-170, 170); for example, a random value of
        // 0.25 gives latitude -20 and longitude -85.
        place.setLatitude(-40 + Math.random() * 80);
        place.setLongitude(-170 + Math.random() * 340);
        return place;
    }

    @Test
    public void registerActivateLogin() throws Exception {
        String email = email("reg");
        // The name is passed already percent-encoded, and login must return it in the same form,
        // not decoded.
        RegisterObject register = CityzenNetUtils.signUp(mContext, email, "secret1", "Reg%20User");
        assertTrue(register.isSuccess());
        // Before activation, login must not report user status "1".
        assertNotEquals("1", CityzenNetUtils.onLogin(mContext, email, "secret1").getUserStatus());

        // Activation uses the code that Host gives for this address. After it, the same
        // credentials log in with status "1".
        assertTrue(CityzenNetUtils.activeAccount(mContext, Host.activationCode(email)).isSuccess());
        LoginObject login = CityzenNetUtils.onLogin(mContext, email, "secret1");
        assertTrue(login.isSuccess());
        // Sign-up and login must agree on the account id.
        assertEquals(register.getUserId(), login.getUserId());
        assertEquals("1", login.getUserStatus());
        assertEquals("Reg%20User", login.getName());
    }

    @Test
    public void postListDetailLikeComment() throws Exception {
        String userId = Host.makeAccount(mContext, email("post"), "secret1", "Poster");
        Location place = place();
        FeedObject feed = post(userId, place, "Broken lamp " + System.nanoTime());
        assertEquals("2", feed.getCatId());

        assertTrue(CityzenNetUtils.likeFeed(mContext, userId, feed.getId()).isSuccess());
        assertTrue(CityzenNetUtils.commentFeed(mContext, userId, feed.getId(), "Same here", null).isSuccess());

        // The poster is also the viewer here, so getIsLike reflects the like made just above.
        FeedObject detail = CityzenNetUtils.getDetailFeed(mContext, feed.getId(), userId, place.getLatitude(), place.getLongitude()).getFeedObject();
        assertEquals(feed.getDescription(), detail.getDescription());
        // One like and one comment should show as supported 1, isLike 1 and a comment count of 1.
        assertEquals(1, detail.getSupported());
        assertEquals(1, detail.getIsLike());
        assertEquals(1, detail.getComment());
        // Uploaded photos are returned as absolute URLs under the backend's uploads path.
        assertTrue(detail.getListMedias().get(0).startsWith("http://backend.example:91/uploads/"));

        List<CommentObject> comments = CityzenNetUtils.getListComment(mContext, feed.getId(), 0).getListCommentObjects();
        assertEquals(1, comments.size());
        assertEquals("Same here", comments.get(0).getContent());
        // The comment author's name comes back as given to makeAccount.
        assertEquals("Poster", comments.get(0).getUserName());
    }

    @Test
    public void commentOnAnothersPostNoticesTheOwner() throws Exception {
        String ownerId = Host.makeAccount(mContext, email("owner"), "secret1", "Owner");
        // A second account is needed because the test expects the notice to reach the owner when
        // someone else comments.
        String otherId = Host.makeAccount(mContext, email("other"), "secret1", "Other");
        FeedObject feed = post(ownerId, place(), "Pothole " + System.nanoTime());
        assertTrue(CityzenNetUtils.commentFeed(mContext, otherId, feed.getId(), "Seen it too", null).isSuccess());

        // The owner account is brand new, so the first notice on its first page is expected to be
        // the one from this comment.
        NotificationObject notice = CityzenNetUtils.getListNotices(mContext, 0, ownerId).getListNotificationObjects().get(0);
        assertEquals("comment", notice.getType());
        assertEquals(feed.getId(), notice.getPostId());
        // A new notice is unviewed ("0") until updateNoticeViewed marks it.
        assertEquals("0", notice.getViewed());

        assertTrue(CityzenNetUtils.updateNoticeViewed(mContext, notice.getId()).isSuccess());
        // Reading the list again confirms that the viewed flag was stored, not just acknowledged.
        assertEquals("1", CityzenNetUtils.getListNotices(mContext, 0, ownerId).getListNotificationObjects().get(0).getViewed());
    }

    @Test
    public void placesAutocompleteOverTls() {
        // "orchard" is expected to match exactly one address, returned as its full description
        // text.
        ArrayList<String> places = CityzenNetUtils.getListLocation(mContext, "orchard", "YOUR_GOOGLE_API_KEY");
        assertEquals(1, places.size());
        assertEquals("5 Orchard Lane, Singapore 238801", places.get(0));
    }

    @Test
    public void parsingRules() {
        // A login reply whose data holds only an id and a status must parse to null rather than to
        // a partial LoginObject.
        assertNull(JsonParsingUtils.parsingLogin("{\"status\":1,\"message\":\"\",\"data\":{\"id\":\"7\",\"status\":\"1\"}}"));

        // The shared fields of both feed items. The items differ only in id and in whether media1
        // is present.
        String item = "\"description\":\"d\",\"category_id\":\"1\",\"user_id\":\"3\",\"lat\":\"1.35\",\"lon\":\"103.8\","
                + "\"date_created\":\"2015-06-01 10:00:00\",\"status\":\"0\",\"media_type\":\"image\",\"like\":0,\"comment\":0,\"user_nicename\":\"A\"";
        ResultFeedObject feeds = JsonParsingUtils.parsingFeed("{\"status\":1,\"message\":\"\",\"data\":[{\"id\":\"1\"," + item
                + "},{\"id\":\"2\",\"media1\":\"http://backend.example:91/uploads/a.jpg\"," + item + "}]}");
        // The item without media1 is dropped, so only the item with id "2" is left.
        assertEquals(1, feeds.getListFeedObjects().size());
        assertEquals("2", feeds.getListFeedObjects().get(0).getId());

        // Categories come as a bare array, not wrapped in status/message/data, and keep their
        // order.
        ArrayList<CategoryObject> categories = JsonParsingUtils.parsingListCategories("[{\"id\":\"1\",\"name\":\"Lighting\"},{\"id\":\"2\",\"name\":\"Roads\"}]");
        assertEquals(2, categories.size());
        assertEquals("Roads", categories.get(1).getName());
    }
}
