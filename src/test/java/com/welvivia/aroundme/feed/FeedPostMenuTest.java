package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.FeedBackReportActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** F9: the menu of another user's post in the feed reports it, opens its author's profile and its comments. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostMenuTest {

    @Test
    public void menuReportsOpensProfileAndComments() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        final RecyclerView.ViewHolder[] row = {null};
        assertTrue(FeedTestSupport.runUntil(() -> {
            for (int i = 0; i < feedTab.feedAdapter.items.size(); i++)
                if (feedTab.feedAdapter.items.get(i) instanceof GroupFeedData)
                    row[0] = feedTab.feedRecycler.findViewHolderForAdapterPosition(i);
            return row[0] != null;
        }, 10000));

        assertEquals(FeedBackReportActivity.class.getName(), choose(activity, feedTab, row[0], R.id.report_post).getComponent().getClassName());
        Intent profile = choose(activity, feedTab, row[0], R.id.view_profile);
        assertEquals(Profile_Activity.class.getName(), profile.getComponent().getClassName());
        assertEquals("someone-else", profile.getStringExtra("userid"));
        choose(activity, feedTab, row[0], R.id.comment_now);
        assertTrue(AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("open_comments_window") != null, 3000));
    }

    /** Opens the post's menu button, picks the item, and returns the screen it started (null for none). */
    private static Intent choose(TabbedActivity activity, FeedListFragment feedTab, RecyclerView.ViewHolder row, int item) {
        row.itemView.findViewById(R.id.popup_menu).performClick();
        RoboMenuItem menuItem = new RoboMenuItem(item);
        menuItem.setGroupId(R.id.context_menu_feed_list);
        feedTab.onContextItemSelected(menuItem);
        AppTestSupport.idleUntil(() -> false, 100);
        return shadowOf(activity).getNextStartedActivity();
    }
}
