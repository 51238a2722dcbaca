/*
 * Runs after the member-added notification from MemberLookupListener is sent. It posts a type 21
 * chat message about the added user to the group. The group record comes from UserDataManager, and
 * no completion listener is used.
 */
package com.welvivia.aroundme;

import android.content.Context;

import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;

class NotifyAddedListener implements StringListener {
    final MemberLookupListener listener;
    
    NotifyAddedListener(MemberLookupListener _listener){
        listener = _listener;
    }

    @Override
    public void onStringSelected(String str) {        
        // The string argument is not used; all data comes from the originating
        // GroupJoinCheckCallback.
        GroupJoinCheckCallback callback = listener.callback;
        
    	Context context = callback.context;
        
    	ChatSender
                .sendOrScheduleMessage(context,
                        21, null, callback.userId,
                        null, null, UserDataManager.getUserById(context, callback.groupId),
                        null, false, false);
    }
}
