package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.FeedBackReportActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The menu of another user's post in the feed reports it, opens its author's profile and its comments, blocks its author and deletes it from the phone. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostMenuTest {

    @Test
    public void menuReportsOpensProfileCommentsBlocksAndDeletes() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        GroupFeedData post = FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        RecyclerView.ViewHolder[] row = {null};
        assertTrue(FeedTestSupport.runUntil(() -> (row[0] = postRow(feedTab)) != null, 10000));

        assertEquals(FeedBackReportActivity.class.getName(), choose(activity, feedTab, row[0], R.id.report_post).getComponent().getClassName());
        Intent profile = choose(activity, feedTab, row[0], R.id.view_profile);
        assertEquals(Profile_Activity.class.getName(), profile.getComponent().getClassName());
        assertEquals("someone-else", profile.getStringExtra("userid"));
        choose(activity, feedTab, row[0], R.id.comment_now);
        assertTrue(AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("open_comments_window") != null, 3000));

        choose(activity, feedTab, postRow(feedTab), R.id.block_post);
        assertTrue(AppTestSupport.idleUntil(() -> UserDataManager.isUserBlocked(activity, "someone-else"), 3000));
        assertEquals(1L, FeedTestSupport.read("server_transfer/block_unblock_info/" + me + "/someone-else/block"));

        choose(activity, feedTab, postRow(feedTab), R.id.delete_post);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "DELETE FROM PHONE"
        assertTrue(FeedTestSupport.runUntil(() -> postRow(feedTab) == null, 5000));
        assertNull(FeedStore.getFeedByRow(activity, post.feedRow));
    }

    /** The row of the first post shown in the list, or null. */
    private static RecyclerView.ViewHolder postRow(FeedListFragment feedTab) {
        for (int i = 0; i < feedTab.feedAdapter.items.size(); i++)
            if (feedTab.feedAdapter.items.get(i) instanceof GroupFeedData)
                return feedTab.feedRecycler.findViewHolderForAdapterPosition(i);
        return null;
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
