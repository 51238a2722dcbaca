package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Set;
import java.util.TreeSet;

/** A user's posts open full screen in a pager at the chosen post, and a post deleted there leaves the device and its page. */
@RunWith(RobolectricTestRunner.class)
public class FeedFullScreenTest {

    @Test
    public void pagerOpensAtThePostAndDeletesIt() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        GroupFeedData first = FeedTestSupport.storeFeed("feed-1", "someone-else", "First");
        GroupFeedData second = FeedTestSupport.storeFeed("feed-2", "someone-else", "Second");

        // As the feed rail opens a post.
        Intent open = new Intent(FeedTestSupport.app(), FeedFullScreen.class).putExtra("username", "Bo Park")
                .putExtra("userid", "someone-else").putExtra("targetFeed", second.feedRow);
        FeedFullScreen screen = Robolectric.buildActivity(FeedFullScreen.class, open).setup().get();
        AppTestSupport.idleUntil(() -> false, 200);
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.feedViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> pager.getAdapter().getCount() == 1, 3000));
        assertEquals(0, pager.getCurrentItem());
        assertNull(FeedStore.getFeedByRow(screen, second.feedRow));
        assertEquals("First", FeedStore.getFeedByRow(screen, first.feedRow).text);
    }

    @Test
    public void deletingAMiddlePostShowsTheRestInTheirPages() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.storeFeed("feed-1", "someone-else", "First");
        GroupFeedData second = FeedTestSupport.storeFeed("feed-2", "someone-else", "Second");
        FeedTestSupport.storeFeed("feed-3", "someone-else", "Third");
        Intent open = new Intent(FeedTestSupport.app(), FeedFullScreen.class).putExtra("username", "Bo Park")
                .putExtra("userid", "someone-else").putExtra("targetFeed", second.feedRow);
        FeedFullScreen screen = Robolectric.buildActivity(FeedFullScreen.class, open).setup().get();
        AppTestSupport.idleUntil(() -> false, 200);
        androidx.viewpager.widget.ViewPager pager = screen.findViewById(R.id.feedViewPager);
        assertEquals(1, pager.getCurrentItem());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> pager.getAdapter().getCount() == 2, 3000));
        AppTestSupport.idleUntil(() -> false, 200);
        Set<String> shown = new TreeSet<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.viewTextTxt)).getText().toString());
        assertEquals(Set.of("First", "Third"), shown);
    }

    /** An audio post whose media has no uri on the device yet opens on its page. */
    @Test
    public void audioPostWithoutUriOpens() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.launch();
        GroupFeedData audio = FeedTestSupport.storeFeed("feed-1", "someone-else", "Voice note");
        ContentValues type = new ContentValues();
        type.put("feed_type", 2);
        LocalDatabase.getHelper(FeedTestSupport.app()).getWritableDatabase().update("feed_data", type, "feed_id=?", new String[]{"feed-1"});

        Intent open = new Intent(FeedTestSupport.app(), FeedFullScreen.class).putExtra("username", "Bo Park")
                .putExtra("userid", "someone-else").putExtra("targetFeed", audio.feedRow);
        FeedFullScreen screen = Robolectric.buildActivity(FeedFullScreen.class, open).setup().get();
        AppTestSupport.idleUntil(() -> false, 200);
        assertNotNull(screen.findViewById(R.id.feedViewPager).findViewWithTag("pageView_0"));
    }
}
