package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.data.FeedStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** F2: a post made from the feed tab reaches the REST replacement and shows in the feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedPostTest {

    @Test
    public void textPostReachesTheServerAndShows() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);

        MediaData text = new MediaData();
        text.type = 0;
        ArrayList<MediaData> items = new ArrayList<>();
        items.add(text);
        Intent upload = new Intent(activity, UploadActivity.class).putExtra("mediaarray", items).putExtra("forChat", 2);
        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class, upload).setup().get();
        ((EditText) screen.findViewById(R.id.uploadCaption)).setText("Hello #world");
        screen.findViewById(R.id.uploadSend).performClick();

        // The server's id comes back into the stored post, and the own-posts rail shows it.
        assertTrue(FeedTestSupport.runUntil(() -> FeedStore.getFeedByRow(activity, 1) != null && FeedStore.getFeedByRow(activity, 1).ifseen == 2, 30000));
        GroupFeedData posted = FeedStore.getFeedByRow(activity, 1);
        assertEquals("Hello #world", posted.text);
        assertEquals(me, FeedTestSupport.read("feed_stack/" + posted.feedID + "/userid"));
        assertTrue(AppTestSupport.idleUntil(() -> feedTab.feedRail.getVisibility() == View.VISIBLE, 3000));
        assertEquals("1", ((android.widget.TextView) feedTab.feedRail.findViewById(R.id.amountTag)).getText().toString());
    }
}
