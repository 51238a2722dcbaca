/*
 * Resumes group setup after the group image download reports its URL. It swaps the new URL into
 * the contact and refreshes the local group. It then listens to the group's members and marks the
 * group active in the signed-in user's profile.
 */
package com.welvivia.aroundme;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;

class ProfileImageUploadCallback implements IntStringListener {
    final UserContactCallback contactCallback;
    final long lookupId;

    public ProfileImageUploadCallback(UserContactCallback contactCallback, long lookupId) {
        this.contactCallback = contactCallback;
        this.lookupId = lookupId;
    }

    @Override
    public void onIndexSelected(int index) {}

    @Override
    public void onIndexRemoved(int index) {}

    @Override
    public void onTextChanged(String url) {
        UserContactData contact = contactCallback.data;

        // The previous URL is kept so GroupActiveSuccessListener can pass it along when the group
        // is saved.
        String oldImg = contact.img_url;
        contact.img_url = url;

        UserContactListener userListener = contactCallback.listener;
        MainServiceThread.refreshGroup(userListener.context, userListener.userId);

        // GroupMemberListener reaches the group id and context through this object's
        // contactCallback.
        FirebaseDatabase.getInstance().getReference().child("groups").child(userListener.userId).child("group_members").addChildEventListener(new GroupMemberListener(this));

        // The group is saved locally only after active=1 is written.
        FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("groups").child(userListener.userId).child("active").setValue(1).addOnSuccessListener(new GroupActiveSuccessListener(this, oldImg));

    }
}
