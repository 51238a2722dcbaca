/*
 * Completes a member type change: once the chat message from MemberTypeCallback is added, it
 * stores the new type locally through MainServiceThread using that callback's context, group and
 * user.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;

class MemberTypeUpdateListener implements GroupChatListener {
    final MemberTypeCallback callback;
    
    MemberTypeUpdateListener(MemberTypeCallback _callback) {
        callback = _callback;
    }

    @Override
    public void onChatAdded(GroupChatData chat_) {
        MainServiceThread.updateMemberType( callback.context, callback.groupId,
        		callback.userId, callback.memberType );
    }

    @Override
    public void onChatRemoved( GroupChatData chat_ )
    {
        // Chat removal needs no local change.
        ;
    }
}
