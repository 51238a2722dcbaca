package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.api.ServerRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** F5: a like is sent to the server and stored at feed_reactions/{feedId}/{me}. */
@RunWith(RobolectricTestRunner.class)
public class FeedLikeTest {

    @Test
    public void likeIsStoredUnderFeedReactions() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.launch();
        // Another user's post, on the server and on this device.
        FeedData posted = new FeedData();
        posted.text = "Sunset";
        posted.visibility = 1;
        final String[] id = {null};
        ServerRequests.createFeed(FeedTestSupport.app(), posted, ServerRequests.buildParams("lat", 0.0, "lng", 0.0), new ObjectListener() {
            public void onObjectAdded(Object o) { id[0] = (String) o; }
            public void onObjectRemoved(Object o) { }
        });
        assertTrue(AppTestSupport.idleUntil(() -> id[0] != null, 5000));
        GroupFeedData feed = FeedTestSupport.storeFeed(id[0], "someone-else", "Sunset");

        FeedAdapter.toggleLike(FeedTestSupport.app(), 1, feed, new ExtendedStringListener() {
            public void onStringSelected(String s) { }
            public void onStringChanged(String s) { }
        });
        assertTrue(AppTestSupport.idleUntil(() -> FeedTestSupport.read("feed_reactions/" + id[0] + "/" + me) != null, 5000));
        assertEquals(1L, ((Number) FeedTestSupport.read("feed_reactions/" + id[0] + "/" + me)).longValue());
    }
}
