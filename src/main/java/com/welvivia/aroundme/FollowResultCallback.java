/*
 * Finishes a sent follow request by closing the progress dialog and marking the follow as pending.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.data.UserDataManager;

class FollowResultCallback implements StringListener {
    final SendFollowRequestClick sendClick;

    public FollowResultCallback(SendFollowRequestClick sendClick) {
        this.sendClick = sendClick;
    }

    @Override
    public void onStringSelected(String status) {
        FeedDialogs.dismissProgress();
        FollowPrivacyCheck check = this.sendClick.privacyCheck;


        // The status argument is ignored; the pending type is stored and passed on for every
        // completed request.
        MainServiceThread.updateFollowStatus(check.activity, check.userId, UserDataManager.pendingChatType);
        if(check.callback != null) check.callback.onStringSelected(String.valueOf(UserDataManager.pendingChatType));
    }
}
