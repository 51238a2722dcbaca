/*
 * Totals the like and dislike votes under a feed item. It then adds them to the given user's
 * stored counts, with each Firebase write chained to the next. Successful writes pass through
 * DislikesWriteListener and then DislikeCountSuccessListener.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.LocalDatabase;

final  class LikesCountListener implements ValueEventListener {
    final Context context;
    final DatabaseReference userRef;
    final UserWholeData user;
    final String feedId;

    public LikesCountListener(Context context, DatabaseReference userRef, UserWholeData user, String feedId) {
        this.context = context;
        this.userRef = userRef;
        this.user = user;
        this.feedId = feedId;
    }


    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Vote values other than 1 and -1 are skipped. For example, children 1, 1, -1 and 0 give
        // likes 2 and dislikes 1.
        int likesCount = 0, dislikesCount = 0;
        for (DataSnapshot snap : dataSnapshot.getChildren()){
            // Every child must hold integer text; other text makes parseInt throw
            // NumberFormatException.
            int likeDis = Integer.parseInt(snap.getValue().toString());
            switch (likeDis){
                case 1:
                    likesCount ++; break;
                case -1:
                    dislikesCount ++;break;
            }
        }
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();

        int finalDislikesCount = dislikesCount;
        int finalLikesCount = likesCount;
        // The new total is the user's stored count plus this item's likes. The written value is
        // computed by the client from the loaded user, so the database does not add it.
        userRef.child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()) .child("likes_amount").setValue(user.likes_amount + finalLikesCount).addOnSuccessListener(new DislikesWriteListener(this,finalDislikesCount,finalLikesCount));


    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
