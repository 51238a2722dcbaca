/*
 * Completes the Firebase push of a media message started by MediaUploadCallback. It marks the
 * local row seen and, for groups, stamps the user's receive and seen times. It then restores the
 * display URLs on the shared message before notifying the group listener and chat list. Finally it
 * plays the sent sound, updates the open window, and reports the finished upload to MediaUtils.
 */
package com.welvivia.aroundme.util;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.ChatListFragment;

class UploadCompleteListener implements GroupChatListener {
    final MediaUploadCallback callback;
    final int chatType;
    final String userId;
    final String tempUrl;
    final String finalUrl;
    final long chatRow;

    UploadCompleteListener(MediaUploadCallback callback, int chatType, String userId, String tempUrl, String finalUrl, long chatRow) {
        this.callback = callback;
        this.chatType = chatType;
        this.userId = userId;
        this.tempUrl = tempUrl;
        this.finalUrl = finalUrl;
        this.chatRow = chatRow;
    }

    @Override
    public void onChatAdded(GroupChatData resultChatData) {
        // Marks the row seen by the message's sl. The window update below uses the chatRow
        // captured in the constructor.
        LocalDatabase.updateChatSeen(callback.chatData.sl,1);
        // Types 15 and 16 are groups: this user's last_rece_time and last_seen_time get server
        // timestamps.
        if(chatType == 15 || chatType == 16){
            com.google.firebase.database.DatabaseReference lastChatRecRef = ChatSender.getGroupsRef().child(userId).child("chat_status");
            lastChatRecRef.child(UserDataManager.getCurrentUser().getUid()).child("last_rece_time").setValue(com.google.firebase.database.ServerValue.TIMESTAMP);
            lastChatRecRef.child(UserDataManager.getCurrentUser().getUid()).child("last_seen_time").setValue(com.google.firebase.database.ServerValue.TIMESTAMP);
        }
        // The URLs are set back from the uploaded metadata values to the low-res and final URLs
        // only when a group listener exists to receive them.
        if(callback.groupListener != null){
            callback.chatData.temp_url = tempUrl;
            callback.chatData.final_url = finalUrl;
            callback.groupListener.onChatAdded(callback.chatData);
            ChatListFragment.notifyChatUpdated(callback.context);
        }
        ChatSender.playSentSound(callback.context);
        ChatSender.updateMessageStatus(null,0,chatRow,userId,1);
        MediaUtils.notifyUploadFinished(finalUrl, callback.chatData);
    }

    /**
     * Left empty; uploadChatDataToFirebase only ever calls onChatAdded.
     */
    @Override
    public void onChatRemoved(GroupChatData chatData) {

    }
}
