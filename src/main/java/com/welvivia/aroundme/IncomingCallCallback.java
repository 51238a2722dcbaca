/*
 * Handles a missed-call entry by loading the caller, refreshing the caller's record, and then
 * showing a missed-call notification.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.data.NotificationHelper;

class IncomingCallCallback implements UserWholeListener {
    final CallStatusListener statusListener;
    final String userId;
    final boolean isVideo;

    public IncomingCallCallback(CallStatusListener statusListener, String userId, boolean isVideo) {
        this.statusListener = statusListener;
        this.userId = userId;
        this.isVideo = isVideo;
    }

    @Override
    public void onUserLoaded(UserWholeData user) {
        // updateUser reports back through onUserUpdated on this same object, which leads to the
        // notification.
        UserUtils.updateUser(this, user);
    }

    @Override
    public void onUserUpdated(UserWholeData user) {
        // The refreshed record is not used; the notification is built only from userId and the
        // isVideo flag captured from the call entry.
        NotificationHelper.showMissedCallNotification(this.statusListener.thread.getApplicationContext(), userId,isVideo);
    }
}
