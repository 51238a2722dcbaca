/*
 * Completion hook for FollowRequestAcceptListener: when the send calls back, it passes the clicked
 * row's position to the adapter's ActionListener, if one is set, and ignores the string argument.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class FollowRequestAcceptCallback implements StringListener {
    final FollowRequestAcceptListener acceptListener;

    FollowRequestAcceptCallback(FollowRequestAcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    @Override
    public void onStringSelected(String requestNotificationId) {
        if (acceptListener.adapter.listener != null)
            acceptListener.adapter.listener.onActionPerformed(acceptListener.position);
    }
}
