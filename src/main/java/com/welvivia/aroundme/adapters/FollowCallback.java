/*
 * Parses the result string into followType for the row at the listener's position, then redraws
 * that row's follow button from the new value.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

class FollowCallback implements StringListener {
    final FollowClickListener listener;

    FollowCallback(FollowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStringSelected(String s) {

        listener.adapter.people.get(listener.position).userData.followType = Integer.parseInt(s);
        ContactListAdapter.setFollowButtonState(listener.holder.followButton, listener.adapter.people.get(listener.position).userData.followType);
    }
}
