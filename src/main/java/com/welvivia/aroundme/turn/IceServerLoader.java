/*
 * Watches around_info/turn_servers in Firebase and, on each change, chooses which ICE server entry
 * to use based on how old last_ice_server_update is. The chosen child snapshot goes both to the
 * caller's callback and to the static CallManager.iceServerData. stopListening detaches the same
 * listener object that startListening registered.
 */
package com.welvivia.aroundme.turn;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.call.CallManager;

public class IceServerLoader {
    ValueEventListener iceServerListener;

    public void startListening(final WebCallActivity.SnapshotCallback callback) {
        iceServerListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long lastUpdate = dataSnapshot.child("last_ice_server_update").getValue(Long.class);
                // A timestamp older than 6 × 60 × 60 × 1000 = 21,600,000 ms (six hours) before
                // now, in epoch milliseconds, selects the fallback entry; a fresher one selects
                // the primary entry.
                if (lastUpdate + (6 * 60 * 60 * 1000L) < System.currentTimeMillis()) {
                    // Use fallback ICE server
                    callback.onSnapshot(dataSnapshot.child("fallback_ice_server"));
                    CallManager.iceServerData = dataSnapshot.child("fallback_ice_server");
                } else {
                    // Use primary ICE server
                    callback.onSnapshot(dataSnapshot.child("ice_server"));
                    CallManager.iceServerData = dataSnapshot.child("ice_server");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers")
                .addValueEventListener(iceServerListener);
    }

    public void stopListening() {
        if (iceServerListener != null) {
            FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers")
                    .removeEventListener(iceServerListener);
            // Clearing the field makes a second call do nothing.
            iceServerListener = null;
        }
    }
}
