/*
 * Reacts to call entries in Firebase and turns each one into an incoming-call screen, a
 * missed-call record or a deletion. onChildAdded parses the sender and receiver CallState values
 * and asks the owning MainServiceThread whether the entry should be handled as a missed call.
 * Unhandled dialing entries go through matchSessions to CallIntentCallback, which starts the web
 * call. Handled entries are logged, counted and announced through IncomingCallCallback.
 * onChildChanged re-enters onChildAdded with a marker string so that the entry is treated as
 * foreground.
 */
package com.welvivia.aroundme;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;
import com.welvivia.aroundme.data.UserDataManager;

class CallStatusListener implements ChildEventListener {
    final MainServiceThread thread;

    public CallStatusListener(MainServiceThread thread) {
        this.thread = thread;
    }


    @Override
    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
        Long timestamp = dataSnapshot.child("timestamp").getValue(Long.class);
        Object stSender = dataSnapshot.child("status_sender").getValue();
        // An entry with no sender status cannot be classified, so it is deleted before
        // CallState.valueOf would be reached.
        if(stSender == null){
            dataSnapshot.getRef().removeValue();
            return;
        }
        // Enum valueOf throws IllegalArgumentException for any text that does not match a
        // CallState constant exactly.
        WebCall_Service.CallState statSender = WebCall_Service.CallState.valueOf(stSender.toString());
        Object stRec = dataSnapshot.child("status_receiver").getValue();
        WebCall_Service.CallState statReceiver = stRec != null ? WebCall_Service.CallState.valueOf(stRec.toString()) : null;

        // Firebase normally passes the previous sibling's key here, or null for the first child.
        // Only the marker passed by onChildChanged makes isBackground false; any real key counts
        // as background.
        boolean isBackground = s == null || !s.equals("kolakola");

        // Not handled: a live dialing entry raises the incoming-call flow. Every other state
        // deletes the entry, so stale records do not pile up.
        if(!this.thread.shouldHandleCallStatus(isBackground, timestamp, statSender, statReceiver)){

            // A dialing entry passes when the receiver status is null or anything but CALL_ENDED.
            // The entry is left in place here so that the call can proceed.
            if(statSender == WebCall_Service.CallState.DIALING && statReceiver !=  WebCall_Service.CallState.CALL_ENDED){ //call dialing

                // Dialing entries without videosender are deleted as invalid.
                Boolean videoSender = dataSnapshot.child("videosender").getValue(Boolean.class);
                if(videoSender == null){
                    dataSnapshot.getRef().removeValue();
                    return;
                }
                boolean videoCall = videoSender;
                matchSessions(dataSnapshot.child("userid").getValue(String.class), dataSnapshot.getKey(), videoCall,  dataSnapshot.child("isIncognito").getValue(Boolean.class), timestamp);

            }
            else if(statSender == WebCall_Service.CallState.CALL_ENDED && stRec != null){//call ended
                dataSnapshot.getRef().removeValue();
            }

            else if(statSender == WebCall_Service.CallState.RE_CONNECTING){

                    dataSnapshot.getRef().removeValue();
            }
            else dataSnapshot.getRef().removeValue();
            return;
        }

        // The handled path needs the call type, so an entry without videosender is deleted and
        // skipped.
        if(!dataSnapshot.child("videosender").exists()){//remove invalid call
            dataSnapshot.getRef().removeValue();
            return;
        }

        boolean videoCall = dataSnapshot.child("videosender").getValue(Boolean.class);
        String userId = dataSnapshot.child("userid").getValue(String.class);
        CallData newCall = CallDataStore.createCallData(userId, false, videoCall,  dataSnapshot.child("timestamp").getValue(Long.class));

        Boolean isIncognito = dataSnapshot.child("isIncognito").getValue(Boolean.class);

        // A null isIncognito counts as not incognito, so only an explicit true keeps the call out
        // of the local call log.
        if(isIncognito == null || !isIncognito) {//not incognito
            CallDataStore.insertCall(this.thread.getApplicationContext(), newCall);
            dataSnapshot.getRef().removeValue();
        }

        dataSnapshot.getRef().removeValue();

        // The tab's call badge is bumped for every handled entry, incognito or not.
        TabbedActivity.tabCounts.incrementCallCount(this.thread.getApplicationContext());

        // Loading the caller first lets IncomingCallCallback show the missed-call notification
        // with the user record already refreshed.
        MainServiceThread.loadUser(this.thread.getApplicationContext(), userId, new IncomingCallCallback(this, userId, videoCall));
    }


    @Override
    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

        // Unlike onChildAdded, a missing sender status is ignored here without deleting the entry.
        Object stSender = dataSnapshot.child("status_sender").getValue();
        if(stSender == null){
            return;
        }

        WebCall_Service.CallState statSender = WebCall_Service.CallState.valueOf(stSender.toString());
        Object stRec = dataSnapshot.child("status_receiver").getValue();
        WebCall_Service.CallState statReceiver =  stRec != null ? WebCall_Service.CallState.valueOf(stRec.toString()) : null;

        Long timestamp = dataSnapshot.child("timestamp").getValue(Long.class);
        // The marker makes onChildAdded compute isBackground as false, matching the false passed
        // in this check, so the same decision is reached there.
        if(this.thread.shouldHandleCallStatus(false, timestamp, statSender, statReceiver))onChildAdded(dataSnapshot, "kolakola");

    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
    }

    /**
     * Builds the incoming-call intent and defers its use until the caller's user record has been
     * loaded and refreshed.
     */
    private void matchSessions(final String userIdNum, final String id, final boolean isVideo, final Boolean isIncognito, final Long callTime){

        // Calls from blocked users are dropped silently, and the Firebase entry is not deleted on
        // this path.
        if(UserDataManager.isUserBlocked(this.thread, userIdNum)){
            return;
        }

        Intent callIntent = new Intent(this.thread, WebCallActivity.class);
        // NEW_TASK is needed because Android requires it when an activity is launched from a
        // non-activity context such as this service thread.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        callIntent.setAction("CALL_INCOMING");
        callIntent.putExtra("callid", id);
        callIntent.putExtra("isVideoCall", isVideo);
        callIntent.putExtra("isIncognito", isIncognito);
        callIntent.putExtra("userid", userIdNum);

        MainServiceThread.loadUser(this.thread.getApplicationContext(), userIdNum, new CallIntentCallback(this, callIntent));
    }
}
