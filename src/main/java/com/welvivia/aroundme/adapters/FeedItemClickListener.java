/*
 * Handles taps on both reaction buttons of one bound post. It computes the toggled reaction from
 * the post's current reactStatus and sends it through FeedAdapter.toggleLike, along with a
 * ReactionCallback that redraws this same holder when the result comes back.
 */
package com.welvivia.aroundme.adapters;

import android.view.View;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.R;

class FeedItemClickListener implements View.OnClickListener {
    final FeedAdapter adapter;
    final GroupFeedData data;
    final FeedAdapter.FeedViewHolder feedHolder;

    FeedItemClickListener(FeedAdapter adapter, GroupFeedData data, FeedAdapter.FeedViewHolder feedHolder) {
        this.adapter = adapter;
        this.data = data;
        this.feedHolder = feedHolder;
    }

    @Override
    public void onClick(View view) {
        Integer reactType = null;

        // positiveFeedButton toggles 1 and 0, negativeFeedButton -1 and 0. On any other view it
        // stays null, and unboxing it for toggleLike throws NullPointerException.
        switch (view.getId()) {
            case R.id.positiveFeedButton: reactType = data.reactStatus == 1 ? 0 : 1; break;
            case R.id.negativeFeedButton: reactType = data.reactStatus == -1 ? 0 : -1; break;
        }

        // adapter.activity supplies the context for the server call, and later for the callback's
        // redraw and toast.
        FeedAdapter.toggleLike(adapter.activity, reactType, data, new ReactionCallback(this));
    }
}
