/*
 * Unfollows a user on click. It shows a progress dialog, sends notification type 13 and lets
 * UnfollowResultCallback finish the local update.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.view.View;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.data.NotificationHelper2;

final class UnfollowClickListener implements View.OnClickListener {
    final Activity activity;
    final String userId;
    final StringListener callback;

    public UnfollowClickListener(Activity activity, String userId, StringListener callback) {
        this.activity = activity;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        FeedDialogs.showProgress(activity, null, R.string.unfollowing_user, true);
        // The activity, userId and callback stay on this object for the result callback to read.
        NotificationHelper2.sendNotification(activity, userId, 13, null, new UnfollowResultCallback(this));
    }
}
