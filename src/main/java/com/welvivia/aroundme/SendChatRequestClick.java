/*
 * Sends a chat request to a private user when the snackbar action is tapped, with a progress
 * dialog shown until the result arrives.
 */
package com.welvivia.aroundme;

import android.view.View;

import com.welvivia.aroundme.data.NotificationHelper2;

class SendChatRequestClick implements View.OnClickListener {
    final ChatPrivacyCheck privacyCheck;

    public SendChatRequestClick(ChatPrivacyCheck privacyCheck) {
        this.privacyCheck = privacyCheck;
    }

    @Override
    public void onClick(View v) {
        FeedDialogs.showProgress(privacyCheck.activity, null, R.string.sending_chat_request, true);
        // Notification type 12 is sent. ChatResultCallback closes the progress dialog and stores
        // the pending state.
        NotificationHelper2.sendNotification(privacyCheck.activity, privacyCheck.userId, 12, null, new ChatResultCallback(this));
    }
}
