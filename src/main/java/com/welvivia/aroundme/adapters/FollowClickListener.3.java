package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.view.View;

import com.welvivia.aroundme.MainServiceThread;

/**
 * One instance per bound row. It keeps the holder and position so the result callbacks can update
 * that row's model and button.
 */
class FollowClickListener implements View.OnClickListener {

    final TrendingProfilesAdapter adapter;
    final TrendingProfilesAdapter.ProfileViewHolder holder;
    final int position;

    FollowClickListener(TrendingProfilesAdapter adapter, TrendingProfilesAdapter.ProfileViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // An activated button means the user does not follow yet, so a click follows. The adapter's
        // context must be an Activity, or the cast throws.
        if (holder.followButton.isActivated())
            MainServiceThread.followUser((Activity) adapter.context, adapter.profiles.get(position).user_id, new UnfollowResultCallback(this));
        else
            MainServiceThread.unfollowUser((Activity) adapter.context, adapter.profiles.get(position).followType, adapter.profiles.get(position).user_id, new FollowResultCallback(this));

    }
}
