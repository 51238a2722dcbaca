package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;

/**
 * Runs once the removal notice (type 22) is reported added, and only then removes the member
 * locally through MainServiceThread. Removal is ignored.
 */
class RemoveAdminUpdateListener implements GroupChatListener {
    final RemoveAdminCallback callback;

    RemoveAdminUpdateListener(RemoveAdminCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onChatAdded(GroupChatData chat_) {
        MainServiceThread.removeGroupMember(callback.context, callback.userId, callback.groupId);
    }

    @Override
    public void onChatRemoved(GroupChatData chat_) {
    }
}
