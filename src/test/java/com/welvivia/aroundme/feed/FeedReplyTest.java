package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.FeedFullScreen;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A post opened full screen is answered privately: the chat goes to its author with the post as the reply. */
@RunWith(RobolectricTestRunner.class)
public class FeedReplyTest {

    @Test
    public void replyGoesToTheAuthorsChat() throws Exception {
        AppTestSupport.newProcess();
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        RecyclerView.ViewHolder row = FeedTestSupport.postRow(feedTab);
        row.itemView.findViewById(R.id.cView).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        FeedFullScreen screen = Robolectric.buildActivity(FeedFullScreen.class, open).setup().get();

        screen.findViewById(R.id.replyButton).performClick();
        ((EditText) screen.findViewById(R.id.chat_message)).setText("Nice post");
        screen.findViewById(R.id.sendMsgButton).performClick();

        assertTrue(FeedTestSupport.runUntil(() -> FeedTestSupport.read("chat_data/someone-else") != null, 10000));
        Map<?, ?> sent = (Map<?, ?>) ((Map<?, ?>) FeedTestSupport.read("chat_data/someone-else")).values().iterator().next();
        assertEquals("Nice post", sent.get("msg"));
        assertTrue(String.valueOf(sent.get("reply_data")).contains("feed-1"));
    }
}
