package com.welvivia.aroundme.adapters;

import android.widget.Toast;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.util.NetworkUtils;

/**
 * Applies the reaction outcome to the bound post and its like button.
 */
class ReactionCallback implements ExtendedStringListener {
    final FeedItemClickListener clickListener;

    ReactionCallback(FeedItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onStringSelected(String action) {
        // The new status comes from the action string, which must be numeric.
        clickListener.data.reactStatus = Integer.parseInt(action);
        clickListener.feedHolder.likeButton.setLiked(clickListener.data.reactStatus == 1);
    }

    @Override
    public void onStringChanged(String action) {
        // Restores the button to the status still stored, and explains with a toast when there is
        // no network.
        clickListener.feedHolder.likeButton.setLiked(clickListener.data.reactStatus == 1);
        if (!NetworkUtils.isNetworkAvailable(clickListener.adapter.activity))
            Toast.makeText(clickListener.adapter.activity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
    }
}
