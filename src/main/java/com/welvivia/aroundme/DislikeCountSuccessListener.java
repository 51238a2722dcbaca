/*
 * Last step of the like and dislike count chain. It runs after both Firebase counters are written,
 * and it mirrors the new totals into local storage.
 */
package com.welvivia.aroundme;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.welvivia.aroundme.data.FeedStore;

class DislikeCountSuccessListener implements OnSuccessListener<Void> {
    final DislikesWriteListener writeListener;

    public DislikeCountSuccessListener(DislikesWriteListener writeListener) {
        this.writeListener = writeListener;
    }

    @Override
    public void onSuccess(Void aVoid) {
        LikesCountListener likesCountListener = this.writeListener.likesListener;
        Context ctx = likesCountListener.context;
        // The totals are recomputed the same way the Firebase writes were. With likes_amount 10
        // and likeCount 3, for example, 13 is stored. The cached feed is deleted only when the
        // local update reports more than zero affected rows.
        if(MainServiceThread.updateLikeDislikeCounts(likesCountListener.context, likesCountListener.user.user_id, likesCountListener.user.likes_amount + writeListener.likeCount , likesCountListener.user.dislikes_amount + writeListener.dislikeCount)> 0) {
            FeedStore.getInstance(ctx).deleteFeed(ctx, likesCountListener.feedId);
        }


    }
}
