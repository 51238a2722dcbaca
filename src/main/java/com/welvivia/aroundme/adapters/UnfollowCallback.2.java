package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

/**
 * Output must be an integer follow type, or Integer.parseInt throws. It is stored on the row and
 * the button is redrawn.
 */
class UnfollowCallback implements StringListener
{
    final FollowClickListener listener;

    UnfollowCallback(FollowClickListener clickListener)
    {
        listener = clickListener;
    }

    @Override
    public void onStringSelected(String output)
    {
        if(listener.adapter.activity.isFinishing())
            return;
        listener.adapter.items.get(listener.position).followType = Integer.parseInt(output);
        ContactListAdapter.setFollowButtonState(listener.holder.followHandle, listener.adapter.items.get(listener.position).followType);
    }
}
