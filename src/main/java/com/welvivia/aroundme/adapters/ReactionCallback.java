/*
 * Redraws a post's reaction buttons once a reaction request ends. onStringSelected treats action
 * as the confirmed reaction, so "-1" stores reactStatus -1 and selects the negative button.
 * onStringChanged ignores action and redraws the stored reactStatus, undoing any change the
 * buttons showed, and warns when no network is available.
 */
package com.welvivia.aroundme.adapters;

import android.widget.Toast;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.NetworkUtils;

class ReactionCallback implements ExtendedStringListener {
    final FeedItemClickListener clickListener;

    ReactionCallback(FeedItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onStringSelected(String action) {
        clickListener.data.reactStatus = Integer.parseInt(action);
        FeedAdapter.bindReactionButtons(clickListener.adapter.activity, clickListener.feedHolder.likeButton, clickListener.feedHolder.negativeButton, clickListener.data.reactStatus);
    }

    @Override
    public void onStringChanged(String action) {
        FeedAdapter.bindReactionButtons(clickListener.adapter.activity, clickListener.feedHolder.likeButton, clickListener.feedHolder.negativeButton, clickListener.data.reactStatus);
        if (!NetworkUtils.isNetworkAvailable(clickListener.adapter.activity))
            Toast.makeText(clickListener.adapter.activity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
    }
}
