/*
 * Exchanges WebRTC call signalling through Firebase Realtime Database at rootRef/roomId/sessionId.
 * init must come first and sets the room, role and incognito flag. The caller then calls
 * publishCall, which creates the session node and its id, and the callee supplies that id with
 * setSessionId. Each side writes ICE candidates and SDP under the offer or answer branch and reads
 * the opposite branch through listenForAnswer or listenForOffer. Status and video flags live on
 * the session node under keys from getStatusKey. stop removes the listeners.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.TabbedActivity;

import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Handle the signalling between peers which includes {@link org.webrtc.IceCandidate}
 * {@link org.webrtc.SessionDescription} and {@link WebCall_Service.CallState}.
 * Each time peer updates its media stats or state, that is to be forwarded to the other peer
 * what this class does.
 */
public class CallSignaler {
    String sessionId = null;
    DatabaseReference rootRef;
    DatabaseReference signalRef;
    ChildEventListener childListener;
    ValueEventListener statusListener;
    String roomId;
    SignalListener callback;
    SignalState state = new SignalState();
    boolean isOffering, incognito;
    /**
     * Counts candidates handled and SDP children seen; they are only incremented here.
     */
    int iceCount = 0, sdpCount = 0;


    interface SignalListener {
        void onIceCandidate2(IceCandidate message);

        void onSessionDescription(SessionDescription description);

        void onStatusChanged(WebCall_Service.CallState status);

        void onVideoStateChanged(boolean state);
    }

    /**
     * Neither argument is kept. roomId and sessionId are set later through init, and through
     * publishCall or setSessionId.
     */
    public CallSignaler(String partnerId, String sessionID) {
        rootRef = FirebaseDatabase.getInstance().getReference(WebCallActivity.webCallTag);
    }

    /**
     * Sets the status that is written for this side when the connection is lost.
     *
     * @param state The status of call.
     */
    public void sendStatus(WebCall_Service.CallState state) {
        String s = "onDisconnect StatusChange " + rootRef.getRef().toString() + " / " + state + " / " + roomId + " / " + sessionId + " / " + getStatusKey(true);
        // Registers a server-side write of state to this side's status key, which runs when the
        // client loses its connection. roomId and sessionId must already be set, and
        // cancelDisconnect removes it.
        rootRef.child(roomId).child(sessionId).child(getStatusKey(true)).onDisconnect().setValue(state);
    }


    /**
     * Holds the peer's last status and video flag; both start as null and are compared in
     * listenForStatus so callbacks fire only on change.
     */
    class SignalState {
        WebCall_Service.CallState status;
        Boolean videoEnabled;
    }

    public void setListener(SignalListener callback) {
        this.callback = callback;
    }


    void listenForAnswer() {
        // Every child of the answer branch is one pushed ICE candidate or the sdp entry. Each call
        // replaces childListener, so stop removes only the last one registered.
        signalRef = rootRef.child(roomId).child(sessionId).child("answer");
        ChildEventListener childListener1 = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Null values are skipped here, before counting.
                if (dataSnapshot.getValue() == null)
                    return;
                sdpCount++;
                handleSignal(dataSnapshot, SessionDescription.Type.ANSWER);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // onChildChanged forwards to onChildAdded, so both events go through the same counting and handling.
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        signalRef.addChildEventListener(childListener1);
        childListener = childListener1;
    }

