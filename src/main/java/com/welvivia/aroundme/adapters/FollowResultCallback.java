package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class FollowResultCallback implements StringListener {

    final FollowClickListener owner;

    FollowResultCallback(FollowClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onStringSelected(String follow_type) {
        // follow_type must parse as an int. The model is updated first so a rebind shows the same
        // button state.
        owner.adapter.profiles.get(owner.position).followType = Integer.parseInt(follow_type);

        ContactListAdapter.setFollowButtonState(owner.holder.followButton, owner.adapter.profiles.get(owner.position).followType);

    }
}
