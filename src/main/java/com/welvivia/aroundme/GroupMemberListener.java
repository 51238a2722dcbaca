/*
 * Watches a group's member list in Firebase and copies each member into local storage. When the
 * signed-in user shows up as a member, it starts chat handling for the group and broadcasts
 * GROUP_MEMBER_UPDATED with the group id.
 */
package com.welvivia.aroundme;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;

class GroupMemberListener implements ChildEventListener{
        final ProfileImageUploadCallback uploadCallback;

        GroupMemberListener(ProfileImageUploadCallback uploadCallback) {
            this.uploadCallback = uploadCallback;
        }

        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            // Every member child is copied locally, including members other than the signed-in
            // user.
            GroupMemberData member = dataSnapshot.getValue(GroupMemberData.class);
            UserContactListener userListener = uploadCallback.contactCallback.listener;

            MainServiceThread.addGroupMember(userListener.context, member, userListener.userId);

            // Firebase reports existing children as added when the listener attaches. This check
            // therefore also fires for a user who was already a member.
            if(member.userid.equals(TabbedActivity.getFirebaseUser().getUid())){
                // The Context decides the route: the service starts listening itself, while any
                // other context goes through the static helper. A null timestamp falls back to the
                // lookup id; for example, with no timestamp and lookupId 42, chats start from 42.
                if(userListener.context instanceof MainServiceThread)((MainServiceThread) userListener.context).listenChats(userListener.userId, userListener.timestamp != null? userListener.timestamp : uploadCallback.lookupId);
                else MainServiceThread.handleGroupMember(userListener.context, userListener.userId, userListener.timestamp != null? userListener.timestamp :uploadCallback.lookupId);

                // Receivers tell which group changed from the userId extra, which holds the group
                // id.
                Intent mIntent = new Intent("GROUP_MEMBER_UPDATED");
                mIntent.putExtra("userId", userListener.userId);
                userListener.context.sendBroadcast(mIntent);
            }
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {}
        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    }
