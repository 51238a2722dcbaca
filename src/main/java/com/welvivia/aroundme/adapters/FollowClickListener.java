package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.view.View;

import com.welvivia.aroundme.MainServiceThread;

/**
 * Handles the follow button of one row. The position is fixed at bind time and indexes
 * adapter.people when clicked.
 */
class FollowClickListener implements View.OnClickListener {
    final PeopleNearAdapter adapter;
    final PeopleNearAdapter.PeopleNearViewHolder holder;
    final int position;

    FollowClickListener(PeopleNearAdapter adapter, PeopleNearAdapter.PeopleNearViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // An activated button follows unless followType is 3. Every other case unfollows and
        // passes the current followType. The adapter context must be an Activity for these casts.
        if((holder.followButton.isActivated() && adapter.people.get(position).userData.followType!=3))
            MainServiceThread.followUser((Activity) adapter.context, adapter.people.get(position).userData.user_id, new UnfollowCallback(this));
        else
            MainServiceThread.unfollowUser((Activity) adapter.context, adapter.people.get(position).userData.followType, adapter.people.get(position).userData.user_id, new FollowCallback(this));

    }
}
