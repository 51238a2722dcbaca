/*
 * Decides what happens when a user is to join a group, starting from a map of counts keyed by
 * name. If the "block" count is 1, the listener's onStringChanged receives the user id and nothing
 * is written. Otherwise it reads the user's node under the group's members in Firebase once,
 * handing MemberLookupListener the prepared local row, member record, reference and writable
 * SQLite database. The outcome reaches the listener's onStringSelected later, from
 * MemberLookupListener or MemberInsertSuccessListener.
 */
package com.welvivia.aroundme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.MapCallback;
import com.welvivia.aroundme.data.LocalDatabase;

import java.util.HashMap;

final class GroupJoinCheckCallback implements MapCallback {

    /**
     * Read by MemberLookupListener and MemberInsertSuccessListener through this object to report
     * the final result, so it is package-visible rather than private.
     */
    final ExtendedStringListener listener;
    final String userId, groupId;
    final Context context;
    
    GroupJoinCheckCallback(ExtendedStringListener _listener,
            String userId_,
            String groupId_,
            Context context_ ){
        listener = _listener;
        userId = userId_;
        groupId = groupId_;
        context = context_;
    }
    
    
    @Override
	public void onCountsLoaded(HashMap<String, Integer> countMap_) {
		Integer blackCount = countMap_.get( "block" );

		// A blocked user is reported through onStringChanged, while a join is reported through
		// onStringSelected, so callers can tell the two outcomes apart.
		if( blackCount == 1 )
		{
			listener.onStringChanged(userId);
		}
		else
		{
			DatabaseReference membersRef = FirebaseDatabase
		            .getInstance().getReference().child("groups").child( groupId ).child( "group_members" );
		    
		    SQLiteDatabase sqlDb = LocalDatabase.getHelper(context).getWritableDatabase();
		    GroupMemberData memberData = new GroupMemberData();
		    memberData.userid = userId;
		    
		    // Only the group and user columns are set here; MemberLookupListener adds member_type
		    // before the row is inserted, when the member node turns out to be absent.
		    ContentValues values = new ContentValues();
		    values.put( "groupid", groupId );
		    values.put( "group_userid", userId );
		    		   
		    // A single-value read fires once, so the lookup and any insert it leads to run at most
		    // once per call.
		    membersRef.child( userId ).addListenerForSingleValueEvent(
		            new MemberLookupListener( this, values,
		                    memberData, membersRef, sqlDb ) );
		}
	}
}
