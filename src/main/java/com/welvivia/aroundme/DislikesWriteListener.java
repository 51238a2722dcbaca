/*
 * Middle step of the like and dislike count chain: after the likes total is written, it writes the
 * dislikes total.
 */
package com.welvivia.aroundme;

import com.google.android.gms.tasks.OnSuccessListener;

class DislikesWriteListener implements OnSuccessListener<Void>{
    final LikesCountListener likesListener;
    final int dislikeCount;
    final int likeCount;

    public DislikesWriteListener(LikesCountListener likesListener, int dislikeCount, int likeCount) {
        this.likesListener = likesListener;
        this.dislikeCount = dislikeCount;
        this.likeCount = likeCount;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // The counter goes under the signed-in user's profile. Chaining on success keeps the local
        // update from running before both writes have completed.
        likesListener.userRef.child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()) .child("dislikes_amount").setValue(likesListener.user.dislikes_amount + dislikeCount).addOnSuccessListener(new DislikeCountSuccessListener(this));

    }
}
