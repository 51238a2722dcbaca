package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

/**
 * Output must parse as an integer follow type, otherwise Integer.parseInt throws. The row and
 * button are updated from it.
 */
class FollowCallback implements StringListener
{
    final FollowClickListener listener;

    FollowCallback(FollowClickListener clickListener)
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
