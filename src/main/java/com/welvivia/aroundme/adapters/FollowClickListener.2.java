package com.welvivia.aroundme.adapters;

import android.view.View;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.contacts.ContactViewHolder;

/**
 * Chooses follow or unfollow from the button's activated state, for the row position captured at
 * bind time. The result callback redraws the same holder.
 */
class FollowClickListener implements View.OnClickListener
{
    final ContactListAdapter adapter;
    final ContactViewHolder holder;
    final int position;

    FollowClickListener(ContactListAdapter contactListAdapter, ContactViewHolder contactViewHolder, int index)
    {
        adapter = contactListAdapter;
        holder = contactViewHolder;
        position = index;
    }

    @Override
    public void onClick(View v)
    {
        if (holder.followHandle.isActivated()) // Button shows Follow or Requested
            MainServiceThread.followUser(adapter.activity, adapter.items.get(position).user_id, new UnfollowCallback(this));
        else
        { // Button shows Following
            MainServiceThread.unfollowUser(adapter.activity, adapter.items.get(position).followType,adapter.items.get(position).user_id,new FollowCallback(this));
        }
    }
}
