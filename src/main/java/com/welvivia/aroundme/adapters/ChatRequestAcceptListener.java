/*
 * Click handler for the accept button of a type 12 row in NotificationAdapter: it first records a
 * chat type of 1 for the sender, then sends them a type 4 notification carrying the phone number
 * of TabbedActivity's Firebase user, and ChatRequestAcceptCallback reports the row once the send
 * calls back.
 */
package com.welvivia.aroundme.adapters;

import android.view.View;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.NotificationHelper2;

class ChatRequestAcceptListener implements View.OnClickListener {
    final NotificationAdapter adapter;
    final int position;
    final NotificationData data;

    ChatRequestAcceptListener(NotificationAdapter adapter, int position, NotificationData data) {
        this.adapter = adapter;
        this.position = position;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        MainServiceThread.updateChatType(adapter.context, adapter.notifications.get(position).userid, 1);
        NotificationHelper2.sendNotification(adapter.context, data.userid, 4, TabbedActivity.getFirebaseUser().getPhoneNumber(), new ChatRequestAcceptCallback(this));
    }
}
