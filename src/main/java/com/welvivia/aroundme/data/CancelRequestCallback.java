/*
 * Finishes the cancel-request flow once CancelRequestListener's notification is sent. It hides the
 * progress dialog and sets the local chat type for the stored id to acceptedChatType. If the
 * caller gave a StringListener, it gets that type as a decimal string.
 */
package com.welvivia.aroundme.data;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class CancelRequestCallback implements StringListener {
    final CancelRequestListener listener;

    CancelRequestCallback(CancelRequestListener listener){
        this.listener = listener;
    }

    @Override
    public void onStringSelected(String s) {
        FeedDialogs.dismissProgress();
        MainServiceThread.updateChatType(listener.activity, listener.localId, UserDataManager.acceptedChatType);
        if(listener.listener != null)
            listener.listener.onStringSelected(String.valueOf(UserDataManager.acceptedChatType));
    }
}
