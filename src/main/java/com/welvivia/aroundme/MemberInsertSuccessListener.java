/*
 * Final step of a new group membership: after the Firebase member write succeeds, it inserts the
 * prepared row into the local group_members table and reports the new row id as text to the join
 * listener.
 */
package com.welvivia.aroundme;

import com.google.android.gms.tasks.OnSuccessListener;

class MemberInsertSuccessListener implements OnSuccessListener<Void> {
    final MemberLookupListener listener;
    
    MemberInsertSuccessListener(MemberLookupListener _listener){
        listener = _listener;
    }

    @Override
    public void onSuccess( Void arg0 )
    {        
    	// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so the listener then
    	// receives "-1".
    	long id = listener.database.insert("group_members", null, listener.values);
    	
    	// The listener may be null, in which case the insert still happens but nothing is
    	// reported.
    	if( listener.callback.listener != null ) {
    		listener.callback.listener.onStringSelected( "" + id );
    	}
    }
}
