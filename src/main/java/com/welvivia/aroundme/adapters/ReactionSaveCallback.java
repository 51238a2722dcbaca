/*
 * Runs after the reaction notification is sent. It cancels the summary notification and stores the
 * reaction in FeedStore by the post's row. A result above 0 confirms the reaction type to the
 * listener, while 0 or less goes to the listener's onStringChanged, the failure path.
 * onStringChanged here does nothing.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.NotificationHelper;

class ReactionSaveCallback implements ExtendedStringListener {
    final LikeActionHandler handler;

    ReactionSaveCallback(LikeActionHandler handler) {
        this.handler = handler;

    }

    @Override
    public void onStringSelected(String action) {
        NotificationHelper.cancelSummary();
        int saveResult = FeedStore.setReaction(handler.context, handler.feedData.feedRow, handler.position);
        if (saveResult > 0) handler.listener.onStringSelected(String.valueOf(handler.position));
        else handler.listener.onStringChanged("1");
    }

    @Override
    public void onStringChanged(String action) {

    }


}