    void listenForOffer() {
        signalRef = rootRef.child(roomId).child(sessionId).child("offer");
        ChildEventListener childListener1 = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Here sdpCount is incremented before handleSignal's null check, so empty children
                // are counted too.
                sdpCount++;
                handleSignal(dataSnapshot, SessionDescription.Type.OFFER);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                onChildAdded(dataSnapshot, s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        signalRef.addChildEventListener(childListener1);
        childListener = childListener1;
    }

    void handleSignal(DataSnapshot dataSnapshot, SessionDescription.Type type) {

        if (dataSnapshot.getValue() == null)
            return;

        // Only ICE candidates (a child holding "candidate", under its own pushed key or under
        // "ice") and the "sdp" child are handled; any other key is ignored. The SDP type comes
        // from which listener fired, not from the data.
        switch (dataSnapshot.hasChild("candidate") ? "ice" : dataSnapshot.getKey()) {
            case ("ice"): {
                // Each candidate child must carry label, candidate and id; a missing one yields a
                // null value, and toString then throws. label is the sdpMid and id the
                // sdpMLineIndex.
                String iceLabel = dataSnapshot.child("label").getValue().toString();
                String iceCandidate = dataSnapshot.child("candidate").getValue().toString();
                int iceId = Integer.parseInt(dataSnapshot.child("id").getValue().toString());
                IceCandidate message = new IceCandidate(iceLabel, iceId, iceCandidate);
                iceCount++;

                if (callback != null) {
                    callback.onIceCandidate2(message);
                }

                break;
            }
            case ("sdp"): {
                String sdp = dataSnapshot.getValue().toString();
                // The SDP type comes from the listener that fired, OFFER or ANSWER, not from the
                // stored data.
                SessionDescription description = new SessionDescription(type, sdp);
                if (callback != null) {
                    callback.onSessionDescription(description);
                }
                break;
            }
        }
    }


    /**
     * Before listenForAnswer or listenForOffer has run, signalRef is null and only the status
     * listener is removed.
     */
    void stop() {
        if (signalRef != null)
            signalRef.removeEventListener(childListener);
        if (statusListener != null) {
            String s = "callender REMOVE " + rootRef.toString();
            rootRef.child(roomId).child(sessionId).removeEventListener(statusListener);
        }

    }


    void sendIceCandidate(final IceCandidate message, boolean toOutHashMap) {

        // true writes under the offer branch, false under answer, each candidate under its own
        // pushed key so none overwrites another. The keys id, label and candidate must match the
        // ones handleSignal reads.
        String actionRef = toOutHashMap ? "offer" : "answer";
        DatabaseReference reference = rootRef.child(roomId).child(sessionId).child(actionRef).push();

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", message.sdpMLineIndex);
        map.put("label", message.sdpMid);
        map.put("candidate", message.sdp);

        reference.setValue(map);
    }

    void sendSdp(SessionDescription description, boolean isOffering) {
        String actionRef = isOffering ? "offer" : "answer";
        // The SDP goes to a fixed sdp key, so a later write replaces the earlier one. The peer
        // sees that as onChildChanged, which the listeners handle like an add.
        DatabaseReference reference = rootRef.child(roomId).child(sessionId).child(actionRef).child("sdp");
        reference.setValue(description.description);
    }

    void listenForStatus() {
        // Arms the disconnect write of CALL_ENDED to this side's key before listening, so the peer
        // sees the call end if this client drops.
        sendStatus(WebCall_Service.CallState.CALL_ENDED);

        statusListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Only the peer's key, getStatusKey(false), is read. A snapshot without it is
                // ignored entirely, including any video flag.
                if (dataSnapshot.child(getStatusKey(false)).getValue() == null)
                    return;
                // valueOf needs the stored text to be a CallState name; setValue on an enum stores
                // its name, which matches.
                WebCall_Service.CallState status = WebCall_Service.CallState.valueOf(dataSnapshot.child(getStatusKey(false)).getValue().toString());
                Boolean isVideoEnabled = dataSnapshot.child("video" + getStatusKey(false)).getValue(Boolean.class);

                // onVideoStateChanged fires only when the flag differs from the last one seen,
                // including a change to or from null.
                if (state.videoEnabled != isVideoEnabled) {
                    state.videoEnabled = isVideoEnabled;
                    if (callback != null) {
                        String s = "VIDEO ENABLEDISBALE onRemoteMachineVideoStatusChange " + isVideoEnabled;
                        callback.onVideoStateChanged(isVideoEnabled);
                    }
                }
                if (status != state.status) {
                    state.status = status;
                    if (callback != null) {
                        callback.onStatusChanged(status);
                    }
                }
            }
        };

        rootRef.child(roomId).child(sessionId).addValueEventListener(statusListener);
        String s = "eventlist ADD " + rootRef.toString();


    }

    void sendVideoState(boolean enabled) {
        // For the caller this writes to videostatus_sender, the key the callee reads as "video"
        // plus its peer key.
        rootRef.child(roomId).child(sessionId).child("video" + getStatusKey(true)).setValue(enabled);
    }

    void setOwnStatus(WebCall_Service.CallState status) {
        rootRef.child(roomId).child(sessionId).child(getStatusKey(true)).setValue(status);
    }

    void sendAnswered() {
        sendStatusTo(sessionId, WebCall_Service.CallState.ANSWERED);
    }

    void sendEnded() {
        sendStatusTo(sessionId, WebCall_Service.CallState.CALL_ENDED);
    }

    public void cancelDisconnect() {
        String s = "onDisconnect CANCEL " + rootRef.getRef().toString() + " / " + roomId + " / " + sessionId + " / " + getStatusKey(true);
        if (sessionId != null && roomId != null)
            rootRef.child(roomId).child(sessionId).child(getStatusKey(true)).onDisconnect().cancel();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * The sessionId argument chooses the node, while the field only guards. Nothing is written
     * until a session id is set.
     */
    void sendStatusTo(String sessionId, WebCall_Service.CallState state) {

        if (this.sessionId == null)
            return;
        rootRef.child(roomId).child(sessionId).child(getStatusKey(true)).setValue(state);
    }

    void init(String roomID, boolean isOffering, boolean incognito) {
        this.isOffering = isOffering;
        this.incognito = incognito;
        this.roomId = roomID;
    }

    void publishCall(boolean isVideo) {
        final HashMap<String, Object> map = buildStatusMap(isVideo);
        // push creates a unique key under the room. It becomes sessionId, and the other side must
        // receive it through setSessionId.
        final DatabaseReference reference = rootRef.child(roomId).push();

        sessionId = reference.getKey();
        reference.setValue(map);


        // Listening starts right after publishing, which also arms the disconnect write of
        // CALL_ENDED.
        listenForStatus();
    }

    /**
     * publishCall passes its isVideo flag here, and it is stored under videosender. Own status
     * starts as DIALING.
     */
    HashMap<String, Object> buildStatusMap(boolean isOffering) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("userid", TabbedActivity.getFirebaseUser().getUid());
        map.put("videosender", isOffering);
        map.put("isIncognito", incognito);
        map.put(getStatusKey(true), WebCall_Service.CallState.DIALING);

        // The server replaces this placeholder with its own time when the write lands.
        map.put("timestamp", ServerValue.TIMESTAMP);
        return map;
    }

    /**
     * For the caller (isOffering true), true gives status_sender and false gives status_receiver.
     * For the callee both are swapped, so each side writes its own key and reads the other's.
     */
    String getStatusKey(boolean sender) {
        return "status_" + ((isOffering ? sender : !sender) ? "sender" : "receiver");
    }
}
