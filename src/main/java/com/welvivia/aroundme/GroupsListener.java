/*
 * Reads the signed-in user's groups node once and registers, through MainServiceThread, each group
 * whose active value is 1. It then calls doneListener to finish the profile flow.
 */
package com.welvivia.aroundme;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class GroupsListener implements ValueEventListener {
    final ContactsFetchCallback fetchCallback;
    GroupsListener(ContactsFetchCallback contactsFetchCallback) {
        fetchCallback = contactsFetchCallback;
    }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                Integer isActive = snapshot.child("active").getValue(Integer.class);
                // A missing active value reads as null, and that group is skipped, as is any value
                // other than 1.
                if (isActive != null && isActive == 1)
                    MainServiceThread.addGroup(fetchCallback.writeListener.saveCallback.profile.getApplicationContext(),
                            snapshot.getKey(), null);
            }
        }
        // Runs even when the node is empty, so an account with no groups still finishes.
        fetchCallback.doneListener.onStringSelected(null);
    }
    @Override
    public void onCancelled(DatabaseError databaseError) {}
}
