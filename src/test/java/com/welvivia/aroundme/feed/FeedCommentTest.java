package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.Comments.CommentsDialogFragment;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** F8: a comment posted from the comments screen is stored under feeds/feed_comments and shown; an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedCommentTest {

    @Test
    public void commentIsStoredAndShownEmptyIsRefused() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedTestSupport.storeFeed("feed-7", "someone-else", "Sunset");

        CommentsDialogFragment.show2(activity, "feed-7");
        AppTestSupport.idleUntil(() -> false, 300);
        CommentsDialogFragment comments = (CommentsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("open_comments_window");

        ((com.welvivia.aroundme.Views.AroundChatInputSection) comments.getView().findViewById(R.id.chatTypeSection)).getSendMsgButton().performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        assertEquals(activity.getString(R.string.comment_cannot_beempty_error), ShadowToast.getTextOfLatestToast());
        assertNull(FeedTestSupport.read("feeds/feed_comments/feed-7"));

        ((com.welvivia.aroundme.Views.AroundChatInputSection) comments.getView().findViewById(R.id.chatTypeSection)).getEditTextView().setText("Lovely");
        ((com.welvivia.aroundme.Views.AroundChatInputSection) comments.getView().findViewById(R.id.chatTypeSection)).getSendMsgButton().performClick();
        assertTrue(AppTestSupport.idleUntil(() -> comments.commentsAdapter.getItemCount() == 1, 3000));
        Map<String, Object> stored = (Map<String, Object>) FeedTestSupport.read("feeds/feed_comments/feed-7/0/feed-7/comments");
        Map<String, Object> comment = (Map<String, Object>) stored.values().iterator().next();
        assertEquals("Lovely", comment.get("text"));
        assertEquals(me, comment.get("userid"));
    }
}
