package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A post forwarded from the feed's share sheet to one contact opens that contact's chat. */
@RunWith(RobolectricTestRunner.class)
public class FeedForwardTest {

    @Test
    public void forwardToOneContactOpensTheChat() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        FeedTestSupport.app().getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("location_latitude", "48.8566").putString("location_longitude", "2.3522").commit();
        FeedTestSupport.storeFeed("feed-1", "someone-else", "Bonjour");
        FeedTestSupport.saveUser("friend-1", "Cy Ode", 2); // a contact
        AppTestSupport.registerOnServer("friend-1", "Cy Ode");

        TabbedActivity activity = FeedTestSupport.launch();
        FeedListFragment feedTab = FeedTestSupport.openFeedTab(activity);
        RecyclerView.ViewHolder row = FeedTestSupport.postRow(feedTab);
        row.itemView.findViewById(R.id.sharePost).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("share_feed_fargment") != null, 3000));
        activity.getSupportFragmentManager().findFragmentByTag("share_feed_fargment").getView().findViewById(R.id.postAsChatButton).performClick();
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatForwardActivity.class.getName(), forward.getComponent().getClassName());

        ChatForwardActivity picker = Robolectric.buildActivity(ChatForwardActivity.class, forward).setup().get();
        RecyclerView contacts = picker.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> contacts.getAdapter().getItemCount() > 1, 5000));
        // Robolectric lays the list out at no height: give it a screen's worth.
        contacts.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 1080, 1920);
        contacts.findViewHolderForAdapterPosition(contacts.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.singleContact).performClick();
        picker.findViewById(R.id.contactFloatButton).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        Intent chat = shadowOf((android.app.Application) FeedTestSupport.app()).getNextStartedActivity();
        assertEquals(ChatWindow.class.getName(), chat.getComponent().getClassName());
        assertEquals("friend-1", chat.getStringExtra("userid"));
    }
}
