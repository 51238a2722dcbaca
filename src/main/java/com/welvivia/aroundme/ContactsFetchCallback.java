/*
 * Handles the following list fetched after the location write. Each complete entry is tagged and
 * has its contact flags fetched, then the user's groups are read and GroupsListener calls
 * doneListener. On failure it calls doneListener directly, so the profile flow finishes either
 * way.
 */
package com.welvivia.aroundme;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

import java.util.ArrayList;

class ContactsFetchCallback implements ObjectListener {
    final LocationWriteListener writeListener;
    final StringListener doneListener;
    ContactsFetchCallback(LocationWriteListener locationWriteListener, StringListener stringListener) {
        writeListener = locationWriteListener;
        doneListener = stringListener;
    }
    @Override
    public void onObjectAdded(Object data) {
        ArrayList<UserWholeData> allDatas = (ArrayList<UserWholeData>) data;
        for (final UserWholeData userWholeData : allDatas) {
            // An incomplete entry is skipped
            if (userWholeData == null || userWholeData.user_id == null) continue;
            // Both type and followType are set to 1 before ContactStatusCallback saves the entry.
            userWholeData.type = 1;
            userWholeData.followType = 1;
            MainServiceThread.fetchContactFlags(userWholeData.user_id,
                    new ContactStatusCallback(this, userWholeData));
        }
        FeedDialogs.dismissProgress();
        // Nothing here tracks whether the flag lookups started above have finished before this
        // groups read begins.
        FirebaseDatabase.getInstance().getReference().child("user_profile").child(
                TabbedActivity.getFirebaseUser().getUid()).child("groups").addListenerForSingleValueEvent(
                new GroupsListener(this));
    }
    @Override
    public void onObjectRemoved(Object data) {
        FeedDialogs.dismissProgress();
        doneListener.onStringSelected(null);
    }
}
