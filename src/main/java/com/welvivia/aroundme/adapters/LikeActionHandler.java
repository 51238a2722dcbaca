/*
 * Handles the server's answer to a reaction. On success it writes the reaction under
 * feed_reactions, then the feed id, then the user id in Firebase Realtime Database, and sends a
 * group feed notification whose ReactionSaveCallback stores the reaction locally. On failure it
 * reports "0" through onStringChanged, and ReactionCallback then redraws the unchanged reaction.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.NotificationHelper2;

final class LikeActionHandler implements ObjectListener {
    final GroupFeedData feedData;
    /**
     * Despite its name, holds the reaction type (1, 0 or -1) that toggleLike passes in.
     */
    final int position;
    final Context context;
    final ExtendedStringListener listener;

    LikeActionHandler(GroupFeedData feedData, int position, Context context, ExtendedStringListener listener) {
        this.feedData = feedData;
        this.position = position;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onObjectAdded(Object success) {
        FirebaseDatabase.getInstance().getReference()
                .child("feed_reactions")
                .child(feedData.feedID)
                .child(TabbedActivity.getFirebaseUser().getUid())
                .setValue(position);

        NotificationHelper2.sendGroupFeedNotification(
                context,
                position,
                feedData,
                new ReactionSaveCallback(this)
        );
    }

    @Override
    public void onObjectRemoved(Object failure) {
        listener.onStringChanged("0");
    }

}
