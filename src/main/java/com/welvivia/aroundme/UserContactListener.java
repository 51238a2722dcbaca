/*
 * Reads a contact record from a Firebase snapshot into UserContactData and starts a contact lookup
 * for it. That lookup begins the chain of image download, group refresh and member listening. The
 * context, id and timestamp kept here are read by later steps of the chain.
 */
package com.welvivia.aroundme;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;

final  class UserContactListener implements ValueEventListener {

        final Context context;
        final String userId;
        final Long timestamp;

        public UserContactListener(Context context, String userId, Long timestamp) {
            this.context = context;
            this.userId = userId;
            this.timestamp = timestamp;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Empty snapshots and records without user_name are skipped, so nothing further runs
            // for them.
            if(dataSnapshot.getChildrenCount() == 0) return;
            if(dataSnapshot.child("user_name").getValue() == null) return;

            UserContactData contact = new UserContactData();
            Object imgUrl = dataSnapshot.child("img_url").getValue();
            // A missing image URL stays null and is passed on to the download call.
            contact.img_url = imgUrl == null ? null : imgUrl.toString();
            // The type child must be present and hold integer text for parsing to succeed.
            contact.type = Integer.parseInt(dataSnapshot.child("type").getValue().toString());
            contact.user_id = dataSnapshot.child("user_id").getValue(String.class);
            contact.user_name = dataSnapshot.child("user_name").getValue(String.class);
            contact.status = dataSnapshot.child("status").getValue(String.class);
            contact.music_url = dataSnapshot.child("music_url").getValue(String.class);
            contact.location = dataSnapshot.child("location").getValue(String.class);


            MainServiceThread.lookupContact(contact.user_id, new UserContactCallback(this, contact));

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }
