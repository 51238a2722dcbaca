/*
 * Completes an unfollow by closing the progress dialog and storing the accepted chat type as the
 * follow status.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.data.UserDataManager;

class UnfollowResultCallback implements StringListener{
    final UnfollowClickListener clickListener;

    public UnfollowResultCallback(UnfollowClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onStringSelected(String s) {
        FeedDialogs.dismissProgress();

        // The result text is ignored; acceptedChatType is stored and reported whatever the
        // notification call returned.
        MainServiceThread.updateFollowStatus(clickListener.activity, clickListener.userId, UserDataManager.acceptedChatType);
        if(clickListener.callback != null)clickListener.callback.onStringSelected(String.valueOf(UserDataManager.acceptedChatType));
    }
}
