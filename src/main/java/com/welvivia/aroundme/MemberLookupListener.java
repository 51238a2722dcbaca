/*
 * Handles the one-shot read of a user's member node for a group join started by
 * GroupJoinCheckCallback. When the node is absent, it decides the member type, writes the member
 * record to Firebase, and leaves the local insert to MemberInsertSuccessListener. The type is 1
 * when the joining user is the signed-in user, and that user starts listening to the group's
 * chats. Otherwise the type is 0 and a notification goes out. When the node already exists, the
 * row is inserted locally right away and an empty string is reported. NotifyAddedListener and
 * MemberInsertSuccessListener read this object's fields to finish their parts.
 */
package com.welvivia.aroundme;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.data.NotificationHelper2;

import java.lang.ref.WeakReference;

class MemberLookupListener implements ValueEventListener {
    final GroupJoinCheckCallback callback;
    final ContentValues values;
    final GroupMemberData memberData;
    final DatabaseReference membersRef;
    final SQLiteDatabase database;
    
    MemberLookupListener(
            GroupJoinCheckCallback callback_,
            ContentValues values_,
            GroupMemberData memberData_,
            DatabaseReference membersRef_,
            SQLiteDatabase database_ ){
        callback = callback_;
        values = values_;
        memberData = memberData_;
        membersRef = membersRef_;
        database = database_;
    }

    @Override
    public void onDataChange( DataSnapshot snapshot )
    {
        // No value means the user is not yet a member remotely, so the record must be written
        // before the local row.
        if(snapshot.getValue() == null){
            if( TabbedActivity.getFirebaseUser().getUid().equals(
                    callback.userId) )
            {
                // The type goes into both the local row and the remote record, so both stores
                // agree.
                values.put( "member_type", 1 );
                memberData.member_type = 1;

                // The service is reached through a static weak reference and may be gone, in which
                // case chat listening is skipped.
                WeakReference<MainServiceThread> mainThread = MainServiceThread.serviceRef;
                MainServiceThread service = mainThread != null ? mainThread.get() : null;
                if (service != null) {
                    service.listenChats(callback.groupId, System.currentTimeMillis());
                }
            }
            else
            {
                values.put( "member_type", 0 );
                memberData.member_type = 0;
                // After the notification is sent, NotifyAddedListener posts the group chat message
                // for the added user.
                NotificationHelper2.sendNotification(
                        callback.context, callback.userId, 15,
                        callback.groupId,
                        new NotifyAddedListener( this) );
            }
            
            membersRef.child( callback.userId ).setValue( memberData )
                    .addOnSuccessListener( new MemberInsertSuccessListener( this ) );
        }
        else{
        	// For an existing member, the row has no member_type column set and no Firebase write
        	// happens.
        	database.insert("group_members", null, values);
        	
        	if( callback.listener != null ) {
        		callback.listener.onStringSelected( "" );
        	}
        }
        
        
        
    }

    @Override
    public void onCancelled( DatabaseError firebaseError_ )
    {
        // Cancellation is ignored, so no listener is called for a failed read.
        ;
    }
}
