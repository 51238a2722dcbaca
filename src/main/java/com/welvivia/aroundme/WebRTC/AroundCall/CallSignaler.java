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
    /**
     * Stays null until setSessionId or publishCall sets it. cancelDisconnect and sendStatusTo do
     * nothing while it is null.
     */
    String sessionId = null;
    DatabaseReference rootRef;
    DatabaseReference signalRef;
    ChildEventListener childListener;
    ValueEventListener statusListener;
    String roomId;
    SignalListener callback;
    SignalState state = new SignalState();
    /**
     * Set by init. getStatusKey depends on isOffering, so init must run before any status is read
     * or written.
     */
    boolean isOffering, incognito;
    int iceCount = 0, sdpCount = 0;


    interface SignalListener {
        void onIceCandidate2(IceCandidate message);

        void onSessionDescription(SessionDescription description);

        void onStatusChanged(WebCall_Service.CallState status);

        void onVideoStateChanged(boolean state);
    }

    public CallSignaler(String partnerId, String sessionID) {
        rootRef = FirebaseDatabase.b().f(WebCallActivity.webCallTag);
    }

    /**
     * Sets the status that is written for this side when the connection is lost.
     *
     * @param state The status of call.
     */
    public void sendStatus(WebCall_Service.CallState state) {
        String s = "onDisconnect StatusChange " + rootRef.j().toString() + " / " + state + " / " + roomId + " / " + sessionId + " / " + getStatusKey(true);
        rootRef.z(roomId).z(sessionId).z(getStatusKey(true)).D().f(state);
    }


    class SignalState {
        WebCall_Service.CallState status;
        Boolean videoEnabled;
    }

    public void setListener(SignalListener callback) {
        this.callback = callback;
    }


    /**
     * Only one of listenForAnswer and listenForOffer should run per instance. Each overwrites
     * signalRef and childListener, and stop detaches only the last pair.
     */
    void listenForAnswer() {
        signalRef = rootRef.z(roomId).z(sessionId).z("answer");
        ChildEventListener childListener1 = new ChildEventListener() {

            @Override
            public void b(DataSnapshot dataSnapshot, String s) {

                // Children with no value are skipped before they are counted.
                if (dataSnapshot.h() == null)
                    return;
                sdpCount++;
                handleSignal(dataSnapshot, SessionDescription.Type.ANSWER);
            }

            @Override
            public void c(DataSnapshot dataSnapshot, String s) {
                // c forwards to b, so both events go through the same counting and handling.
                b(dataSnapshot, s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void d(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        signalRef.a(childListener1);
        childListener = childListener1;
    }

    void listenForOffer() {
        signalRef = rootRef.z(roomId).z(sessionId).z("offer");
        ChildEventListener childListener1 = new ChildEventListener() {

            @Override
            public void b(DataSnapshot dataSnapshot, String s) {

                sdpCount++;
                handleSignal(dataSnapshot, SessionDescription.Type.OFFER);
            }

            @Override
            public void c(DataSnapshot dataSnapshot, String s) {
                b(dataSnapshot, s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void d(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }
        };
        signalRef.a(childListener1);
        childListener = childListener1;
    }

    void handleSignal(DataSnapshot dataSnapshot, SessionDescription.Type type) {

        if (dataSnapshot.h() == null)
            return;

        // Only the "ice" and "sdp" children are handled; any other key is ignored. The SDP type
        // comes from which listener fired, not from the data.
        switch (dataSnapshot.f()) {
            case ("ice"): {
                String iceLabel = dataSnapshot.b("label").h().toString();
                String iceCandidate = dataSnapshot.b("candidate").h().toString();
                // id must be numeric text, or Integer.parseInt throws NumberFormatException. label
                // and candidate must be present.
                int iceId = Integer.parseInt(dataSnapshot.b("id").h().toString());
                IceCandidate message = new IceCandidate(iceLabel, iceId, iceCandidate);
                iceCount++;

                if (callback != null) {
                    callback.onIceCandidate2(message);
                }

                break;
            }
            case ("sdp"): {
                String sdp = dataSnapshot.h().toString();
                SessionDescription description = new SessionDescription(type, sdp);
                if (callback != null) {
                    callback.onSessionDescription(description);
                }
                break;
            }
        }
    }


    void stop() {
        if (signalRef != null)
            signalRef.n(childListener);
        if (statusListener != null) {
            String s = "callender REMOVE " + rootRef.toString();
            rootRef.z(roomId).z(sessionId).o(statusListener);
        }

    }


    void sendIceCandidate(final IceCandidate message, boolean toOutHashMap) {

        // true writes under the offer branch, false under answer. The keys id, label and candidate
        // must match the ones handleSignal reads.
        String actionRef = toOutHashMap ? "offer" : "answer";
        DatabaseReference reference = rootRef.z(roomId).z(sessionId).z(actionRef).z("ice");

        HashMap<String, Object> map = new HashMap<>();

        map.put("id", message.sdpMLineIndex);
        map.put("label", message.sdpMid);
        map.put("candidate", message.sdp);

        reference.G(map);
    }

    void sendSdp(SessionDescription description, boolean isOffering) {
        String actionRef = isOffering ? "offer" : "answer";
        DatabaseReference reference = rootRef.z(roomId).z(sessionId).z(actionRef).z("sdp");
        reference.G(description.description);
    }

    void listenForStatus() {
        // CALL_ENDED is registered through sendStatus for this side before the listener starts, so
        // the peer can see the call ended if this side drops.
        sendStatus(WebCall_Service.CallState.CALL_ENDED);

        statusListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The peer's keys are read (sender flag false): status_receiver for the offering
                // side, status_sender otherwise. A missing peer status skips the whole snapshot,
                // video included.
                if (dataSnapshot.b(getStatusKey(false)).h() == null)
                    return;
                // valueOf throws IllegalArgumentException for text that is not a CallState name.
                WebCall_Service.CallState status = WebCall_Service.CallState.valueOf(dataSnapshot.b(getStatusKey(false)).h().toString());
                Boolean isVideoEnabled = dataSnapshot.b("video" + getStatusKey(false)).getValue(Boolean.class);

                // Callbacks fire only when a value differs from the last one seen, so repeated
                // snapshots of the session node do not notify again.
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

        rootRef.z(roomId).z(sessionId).d(statusListener);
        String s = "eventlist ADD " + rootRef.toString();


    }

    void sendVideoState(boolean enabled) {
        rootRef.z(roomId).z(sessionId).z("video" + getStatusKey(true)).G(enabled);
    }

    void setOwnStatus(WebCall_Service.CallState status) {
        rootRef.z(roomId).z(sessionId).z(getStatusKey(true)).G(status);
    }

    void sendAnswered() {
        sendStatusTo(sessionId, WebCall_Service.CallState.ANSWERED);
    }

    void sendEnded() {
        sendStatusTo(sessionId, WebCall_Service.CallState.CALL_ENDED);
    }

    public void cancelDisconnect() {
        String s = "onDisconnect CANCEL " + rootRef.j().toString() + " / " + roomId + " / " + sessionId + " / " + getStatusKey(true);
        // Both roomId and sessionId are required; otherwise nothing is cancelled.
        if (sessionId != null && roomId != null)
            rootRef.z(roomId).z(sessionId).z(getStatusKey(true)).D().c();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    void sendStatusTo(String sessionId, WebCall_Service.CallState state) {

        // Does nothing until this.sessionId is set. The status goes under this side's own key.
        if (this.sessionId == null)
            return;
        rootRef.z(roomId).z(sessionId).z(getStatusKey(true)).G(state);
    }

    void init(String roomID, boolean isOffering, boolean incognito) {
        this.isOffering = isOffering;
        this.incognito = incognito;
        this.roomId = roomID;
    }

    void publishCall(boolean isVideo) {
        final HashMap<String, Object> map = buildStatusMap(isVideo);
        final DatabaseReference reference = rootRef.z(roomId).E();

        // sessionId must be taken from the new child before listenForStatus runs, because
        // listenForStatus builds every path from roomId and sessionId.
        sessionId = reference.A();
        reference.G(map);


        listenForStatus();
    }

    /**
     * publishCall passes isVideo here, so that flag ends up under videosender. This side's status
     * starts as DIALING under its own key.
     */
    HashMap<String, Object> buildStatusMap(boolean isOffering) {
        HashMap<String, Object> map = new HashMap<>();

        map.put("userid", TabbedActivity.getFirebaseUser().z1());
        map.put("videosender", isOffering);
        map.put("isIncognito", incognito);
        map.put(getStatusKey(true), WebCall_Service.CallState.DIALING);

        map.put("timestamp", ServerValue.a);
        return map;
    }

    String getStatusKey(boolean sender) {
        // Example: with isOffering true, getStatusKey(true) is status_sender and
        // getStatusKey(false) is status_receiver. With isOffering false the two swap, so each side
        // writes its own key and reads the other's.
        return "status_" + ((isOffering ? sender : !sender) ? "sender" : "receiver");
    }
}
