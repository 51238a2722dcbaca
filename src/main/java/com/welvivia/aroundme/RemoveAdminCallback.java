/*
 * Removes a user from a group when the ObjectListener reports success. It deletes the user's
 * member node in Firebase and sends a type 22 chat message with a GroupChatSaveListener. A removal
 * callback instead shows a toast saying at least one admin is required.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;

final class RemoveAdminCallback implements ObjectListener {
    final Context context;
    final String groupId, userId;
    
    RemoveAdminCallback( Context c_, String groupId_, String userId_ )
    {
        context = c_;
        groupId = groupId_;
        userId = userId_;
    }

    @Override
    public void onObjectAdded( Object dataObject )
    {
        // The whole member node is deleted, not just its member_type field, and the result of the
        // removal is not awaited.
        FirebaseDatabase.getInstance().getReference().child("groups").child( groupId ).child("group_members").child(userId)
                .removeValue();
        // The group record must exist locally; its schedule and expiry times are cleared before it
        // is handed to ChatSender.
        UserWholeData groupData = UserDataManager.getUserById(context, groupId);
        groupData.chat_scheduletime = null;
        groupData.chat_expiretime = null;
        ChatSender
                .sendOrScheduleMessage(
                        context,
                        22,
                        null, userId, null, null, groupData, new GroupChatSaveListener(
                                this), false, false);
    }

    @Override
    public void onObjectRemoved( Object dataObject )
    {
        try
        {
            // Any exception from the toast is ignored, so this callback never throws.
            Toast.makeText( context,
                    "At least 1 Admin is required",
                    Toast.LENGTH_SHORT ).show();
        }
        catch( Exception e )
        {
            ;
        }

    }
}
