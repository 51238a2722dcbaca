/*
 * Completion hook for FollowRequestDeclineListener: when the decline notification's send calls
 * back, it gives the clicked row's position to the adapter's ActionListener if one is set, and
 * ignores the received string.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class FollowRequestDeclineCallback implements StringListener {
    final FollowRequestDeclineListener declineListener;

    FollowRequestDeclineCallback(FollowRequestDeclineListener declineListener) {
        this.declineListener = declineListener;
    }

    @Override
    public void onStringSelected(String requestNotificationId) {
        if (declineListener.adapter.listener != null)
            declineListener.adapter.listener.onActionPerformed(declineListener.position);
    }
}
