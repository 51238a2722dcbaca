/*
 * Reads and writes feed comments in the Firebase Realtime Database under
 * feeds/feed_comments/<postId>/<level>/<key>/comments. The key is the post id for level 0 and the
 * parent comment id for deeper levels. loadComments and loadComment read once, then set the
 * comment id, parent key and level on each result and attach author data from UserDataManager
 * before calling the listener. postComment reports the new comment to the listener before writing
 * it and again once the write succeeds.
 */
package com.welvivia.aroundme.data;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.CommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupCommentData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentActionListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupCommentsListener;
import com.welvivia.aroundme.TabbedActivity;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedComments {
    /**
     * Loads every comment under one parent once. Author ids go into an ArraySet, so each user is
     * looked up only once even when several comments share an author. Comments whose author is not
     * returned get null userData, and when the lookup gives null, no userData is set at all. The
     * listener gets the list even when it is empty, and nothing is reported when the read is
     * cancelled.
     */
    public static void loadComments(final Context context, String postId, final int level, final String parentId, final GroupCommentsListener listener) {

        String commentKey;

        final DatabaseReference feedComments = FirebaseDatabase.getInstance()
                .getReference("feeds/feed_comments")
                .child(postId)
                .child(String.valueOf(level));

        if (level == 0)
            commentKey = postId;
        else
            commentKey = parentId;

        final String finalCommentKey = commentKey;
        feedComments
                .child(commentKey)
                .child("comments")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        ArrayList<GroupCommentData> comments = new ArrayList<>();

                        ArraySet<String> userIds = new ArraySet<>();

                        for (DataSnapshot commentSnapshot : ds.getChildren()) {
                            GroupCommentData comment = commentSnapshot.getValue(GroupCommentData.class);

                            comment.commentId = commentSnapshot.getKey();
                            comment.parentId = finalCommentKey;
                            comment.level = level;
                            userIds.add(comment.userid);

                            comments.add(comment);
                        }

                        ArrayList<UserWholeData> users = null;

                        if (userIds.size() > 0) {
                            users = UserDataManager.getUsersByIds(context, userIds.toArray(new String[userIds.size()]));
                        }

                        if (users != null) {
                            // Indexes users by id, so each comment finds its author without
                            // scanning the list.
                            HashMap<String, UserWholeData> map = new HashMap<>();
                            for (UserWholeData userData : users) {
                                map.put(userData.user_id, userData);
                            }

                            for (GroupCommentData comment : comments) {
                                comment.userData = map.get(comment.userid);
                            }
                        }

                        if (listener != null)
                            listener.onCommentsLoaded(comments);
                    }

                    @Override
                    public void onCancelled(DatabaseError de) {

                    }
                });
    }

    /**
     * Loads one comment by id, using the same path scheme as loadComments. When the node holds no
     * value, getValue gives null and the listener is not called.
     */
    public static void loadComment(final Context context, String postId, final int level, final String parentId, String commentId, final GroupCommentListener listener) {
        final String key;

        if (level == 0)
            key = postId;
        else
            key = parentId;

        FirebaseDatabase.getInstance()
                .getReference("feeds/feed_comments")
                .child(postId)
                .child(String.valueOf(level))
                .child(key)
                .child("comments")
                .child(commentId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        GroupCommentData comment = ds.getValue(GroupCommentData.class);

                        if (comment == null)
                            return;

                        comment.userData = UserDataManager.getUserById(context, comment.userid);

                        comment.commentId = ds.getKey();
                        comment.parentId = key;
                        comment.level = level;

                        if (listener != null)
                            listener.onCommentChanged(comment);
                    }

                    @Override
                    public void onCancelled(DatabaseError de) {

                    }
                });
    }

    /**
     * Builds a new comment of type 0 from the signed-in user and the current time, and passes it
     * to onCommentEdit at once, before it has an id. push() creates the key on the client, so
     * commentId is known before the write. Only after setValue succeeds is the same object given
     * sendStatus 1 and that id, then passed to onCommentDelete. A failed write triggers no
     * callback.
     */
    public static void postComment(Context context, String postId, int level, String parentId, String grandParentId, UserWholeData userData, String text, final GroupCommentActionListener listener) {
        final CommentData commentData = new CommentData();

        commentData.text = text;
        commentData.type = 0;
        commentData.userid = TabbedActivity.getFirebaseUser().getUid();
        commentData.timestamp = System.currentTimeMillis();
        commentData.grandParentId = grandParentId;

        String childId = level == 0 ? postId : parentId;

        final GroupCommentData comment = new GroupCommentData(commentData);
        comment.level = level;
        comment.parentId = childId;
        comment.userData = userData;

        if (listener != null)
            listener.onCommentEdit(comment);

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("feeds/feed_comments")
                .child(postId).child(String.valueOf(level)).child(childId).child("comments").push();

        final String commentId = databaseReference.getKey();

        databaseReference.setValue(commentData)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        comment.sendStatus = 1;
                        comment.commentId = commentId;
                        if (listener != null)
                            listener.onCommentDelete(comment);
                    }
                });
    }
}
