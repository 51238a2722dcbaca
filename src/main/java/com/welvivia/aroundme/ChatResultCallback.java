/*
 * Finishes a sent chat request by closing the progress dialog and storing the pending chat type
 * for the target user.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.data.UserDataManager;

class ChatResultCallback implements StringListener {
    final SendChatRequestClick sendClick;

    public ChatResultCallback(SendChatRequestClick sendClick) {
        this.sendClick = sendClick;
    }

    @Override
    public void onStringSelected(String status) {
        FeedDialogs.dismissProgress();
        ChatPrivacyCheck check = this.sendClick.privacyCheck;


        // The status text from the notification call is not read; the pending chat type is stored
        // whatever it says.
        MainServiceThread.updateChatType(check.activity, check.userId, UserDataManager.pendingChatType);
        if(check.callback != null)check.callback.onStringSelected(String.valueOf(UserDataManager.pendingChatType));
    }
}
