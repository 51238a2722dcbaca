/*
 * Changes a group member's type once the ObjectListener reports success. It sets member_type on
 * the member's Firebase node, then sends a group chat message that depends on the new type.
 * MemberTypeUpdateListener applies the same type locally only after that chat is added. A removal
 * callback shows a toast saying at least one admin is required.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;

final class MemberTypeCallback implements ObjectListener {
    final Context context;
    final DatabaseReference membersRef;
    final String userId, groupId;
    final int memberType;
    
    MemberTypeCallback(
            Context _context,
            DatabaseReference membersRef_,
            String _userId,
            int _memberType,
            String _groupId )
    {
        context = _context;
        membersRef = membersRef_;
        userId = _userId;
        memberType = _memberType;
        groupId = _groupId;
    }

    @Override
    public void onObjectAdded( Object dataObject )
    {
        // The remote value is written first, before the chat message and before the local update
        // that follows it.
        membersRef.child( userId ).child( "member_type" ).setValue( memberType );
        // Schedule and expiry times are cleared on the loaded group record before it is passed to
        // ChatSender; the record must exist, since its fields are set right away.
        UserWholeData groupData = UserDataManager.getUserById(context, groupId);
        groupData.chat_scheduletime = null;
        groupData.chat_expiretime = null;
        
        ChatSender
                .sendOrScheduleMessage(
                        context,
                        (memberType == 1) ? 23 : 24,
                        null,
                        userId,
                        null,
                        null, groupData, new MemberTypeUpdateListener(this),
                        true, false );
    }

    @Override
    public void onObjectRemoved( Object dataObject )
    {
        try{
            // Any exception from building or showing the toast is ignored.
            Toast.makeText(context, "At least 1 Admin is required", Toast.LENGTH_SHORT).show();
        }catch(Exception ex) { }
    }
}
