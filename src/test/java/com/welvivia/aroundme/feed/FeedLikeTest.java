package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.likebutton.LikeButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A like is sent to the server and stored at feed_reactions/{feedId}/{me}; the feed row's dislike replaces it with -1. */
@RunWith(RobolectricTestRunner.class)
public class FeedLikeTest {

    @Test
    public void likeIsStoredUnderFeedReactions() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        TabbedActivity activity = FeedTestSupport.launch();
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

        // On the feed row the like shows, and the dislike button replaces it with -1.
        activity.sendBroadcast(new Intent("FEED_UPDATED")); // as MainServiceThread after storing a post
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        RecyclerView.ViewHolder row = FeedTestSupport.postRow(feedTab);
        LikeButton like = row.itemView.findViewById(R.id.positiveFeedButton);
        View dislike = row.itemView.findViewById(R.id.negativeFeedButton);
        assertTrue(like.isSelected() && !dislike.isSelected());
        dislike.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> dislike.isSelected() && !like.isSelected(), 5000));
        assertEquals(-1L, ((Number) FeedTestSupport.read("feed_reactions/" + id[0] + "/" + me)).longValue());
    }
}
