/*
 * Click handler for the accept button of a type 11 row: it sends the requester a type 3
 * notification with an empty payload, and FollowRequestAcceptCallback then reports the row's
 * position to the adapter's listener.
 */
package com.welvivia.aroundme.adapters;

import android.view.View;

import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.data.NotificationHelper2;

class FollowRequestAcceptListener implements View.OnClickListener {
    final NotificationAdapter adapter;
    final NotificationData data;
    final int position;

    FollowRequestAcceptListener(NotificationAdapter adapter, NotificationData data, int position) {
        this.adapter = adapter;
        this.data = data;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        NotificationHelper2.sendNotification(adapter.context, data.userid, 3, "", new FollowRequestAcceptCallback(this));
    }
}
