/*
 * Runs the phone side of a WebRTC session with a remote peer, using Firebase Realtime Database
 * nodes under around_web/{uid}/{key} for signalling. A WEBACCESS_REQUEST start command is answered
 * with RECEIVER_BUSY while a peer connection is ICE-connected; otherwise it is re-sent as
 * WEBACCESS_REQUEST_ACCEPT, which binds sessionRef to the key, writes ACCEPTED, builds a
 * CallManager, arms the ENDED watch and subscribes to the offer node. Remote sdp and ice children
 * feed the peer connection, and the local answer and candidates are written back under answer. An
 * incoming data channel is wired to an AroundWebHandler that receives its messages and sends JSON
 * replies over it. ICE CONNECTED moves the service to the foreground, while DISCONNECTED, an
 * END_WEBACCESS or WEB_ACCESS_TERMINATED command, or a status of ENDED leads to tearDown.
 */
package com.welvivia.aroundme.WebRTC.AroundWeb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.call.CallManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebAccess_Service extends Service implements CallManager.CallListener, PeerConnection.Observer {
    /**
     * Key of the active session under around_web/{uid}; replaced by each accepted request.
     */
    String accessKey;
    /**
     * Owns the peer connection; it is replaced in startPeerSession, released to null in tearDown,
     * and its ICE state decides whether handleRequest answers busy.
     */
    CallManager peerSession;
    /**
     * sessionRef points at around_web/{uid}/{accessKey}; offerRef is its offer child, where the
     * remote sdp and ice arrive.
     */
    DatabaseReference sessionRef, offerRef;
    /**
     * Kept so tearDown, or the acceptance of a new key, can detach the offer subscription.
     */
    com.google.firebase.database.ChildEventListener offerListener;
    /**
     * Static, so the value is shared across instances and readable from outside; within this class
     * it changes only through setState.
     */
    public static WebAccessState state = WebAccessState.IDLE;
    /**
     * Created on the first data channel and unregistered and cleared in tearDown.
     */
    AroundWebHandler commandHandler;
    DataChannel dataChannel;
    /**
     * Status watch attached in sendEndedStatus; it is detached before sessionRef is rebound or
     * torn down.
     */
    ValueEventListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Registers the low-importance, badge-less channel that buildNotification posts to; below API
     * 26 there are no channels, so it returns at once. Creating the same channel id again does not
     * add a second channel.
     */
    private void createNotificationChannel3() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel("weaccess_v2", "AroundMe Web", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * A browser asks for a session by adding a key with status DIALING under around_web/{uid};
     * each such request starts this service with WEBACCESS_REQUEST and that key.
     */
    public static void listenForRequests(final Context context, String uid) {
        FirebaseDatabase.getInstance().getReference().child("around_web").child(uid)
            .addChildEventListener(new com.google.firebase.database.ChildEventListener() {
                @Override
                public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String s) {
                    // String.valueOf turns a missing status into the text "null", so a child
                    // without a status is ignored instead of throwing. Firebase also delivers each
                    // existing child once when the listener attaches, so keys already DIALING at
                    // that point start the service too.
                    if (WebAccessState.DIALING.toString().equals(String.valueOf(snapshot.child("status").getValue())))
                        context.startService(createIntent(context, "WEBACCESS_REQUEST").putExtra("webAccessKey", snapshot.getKey()));
                }
                // Only the appearance of a key counts; a later status change on the same key
                // starts nothing.
                @Override
                public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String s) { }
                @Override
                public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) { }
                @Override
                public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String s) { }
                @Override
                public void onCancelled(com.google.firebase.database.DatabaseError error) { }
            });
    }

    /**
     * Explicit intent to this service; the action string selects the branch taken in
     * onStartCommand.
     */
    static Intent createIntent(Context context, String what) {
        Intent intent = new Intent(context, WebAccess_Service.class).setAction(what);
        return intent;
    }

    /**
     * Wraps an intent carrying intentAction in a PendingIntent and labels the button with the
     * given icon and title resource; the only caller here passes false, so pressing End delivers
     * WEB_ACCESS_TERMINATED to onStartCommand.
     */
    private static NotificationCompat.Action createTerminateAction(boolean actionOpensActivity, Context context, String intentAction, int icon, int title) {
        Intent intentService;
        if (actionOpensActivity)
            intentService = new Intent(context, TabbedActivity.class).setAction(intentAction);
        else
            intentService = new Intent(context, WebAccess_Service.class).setAction(intentAction);
        PendingIntent terminateIntent = PendingIntent.getService(context, 0, intentService, 0);

        return new NotificationCompat.Action(icon, context.getString(title), terminateIntent);
    }

    /**
     * Called for each new DIALING key. If the current peer connection is ICE-connected, the
     * request is refused by writing RECEIVER_BUSY to that key's own status and the live session is
     * left alone; in any other ICE state, including a session still negotiating, acceptance is
     * queued as a separate start command, which then releases the old session.
     */
    void handleRequest(String webAccessKey) {
        if (peerSession != null && peerSession.peerConnection != null && peerSession.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
            publishState(webAccessKey, WebAccessState.RECEIVER_BUSY);
            return;
        }

        Intent intent = createIntent(this, "WEBACCESS_REQUEST_ACCEPT");
        intent.putExtra("webAccessKey", webAccessKey);
        startService(intent);
    }

    /**
     * Ongoing notification on the weaccess_v2 channel; only in CONNECTED does it gain the
     * description, priority 1 (PRIORITY_HIGH) and the End action, so in any other state it carries
     * just the icon and title.
     */
    NotificationCompat.Builder buildNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "weaccess_v2")
            .setSmallIcon(R.drawable.ic_laptop)
            .setOngoing(true)
            .setContentTitle(getString(R.string.web_access_active_title));

        if (state == WebAccessState.CONNECTED)
            mBuilder
                .setPriority(1)
                .setContentText(getString(R.string.web_access_active_description))
                .addAction(createTerminateAction(false, this, "WEB_ACCESS_TERMINATED", R.drawable.ic_stop, R.string.end));
        return mBuilder;
    }

    /**
     * Receives a local description from CallManager, sets it as the local description and writes
     * its SDP text to answer/sdp for the remote side; the write does not wait for
     * setLocalDescription to report success.
     */
    @Override
    public void onSessionDescription(SessionDescription answer, boolean isInitiator) {
        peerSession.peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription answer) { }
            @Override
            public void onSetSuccess() { }
            @Override
            public void onCreateFailure(String s) { }
            @Override
            public void onSetFailure(String s) { }
        }, answer);

        sessionRef.child("answer").child("sdp").setValue(answer.description);
    }

    /**
     * Each local candidate overwrites answer/ice with setValue, so the node holds only the latest
     * one and a reader sees every candidate only by following each change. The keys id, label and
     * candidate match what handleRemoteSignal reads from offer/ice.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

        Map<String, Object> iceJson = new HashMap<>();
        iceJson.put("id", iceCandidate.sdpMLineIndex);
        iceJson.put("label", iceCandidate.sdpMid);
        iceJson.put("candidate", iceCandidate.sdp);

        sessionRef
            .child("answer").child("ice")
            .setValue(iceJson);
    }

    @Override
    public void onLocalVideoActive(boolean audio, boolean video) { }

    /**
     * Subscribes to the children of offer; sdp and ice are both children, so every add or change
     * of either reaches handleRemoteSignal with type OFFER.
     */
    void listenForOffer() {
        offerRef = sessionRef.child("offer");
        com.google.firebase.database.ChildEventListener offerListener = new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String s) {
                handleRemoteSignal(snapshot, SessionDescription.Type.OFFER);
            }
            @Override
            public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String s) {
                // A changed child is handled like a new one, so a replaced sdp or a new candidate
                // written over the same ice key is applied again.
                onChildAdded(snapshot, s);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {
            }

            @Override
            public void onChildMoved(com.google.firebase.database.DataSnapshot dataSnapshot, String s) { }

            @Override
            public void onChildRemoved(com.google.firebase.database.DataSnapshot dataSnapshot) { }
        };

        offerRef.addChildEventListener(offerListener);

        // The local variable shadows the field, which is set only once the listener is attached.
        this.offerListener = offerListener;
    }

    // Marks the session as ended once this client disconnects, and tears down when the status reads ENDED.
    void sendEndedStatus() {
        // The onDisconnect write is held by the server, so if this client's connection drops, the
        // status becomes ENDED even though the app runs no code at that moment.
        Map<String,Object> status = new HashMap<>();
        status.put("status", WebAccessState.ENDED.toString());
        sessionRef
            .onDisconnect()
            .updateChildren(status);

        sessionRef
         .addValueEventListener(statusListener = new ValueEventListener() {
             @Override
             public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                 // Any write of ENDED, whether from the server-side onDisconnect, from
                 // updateStatus or from the remote side, triggers tearDown here.
                 if (WebAccessState.valueOf(dataSnapshot.child("status").getValue().toString()) == WebAccessState.ENDED)
                     tearDown();
             }
             @Override
             public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) { }
         });
    }

    /**
     * Order: release any previous CallManager, build a new one with this service as peer observer
     * and call listener, then call initialize and start. The notification channel is created here,
     * before a CONNECTED state can post to it.
     */
    void startPeerSession(String accessKey) {
        if (peerSession != null) {
            peerSession.release();
            peerSession = null;
        }
        peerSession = new CallManager(WebAccess_Service.this);
        peerSession.setPeerObserver(WebAccess_Service.this);
        peerSession.setCallListener(WebAccess_Service.this);
        peerSession.initialize();

        CallManager.MediaOptions mediaOptions = new CallManager.MediaOptions(false, false, false);
        peerSession.start(mediaOptions);

        createNotificationChannel3();
    }

    /**
     * Stores the state in the shared static field; only CONNECTED has a side effect, promoting the
     * service to the foreground with the notification from buildNotification.
     */
    void setState(WebAccessState state) {
        WebAccess_Service.state = state;

        switch (state) {
            case CONNECTED:
                NotificationCompat.Builder webAccessNotification = buildNotification();

                if (webAccessNotification != null)
                    startForeground(23423467, webAccessNotification.build());
                break;
        }
    }

    /**
     * Releases the peer session and command handler, detaches both Firebase listeners, removes the
     * notification and stops the service. It expects offerRef and sessionRef to have been set by
     * an accepted request.
     */
    void tearDown() {
        if (peerSession != null) {
            peerSession.release();
            peerSession = null;
        }

        if (commandHandler != null) {
            commandHandler.unregister();
            commandHandler = null;
        }

        offerRef.removeEventListener(offerListener);
        sessionRef.removeEventListener(statusListener);
        // Cancelling the queued write keeps a later connection drop from writing ENDED into a
        // session this side has already closed.
        sessionRef.onDisconnect().cancel();

        stopForeground(true);
        stopSelf();
    }

    /**
     * Writes to the request's own key rather than sessionRef, because a busy reply targets a key
     * other than the active session. Firebase stores the enum by its name, which is the string the
     * DIALING and ENDED comparisons read back.
     */
    void publishState(String webAccessKey, WebAccessState status) {
        FirebaseDatabase.getInstance()
            .getReference()
            .child("around_web")
            .child(TabbedActivity.getFirebaseUser().getUid())
            .child(webAccessKey)
            .child("status").setValue(status);
    }

    /**
     * Same status write as publishState but against the active sessionRef, so it needs a prior
     * WEBACCESS_REQUEST_ACCEPT.
     */
    void updateStatus(WebAccessState state) {
        sessionRef
            .child("status")
            .setValue(state);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has nothing to dispatch, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String intentAction = intent.getAction();

        // Actions outside these four do nothing, and each path returns START_NOT_STICKY, so the
        // system does not recreate the service after killing it.
        switch (intentAction) {

            case "WEBACCESS_REQUEST":
                handleRequest(intent.getStringExtra("webAccessKey"));
                break;
            case "WEBACCESS_REQUEST_ACCEPT":
                accessKey = intent.getStringExtra("webAccessKey");
                // Detach the previous session's listeners before sessionRef is rebound; otherwise
                // its ENDED watch and queued onDisconnect write would stay attached to the old
                // key.
                if (sessionRef != null) {
                    offerRef.removeEventListener(offerListener);
                    sessionRef.removeEventListener(statusListener);
                    sessionRef.onDisconnect().cancel();
                }
                sessionRef = FirebaseDatabase.getInstance()
                    .getReference()
                    .child("around_web")
                    .child(TabbedActivity.getFirebaseUser().getUid())
                    .child(accessKey);

                // Local state first, then the remote status, so the requester sees ACCEPTED before
                // negotiation begins.
                setState(WebAccessState.ACCEPTED);
                updateStatus(WebAccessState.ACCEPTED);

                // The peer session must exist before listenForOffer, because an offer already
                // stored is delivered as soon as the listener attaches, and handleRemoteSignal
                // uses peerSession.
                startPeerSession(accessKey);
                sendEndedStatus();
                listenForOffer();
                break;
            // Also reached from onIceConnectionChange when ICE reports DISCONNECTED.
            case "END_WEBACCESS":
                setState(WebAccessState.ENDED);
                updateStatus(WebAccessState.ENDED);
                tearDown();
                break;
            // Sent by the End action of the connected notification.
            case "WEB_ACCESS_TERMINATED":
                setState(WebAccessState.TERMINATED);
                updateStatus(WebAccessState.TERMINATED);
                tearDown();
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onAddStream(MediaStream stream) { }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }

    @Override
    public void onRemoveStream(MediaStream stream) { }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) { }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) { }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState gatheringState) { }

    @Override
    public void onRenegotiationNeeded() { }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) { }

    @Override
    public void onDataChannel(DataChannel dc) {
        // Keeps the newest channel and builds the handler only once; later channels reuse that
        // handler, whose send callback reads this field and so writes to the newest channel.
        dataChannel = dc;
        if (commandHandler == null) {
            commandHandler = new AroundWebHandler(getApplicationContext());
            commandHandler.setListener(new AroundWebHandler.OutgoingListener() {
                @Override
                public boolean send(JSONObject message) {
                    try {
                        String stringMessage = message.toString();
                        // The JSON text is sent as UTF-8 bytes in a buffer flagged as binary
                        // (second argument true).
                        byte[] byteMessage = stringMessage.getBytes(Charset.forName("UTF-8"));
                        ByteBuffer bb = ByteBuffer.wrap(byteMessage, 0, byteMessage.length);
                        DataChannel.Buffer buffer = new DataChannel.Buffer(bb, true);
                        dataChannel.send(buffer);
                    } catch (Exception ignored) {
                    }
                    return false;
                }
            });
        }

        // Every incoming message is passed to the handler as its raw buffer.
        dc.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) { }
            @Override
            public void onStateChange() { }
            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                commandHandler.onMessage(buffer);
            }
        });
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // CONNECTED promotes the service to the foreground; DISCONNECTED marks ENDED locally and
        // issues END_WEBACCESS, which writes ENDED to Firebase and tears down. Other ICE states
        // leave the state unchanged.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            setState(WebAccessState.CONNECTED);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            setState(WebAccessState.ENDED);
            startService(createIntent(this, "END_WEBACCESS"));
        }
    }

    /**
     * Handles one child of offer: an sdp child becomes the remote description of the given type
     * and is followed by createAnswer, and an ice child is rebuilt into an IceCandidate. A null
     * value, such as that of a removed child, is ignored, and other keys are skipped.
     */
    void handleRemoteSignal(com.google.firebase.database.DataSnapshot signalSnapshot, SessionDescription.Type type) {
        Object signal = signalSnapshot.getValue();
        if (signal == null) return;
        String signalKey = signalSnapshot.getKey();

        switch (signalKey) {
            case "sdp":
                String sdpString = signalSnapshot.getValue().toString();
                peerSession.peerConnection.setRemoteDescription(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) { }

                    @Override
                    public void onSetSuccess() { }
                    @Override
                    public void onCreateFailure(String s) { }
                    @Override
                    public void onSetFailure(String s) { }},
                    new SessionDescription(type, sdpString));
                // createAnswer is called right after setRemoteDescription, without waiting for
                // onSetSuccess.
                peerSession.createAnswer();

                break;

            case "ice":
                String label = signalSnapshot.child("label").getValue().toString();
                String candidate = signalSnapshot.child("candidate").getValue().toString();
                // The database returns the id as a number object, such as a Long; going through
                // its string form, for example 1 to "1" to 1, gives the int sdpMLineIndex.
                String stringId = signalSnapshot.child("id").getValue().toString();
                int id = Integer.parseInt(stringId);

                // The constructor takes sdpMid, sdpMLineIndex and sdp, matching the label, id and
                // candidate written by onIceCandidate.
                IceCandidate iceCandidate = new IceCandidate(label,id,candidate);
                peerSession.addIceCandidate(iceCandidate);
                break;
        }
    }

    /**
     * These names are exchanged through Firebase as strings; this service reads DIALING and ENDED
     * and writes ACCEPTED, ENDED, TERMINATED and RECEIVER_BUSY, so renaming a value changes what
     * the remote side sees.
     */
    public enum WebAccessState {
        IDLE,
        DIALING,
        ACCEPTED,
        CONNECTING,
        CONNECTED,
        ENDED,
        TERMINATED,
        RECEIVER_BUSY
    }
}
