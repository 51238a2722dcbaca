package com.welvivia.aroundme.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.Comments.CommentsDialogFragment;
import com.welvivia.aroundme.OtherClasses.DataTypes.CommentData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.CommentsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A comment posted from the comments screen is stored under feeds/feed_comments and shown; an empty one is refused; back from replies shows the comments again. */
@RunWith(RobolectricTestRunner.class)
public class FeedCommentTest {

    @Test
    public void commentIsStoredAndShownEmptyIsRefused() throws Exception {
        String me = FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedTestSupport.storeFeed("feed-7", "someone-else", "Sunset");

        CommentsDialogFragment.showComments(activity, "feed-7");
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

    @Test
    public void backBeforeTheRepliesArriveKeepsTheComments() throws Exception {
        FeedTestSupport.signedInUser("+12015550123", "Ann Lee");
        TabbedActivity activity = FeedTestSupport.launch();
        FeedTestSupport.storeFeed("feed-7", "someone-else", "Sunset");
        CommentData comment = new CommentData();
        comment.userid = "someone-else";
        comment.text = "Nice";
        comment.replyCount = 1;
        FirebaseDatabase.getInstance().getReference("feeds/feed_comments/feed-7/0/feed-7/comments/c1").setValue(comment);
        comment.text = "Thanks";
        comment.replyCount = null;
        FirebaseDatabase.getInstance().getReference("feeds/feed_comments/feed-7/1/c1/comments/r1").setValue(comment);

        CommentsDialogFragment.showComments(activity, "feed-7");
        AppTestSupport.idleUntil(() -> false, 300);
        CommentsDialogFragment comments = (CommentsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("open_comments_window");
        assertTrue(AppTestSupport.idleUntil(() -> comments.commentsAdapter.getItemCount() == 1, 3000));
        // The host lays no rows out in the sheet, so the first row is bound as the list binds it.
        CommentsAdapter.CommentViewHolder row = comments.commentsAdapter.createViewHolder(comments.getView().findViewById(R.id.rView), 0);
        comments.commentsAdapter.bindViewHolder(row, 0);

        // The replies are opened and back is pressed before they arrive.
        row.itemView.findViewById(R.id.commentReplyAction).performClick();
        comments.handleBack(true);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(1, comments.commentsAdapter.getItemCount());
    }
}
