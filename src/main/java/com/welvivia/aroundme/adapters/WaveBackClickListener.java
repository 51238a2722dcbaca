/*
 * Click handler for the wave back button on a type 1 row whose status is 0: it asks
 * Profile_Activity to wave the sender and passes a WaveBackCallback that updates the same row once
 * the wave resolves.
 */
package com.welvivia.aroundme.adapters;

import android.view.View;

import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.Profile_Activity;

class WaveBackClickListener implements View.OnClickListener {
    final NotificationAdapter adapter;
    final NotificationData data;
    final int position;

    WaveBackClickListener(NotificationAdapter adapter, NotificationData data, int position) {
        this.adapter = adapter;
        this.data = data;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Profile_Activity.waveUser(adapter.context, data.userid, new WaveBackCallback(this));
    }
}
