/*
 * Completion hook for ChatRequestAcceptListener: when sendNotification calls it back, it passes
 * the clicked row's position to the adapter's ActionListener, if one is set, and ignores the
 * string it receives.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class ChatRequestAcceptCallback implements StringListener {
    final ChatRequestAcceptListener acceptListener;

    ChatRequestAcceptCallback(ChatRequestAcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    @Override
    public void onStringSelected(String requestNotificationId) {
        if (acceptListener.adapter.listener != null)
            acceptListener.adapter.listener.onActionPerformed(acceptListener.position);
    }
}
