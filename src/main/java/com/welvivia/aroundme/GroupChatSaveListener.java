package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;

class GroupChatSaveListener implements com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener{
    final RemoveAdminCallback removeAdminCallback;

    public GroupChatSaveListener(RemoveAdminCallback removeAdminCallback) {
        this.removeAdminCallback = removeAdminCallback;
    }


    /**
     * Each added chat removes the member locally using the remove-admin callback's context, user id
     * and group id. The new item itself is not used.
     */
    @Override
    public void onChatAdded(GroupChatData newItem) {
        MainServiceThread.removeGroupMember(this.removeAdminCallback.context, this.removeAdminCallback.userId, this.removeAdminCallback.groupId);
    }
    @Override
    public void onChatRemoved(GroupChatData newItem) {

    }
}
