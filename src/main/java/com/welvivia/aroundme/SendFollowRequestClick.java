/*
 * Sends a follow request to a private user when the snackbar action is tapped, with a progress
 * dialog shown until the result arrives.
 */
package com.welvivia.aroundme;

import android.view.View;

import com.welvivia.aroundme.data.NotificationHelper2;

class SendFollowRequestClick implements View.OnClickListener {
    final FollowPrivacyCheck privacyCheck;

    public SendFollowRequestClick(FollowPrivacyCheck privacyCheck) {
        this.privacyCheck = privacyCheck;
    }

    @Override
    public void onClick(View v) {
        FeedDialogs.showProgress(privacyCheck.activity, null, R.string.sending_follow_request, true);
        // Notification type 11 is sent. FollowResultCallback closes the dialog and marks the
        // follow as pending.
        NotificationHelper2.sendNotification(privacyCheck.activity, privacyCheck.userId, 11, null, new FollowResultCallback(this));
    }
}
