package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Another user's post stored on this device near the saved location shows in the feed tab; a filter keeps the chosen sort. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {

    @Test
    public void nearbyPostShowsInTheFeed() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        assertTrue(FeedTestSupport.runUntil(() -> {
            for (Object item : feedTab.feedItems)
                if (item instanceof GroupFeedData && "Bonjour".equals(((GroupFeedData) item).text)) return true;
            return false;
        }, 10000));
        assertEquals(View.GONE, feedTab.emptyView.getVisibility());

        // Oldest first, then a filter: the sort stays.
        feedTab.sortChip.performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.timeDesc)).setChecked(true);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        feedTab.filterChip.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sort_feed", 0));
    }

    @Test
    public void hashtagSearchShowsThePostsFromTheServer() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedData posted = new FeedData();
        posted.text = "Low tide #beach";
        final String[] id = {null};
        ServerRequests.createFeed(FeedTestSupport.app(), posted, ServerRequests.buildParams("lat", 48.85, "lng", 2.35), new ObjectListener() {
            public void onObjectAdded(Object o) { id[0] = (String) o; }
            public void onObjectRemoved(Object o) { }
        });
        assertTrue(AppTestSupport.idleUntil(() -> id[0] != null, 5000));

        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        feedTab.onSearchQuery("#beach", false);
        assertTrue(FeedTestSupport.runUntil(() -> {
            for (Object item : feedTab.feedAdapter.items)
                if (item instanceof GroupFeedData && id[0].equals(((GroupFeedData) item).feedID)) return true;
            return false;
        }, 10000));
    }
}
