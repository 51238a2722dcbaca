/*
 * Receives upload progress and result events for one outgoing media message. Each event first goes
 * to an optional wrapped ChatListener and is then applied to the local media row and to the open
 * chat window. When onChatUpdated reports the finished upload, the stored URIs are saved and the
 * message is pushed to Firebase through ChatSender.uploadChatDataToFirebase. An
 * UploadCompleteListener holding this object handles the completion of that push.
 */
package com.welvivia.aroundme.util;

import android.content.Context;
import android.net.Uri;

import com.welvivia.aroundme.OtherClasses.DataTypes.ChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.UserDataManager;

final class MediaUploadCallback implements ChatListener {
    final ChatListener listener;
    final GroupChatData chatData;
    final Context context;
    final UserWholeData userData;
    final GroupChatListener groupListener;

    MediaUploadCallback(ChatListener listener, GroupChatData chatData, Context context, UserWholeData userData, GroupChatListener groupListener) {
        this.listener = listener;
        this.chatData = chatData;
        this.context = context;
        this.userData = userData;
        this.groupListener = groupListener;
    }

    @Override
    public void onUnreadCount(int count) {
        if (listener != null) {
            listener.onUnreadCount(count);
        }
    }

    @Override
    public void onNameChanged(String newImageName, String imageUrl) {
        if (listener != null) {
            listener.onNameChanged(newImageName, imageUrl);
        }
        LocalDatabase.updateMediaUris(chatData.media_id, null, imageUrl, null, null);
        try {
            chatData.mediaSize = MediaUtils.getStreamSize(context, Uri.parse(imageUrl));
            LocalDatabase.updateMediaSize(chatData.media_id, chatData.mediaSize);
        }catch (Exception e){
            e.printStackTrace();
        }
        ChatSender.updateMediaUrl(null,chatData.chatRow,chatData.userid,imageUrl,chatData.mediaSize);
    }

    @Override
    public void onChatSelected(Long len) {
        if (listener != null) {
            listener.onChatSelected(len);
        }
        // A null length is ignored, and the size is written to the database only when it differs
        // from the one held.
        if(len != null && chatData.mediaSize != len){
            chatData.mediaSize = len;
            LocalDatabase.updateMediaSize(chatData.media_id, chatData.mediaSize);
        }
        ChatSender.notifyMediaChanged(null,chatData.chatRow,chatData.userid);
    }

    @Override
    public void onChatUpdated(String jsonMeta, String meta, String finalUrl, String lowResUrl) {
        if (listener != null) {
            listener.onChatUpdated(jsonMeta, meta, finalUrl, lowResUrl);
        }
        LocalDatabase.updateMediaUris(chatData.media_id, jsonMeta, finalUrl, meta, lowResUrl);

        // The recipient id and row are captured before userid is overwritten with the sender's
        // uid, because the push path and the window update both need the recipient.
        final String currentUid = chatData.userid; //store other's id before setting my id
        final long chatRow = chatData.chatRow;
        chatData.userid = UserDataManager.getCurrentUser().getUid();
        // For the uploaded record final_url holds jsonMeta and temp_url holds meta.
        // UploadCompleteListener later sets them to the final and low-res URLs for the listener.
        chatData.final_url = jsonMeta;
        chatData.temp_url = meta;
        // With no recipient data passed in, the recipient is looked up by the saved id, which
        // supplies both the push path and the group type.
        UserWholeData other = userData == null ? UserDataManager.getUserById(context, currentUid) : userData;
        ChatSender.uploadChatDataToFirebase(other.user_id, other.type, new ChatData(chatData), new UploadCompleteListener(this,other.type,currentUid,lowResUrl,finalUrl,chatRow));
    }
}
