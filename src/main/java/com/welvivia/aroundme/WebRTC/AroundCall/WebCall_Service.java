/*
 * Runs a one-to-one WebRTC call inside a started Android service. Intents sent to onStartCommand
 * set the call up, toggle media and tear it down. CallSignaler callbacks bring in remote SDP, ICE
 * candidates and status changes, and CallManager callbacks supply the local SDP and candidates.
 * setCallState is the hub: it plays tones, broadcasts "LOCAL_CALL_BROADCAST" actions to the UI,
 * schedules a timeout that comes back as a CALL_WAIT_TIMEOUT intent, and refreshes the foreground
 * notification. Call details sit in static fields that other classes read without binding, and
 * resetCall clears them and releases the media and signaling objects.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.call.CallManager;
import com.welvivia.aroundme.data.NotificationHelper;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.IceCandidate;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Receives signaling events and media events on the same instance, and every user action reaches
 * it through startService rather than through a binding.
 */
public class WebCall_Service extends Service implements CallSignaler.SignalListener, CallManager.CallListener {

    /**
     * A value of -1 means the call never reached CONNECTED. setCallState(CONNECTED) sets it,
     * clearCallStart restores -1 when the call ends, and getCallDuration reports 0 while it is -1.
     */
    public static long callStartTime = -1;
    /**
     * Read by buildNotification, isInCall and the UI. resetCall writes it directly, and so does
     * setCallState after CALL_ENDED or REJECTED.
     */
    public static CallState callState = CallState.IDLE;
    public static String remoteUserId = null;
    public static UserWholeData remoteUser = null;
    /**
     * isOffering is true only on the caller side. It picks which role flag goes with sent SDP and
     * candidates, and it decides in the timeout and end handling whether this side sends the end
     * signal.
     */
    static boolean isOffering = false, isVideoCall = false, isIncognito = false;
    /**
     * isScreenRecording holds the local camera-video flag and isScreencasting the local screen
     * flag, both set by updateVideoState with isLocalFrame true. isLocalVideoActive holds the flag
     * from remote video changes, which together with isSpeakerOn decides the proximity lock.
     */
    public static boolean isSpeakerOn = false, isLocalVideoActive = false, isScreenRecording = false, isScreencasting = false, isMicMuted = false;
    /**
     * Set when the remote video state arrives before the call is CONNECTED, so that
     * setCallState(CONNECTED) can replay the stored isVideoCall to the UI.
     */
    boolean pendingVideoStatus = false;
     /**
      * The single pending timeout. Every state that schedules a new one cancels this first, so at
      * most one CALL_WAIT_TIMEOUT is pending at a time.
      */
     ScheduledFuture<?> timeoutFuture;
    CallRingtonePlayer callNotifier;
    ScreenLockController wakeLocks;
    String notificationChannelId;
    CallManager mediaController;
    CallSignaler rtcCall;
    LocalBroadcastManager localBroadcastManager;
    CallStateReceiver stateReceiver;

    /**
     * One thread runs every timeout. resetCall shuts it down, after which setCallState sees
     * isShutdown and schedules nothing more.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * Also used by onStatusChanged to feed CALL_OUTGOING_ANSWER back into onStartCommand.
     */
    public static Intent buildServiceIntent(Context cx, String action) {
        Intent intent = new Intent(cx, WebCall_Service.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * With startActivity true it targets the call screen, or baseIntent when given, with flags
     * that bring an existing call screen forward. Otherwise it targets this service, so tapping
     * the button delivers the action to onStartCommand. Every PendingIntent here uses request code
     * 0, so they are told apart by their intent action.
     */
    private static NotificationCompat.Action buildNotificationAction(boolean startActivity, Context cx, String action, int icon, int title, Intent baseIntent) {
        Intent intent = baseIntent != null ? baseIntent : new Intent(cx, startActivity ? WebCallActivity.class : WebCall_Service.class);
        intent.setAction(action);
        if (startActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        PendingIntent pending = startActivity ? PendingIntent.getActivity(cx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getService(cx, 0, intent, 0);

        return new NotificationCompat.Action(icon, cx.getString(title), pending);
    }

    /**
     * True when this app has a call with a known peer in a live state, or when the phone's own
     * telephony call state is ringing or off hook. CALL_INCOMING uses it to answer a second call
     * with busy.
     */
    private boolean isInCall() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((remoteUserId != null && remoteUser != null) && (callState != CallState.IDLE && callState != CallState.CALL_ENDED)) || (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Call objects exist only after a CALL_INCOMING or CALL_OUTGOING intent. A later action
        // such as CALL_TERMINATE, arriving after resetCall has nulled mediaController, falls to
        // the else branch and only stops the service.
        if ((intent != null && intent.getAction() != null) && (mediaController != null || intent.getAction().equals("CALL_INCOMING") || intent.getAction().equals("CALL_OUTGOING"))) {
            if (mediaController == null) {
                // One-time setup per call: the media engine, the notification channel, the tone
                // player and the wake locks.
                mediaController = new CallManager(this);
                mediaController.setCallListener(this);
                mediaController.initialize();
                notificationChannelId = NotificationHelper.createCallChannel(this);
                // Runs before callNotifier exists without touching it, because the IDLE case does
                // nothing and buildNotification returns null for IDLE.
                WebCall_Service.this.setCallState(CallState.IDLE);
                callNotifier = new CallRingtonePlayer(this);

                wakeLocks = new ScreenLockController(getApplicationContext());
                // The Wi-Fi and CPU locks stay held until onDestroy releases them.
                wakeLocks.acquire(ScreenLockController.LockMode.WIFI_STAY_LOCK);
                wakeLocks.acquire(ScreenLockController.LockMode.CPU_STAY);

                // The starting speaker state comes from the current AudioManager so the proximity
                // lock matches it. This must follow the creation of wakeLocks, which setSpeakerOn
                // uses.
                setSpeakerOn(WebCallActivity.getAudioManager(getApplicationContext()).isSpeakerphoneOn());
            }
            if (rtcCall == null) {
                // Built before the switch, so the constructor gets remoteUserId as it stands
                // before CALL_INCOMING or CALL_OUTGOING assigns it. The rtcCall.init calls below
                // supply the values for the new call.
                rtcCall = new CallSignaler(WebCall_Service.remoteUserId, TabbedActivity.getFirebaseUser().getUid());
                rtcCall.setListener(this);
            }
            switch (intent.getAction()) {
                case "CALL_VIDEO_MUTE":
                    // When switching to camera, an active screen share is torn down first and the
                    // UI is told to remove it. The source then switches to the camera, and the new
                    // state goes to the engine, the peer and the local flags, which also clears
                    // isScreencasting.
                    boolean deviceVideoStatus = intent.getBooleanExtra("toggleStatus", true);
                    if (isScreencasting) {
                        mediaController.setVideoActive(false, false);
                        Intent broadcast = new Intent("LOCAL_CALL_BROADCAST");
                        broadcast.putExtra("action", "ACTION_CALL_SCREENCAST_REMOVE");
                        getLocalBroadcastManager().sendBroadcast(broadcast);
                    }
                    if (!mediaController.usingCamera) {
                        mediaController.switchToCamera();
                    }
                    mediaController.setVideoEnabled(deviceVideoStatus);
                    rtcCall.sendVideoState(deviceVideoStatus);
                    updateVideoState(deviceVideoStatus, false, true);
                    break;
                case "ACTION_RECORD_SCREEN":
                    boolean screencastStatus = intent.getBooleanExtra("enableScreen", false);
                    // isScreenRecording is the local camera flag, so active camera video and its
                    // local view are removed before the source switches to the screen.
                    if (isScreenRecording) {
                        mediaController.setVideoActive(false, false);
                        Intent removeAction = new Intent("LOCAL_CALL_BROADCAST");
                        removeAction.putExtra("action", "CALL_VIDEO_REMOVE");
                        removeAction.putExtra("isLocal", true);
                        getLocalBroadcastManager().sendBroadcast(removeAction);
                    }
                    if (mediaController.usingCamera) {
                        mediaController.switchToScreen();
                    }
                    mediaController.setVideoEnabled(screencastStatus);
                    rtcCall.sendVideoState(screencastStatus);
                    updateVideoState(false, screencastStatus, true);
                    break;
                case "CALL_VIDEO_FLIP":
                    mediaController.switchCamera2();
                    break;
                case "CALL_AUDIO_MIC_MUTE":
                    // A toggleStatus of true means muted, so the audio track is enabled with the
                    // inverse value.
                    isMicMuted = intent.getBooleanExtra("toggleStatus", false);
                    mediaController.localAudioTrack.setEnabled(!isMicMuted);
                    break;
                case "ACTION_CALL_VIDEO_QUALITY_CHANGE":
                    // Defaults to 1 when the extra is missing. The same value sets both the
                    // capture quality and the sender bitrate.
                    int quality = intent.getIntExtra("quality", 1);
                    mediaController.setVideoQuality(quality);
                    mediaController.applyVideoBitrate(quality);
                    break;
                case "CALL_INCOMING":
                    if (isInCall()) {
                        // Writes RECEIVER_BUSY under this user's node for the incoming call id,
                        // and leaves the state of the current call untouched.
                        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(WebCallActivity.webCallTag)
                                .child(TabbedActivity.getFirebaseUser().getUid())
                                .child(intent.getStringExtra("callid"))
                                .child("status_receiver").setValue(CallState.RECEIVER_BUSY);
                        // A service with no call of its own was started only for this intent.
                        if (getCallState() == CallState.IDLE) {
                            resetCall();
                        }
                    } else {
                        // Routes audio to a connected Bluetooth headset before ringing starts.
                        if(WebCallActivity.isBluetoothHeadsetConnected()){ WebCallActivity.getAudioManager(this).setBluetoothScoOn(true); }
                        // A value of -1 means the caller passed no database row, and getCallRowId
                        // then creates one when first needed.
                        CALL_ROW = intent.getLongExtra("callrow", -1);
                        remoteUserId = intent.getStringExtra("userid");
                        remoteUser = UserDataManager.getUserById(getApplicationContext(), remoteUserId);
                        isIncognito = intent.getBooleanExtra("isIncognito", false);
                        isOffering = false;
                        isVideoCall = intent.getBooleanExtra("isVideoCall", false);
                        callId = intent.getStringExtra("callid");
                        // With isLocalFrame false, the incoming call's video flag is recorded as
                        // the remote video state.
                        updateVideoState(isVideoCall, false, false);

                        // The callee passes its own uid and isOffering false, since it answers an
                        // offer rather than making one.
                        rtcCall.init(TabbedActivity.getFirebaseUser().getUid(), isOffering, isIncognito);
                        rtcCall.setSessionId(callId);

                        // The second option comes from the camera permission check here, while the
                        // outgoing case passes true.
                        CallManager.MediaOptions ops = new CallManager.MediaOptions(true, PermissionHelper.checkCameraPermission(getApplicationContext()), false);
                        mediaController.start(ops);
                        mediaController.setVideoEnabled(isVideoCall);

                        // The own status RINGING is written before the local state changes. The
                        // local change starts the ringtone and the one-minute answer timeout.
                        rtcCall.setOwnStatus(CallState.RINGING);
                        WebCall_Service.this.setCallState(CallState.RINGING);
                        rtcCall.listenForStatus();
                    }
                    break;
                case "CALL_OUTGOING":
                    // A row of -1 is resolved later by getCallRowId.
                    CALL_ROW = intent.getLongExtra("callrow", -1);
                    isOffering = true;
                    remoteUserId = intent.getStringExtra("userid");
                    remoteUser = UserDataManager.getUserById(getApplicationContext(), remoteUserId);
                    isVideoCall = intent.getBooleanExtra("isVideoCall", false);
                    isIncognito = intent.getBooleanExtra("isIncognito", false);
                    // With isLocalFrame true, a video call sets the local camera flag and releases
                    // the proximity lock before dialing.
                    updateVideoState(isVideoCall, false, true);
                    rtcCall.init(remoteUserId, isOffering, isIncognito);
                    // DIALING starts the dial tone and the two-minute timeout before the call is
                    // published.
                    WebCall_Service.this.setCallState(CallState.DIALING);
                    rtcCall.publishCall(isVideoCall);
                    CallManager.MediaOptions ops = new CallManager.MediaOptions(true, true, false);
                    mediaController.start(ops);
                    mediaController.setVideoEnabled(isVideoCall);
                    break;
                case "CALL_TERMINATE":
                case "ANSWER_CALL_REJECT":
                    // The duration is saved before setCallState, which clears callStartTime, and
                    // before resetCall, which clears the remoteUserId that getCallRowId may need.
                    // A call that never connected stores 0.
                    rtcCall.sendEnded();
                    CallDataStore.updateCall(getApplicationContext(), WebCall_Service.this.getCallRowId(), null, getCallDuration());
                    WebCall_Service.this.setCallState(CallState.CALL_ENDED);
                    resetCall();
                    resetAudio();
                    break;
                case "ANSWER_CALL_INCOMING2":
                    // This is the callee's answer. The caller receives ANSWERED in onStatusChanged
                    // and creates the offer that listenForOffer waits for.
                    WebCall_Service.this.setCallState(CallState.CONNECTING);
                    rtcCall.sendAnswered();
                    rtcCall.listenForOffer();
                    break;
                case "CALL_SPEAKER_MODE":
                    boolean speakerStat = intent.getBooleanExtra("toggleStatus", true);
                    WebCall_Service.this.setSpeakerOn(speakerStat);
                    break;
                case "CALL_OUTGOING_ANSWER":
                    // Reached from onStatusChanged(ANSWERED). createOffer returns the local SDP
                    // through onSessionDescription(sdp, true).
                    WebCall_Service.this.setCallState(CallState.CONNECTING);
                    mediaController.createOffer();
                    rtcCall.listenForAnswer();
                    break;
                case "CALL_WAIT_TIMEOUT":
                    // Any state other than RINGING lands in the else branch and is recorded as
                    // MISSED. That includes RECEIVER_BUSY and RE_CONNECTING, whose 5 s and 30 s
                    // timeouts also arrive here.
                    if (getCallState() != CallState.CONNECTED) {
                        if (getCallState() == CallState.RINGING) {
                            rtcCall.setOwnStatus(CallState.NOT_ANSWERED);
                        } else { //DIALING OR CONNECTING
                            rtcCall.setOwnStatus(CallState.MISSED);
                        }
                        // A callee whose phone simply rang out sends no end signal, while the
                        // caller always does.
                        if (isOffering || getCallState() != CallState.RINGING) {
                            rtcCall.sendEnded();
                        }
                        WebCall_Service.this.setCallState(CallState.CALL_ENDED);
                        resetCall();
                    }
                    break;
            }
        } else {
            // Reached when no call objects exist and the action does not start a call.
            stopSelf();
            resetCall();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // call lost with the process is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Clears the static call state so that isInCall and the UI see no call. shutdownNow drops any
     * queued timeout, so no CALL_WAIT_TIMEOUT arrives for the finished call.
     */
    void resetCall() {
        WebCall_Service.remoteUser = null;
        WebCall_Service.remoteUserId = null;
        // Assigned directly rather than through setCallState, so no tone, broadcast or
        // notification update happens here.
        WebCall_Service.callState = CallState.IDLE;
        WebCall_Service.isOffering = false;
        WebCall_Service.isVideoCall = false;
        WebCall_Service.isIncognito = false;
        WebCall_Service.isSpeakerOn = false;
        WebCall_Service.isLocalVideoActive = false;
        WebCall_Service.isScreenRecording = false;
        WebCall_Service.isScreencasting = false;
        WebCall_Service.isMicMuted = false;

        scheduler.shutdownNow();
        if (mediaController != null) {
            mediaController.release();
            mediaController = null;
        }
        if (rtcCall != null) {
            rtcCall.stop();
            rtcCall.cancelDisconnect();
            rtcCall = null;
        }
        stopSelf();
    }

    // Implement SignalListener methods to handle signaling events
    @Override
    public void onSessionDescription(SessionDescription sdp) {
        // The one-argument form is always treated as a description received from the peer.
        onSessionDescription(sdp, false);
    }

    @Override
    public void onIceCandidate2(IceCandidate candidate) {
        // Remote candidates from signaling go straight into the peer connection.
        mediaController.addIceCandidate(candidate);
    }

    @Override
    public void onVideoStateChanged(boolean videoStatus) {
        // If the call is not CONNECTED yet, only isVideoCall and the notification change here. The
        // UI update is deferred through pendingVideoStatus.
        isVideoCall = videoStatus;
        updateForegroundNotification();
        if (callState == CallState.CONNECTED) {
            Intent videoModeIntent = new Intent("LOCAL_CALL_BROADCAST");
            videoModeIntent.putExtra("action", "REMOTE_VIDEO_STATUS_CHANGE");
            videoModeIntent.putExtra("videoActive", videoStatus);
            getLocalBroadcastManager().sendBroadcast(videoModeIntent);

            updateVideoState(videoStatus, false, false);
        } else {
            pendingVideoStatus = true;
        }
    }

    @Override
    public void onLocalVideoActive(boolean initVideo, boolean removeVideo) {
        // Relays the media engine's local video events to the UI, passing removeVideo as the
        // isLocal extra.
        Intent videoModeIntent = new Intent("LOCAL_CALL_BROADCAST");
        videoModeIntent.putExtra("action", initVideo?"CALL_VIDEO_INIT":"CALL_VIDEO_REMOVE");
        videoModeIntent.putExtra("isLocal", removeVideo);
        getLocalBroadcastManager().sendBroadcast(videoModeIntent);
    }

    /**
     * @param sessionDescription
     * @param UserIsOffering true for a locally created description, false for one received from the remote side
     */
    @Override
    public void onSessionDescription(SessionDescription sessionDescription, boolean UserIsOffering) {
        // Every result is ignored, so a failure to create or apply a description is not reported
        // anywhere.
        SdpObserver sdpObserver = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {

            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
            }
        };
        // For a local description, the bandwidth line is added before it is applied and sent, so
        // both peers use the same text.
        if (UserIsOffering) {
            sessionDescription = new SessionDescription(sessionDescription.type, addBandwidthLimit(sessionDescription.description));
            mediaController.peerConnection.setLocalDescription(sdpObserver, sessionDescription);
            rtcCall.sendSdp(sessionDescription, isOffering);

        } else {
            // A remote offer makes this side the answerer, and its answer comes back here as a
            // local description. A remote answer completes negotiation on the caller side, which
            // then marks itself CONNECTED in signaling and locally.
            mediaController.peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
            if (sessionDescription.type == SessionDescription.Type.OFFER) {
                mediaController.createAnswer();
            } else {
                rtcCall.setOwnStatus(CallState.CONNECTED);
                rtcCall.sendStatus(CallState.RE_CONNECTING);
                WebCall_Service.this.setCallState(CallState.CONNECTED);
            }
        }
    }

    @Override
    public void onStatusChanged(CallState status) {
        // Handles statuses written by the peer. MISSED is ignored here, since the local timeout
        // handles that case.
        switch (status) {
            case MISSED:
                break;
            case REJECTED:
            case CALL_ENDED:
                // A callee that is still ringing does not write its own CALL_ENDED. The duration
                // is stored only when the call reached CONNECTED.
                if (isOffering || WebCall_Service.this.getCallState() != CallState.RINGING) {
                    rtcCall.setOwnStatus(CallState.CALL_ENDED);
                }
                if (WebCall_Service.this.getCallDuration() > 0) {
                    CallDataStore.updateCall(getApplicationContext(), WebCall_Service.this.getCallRowId(), null, WebCall_Service.this.getCallDuration());
                }
                WebCall_Service.this.setCallState(status);
                resetCall();
                break;
            case RINGING:
                // The row gets status value 1 on RINGING and 2 on ANSWERED, and
                // setCallState(CONNECTED) writes 2 again.
                CallDataStore.updateCall(getApplicationContext(), WebCall_Service.this.getCallRowId(), 1, null);
                WebCall_Service.this.setCallState(status);
                break;
            case CONNECTED:
                rtcCall.sendStatus(CallState.RE_CONNECTING);
                WebCall_Service.this.setCallState(status);
                break;
            case RECEIVER_BUSY:
                WebCall_Service.this.setCallState(status);
                break;
            case ANSWERED:
                CallDataStore.updateCall(getApplicationContext(), WebCall_Service.this.getCallRowId(), 2, null);
                // startService delivers CALL_OUTGOING_ANSWER asynchronously, so ANSWERED is set
                // first. When the intent arrives, the state moves to CONNECTING and the offer is
                // created.
                startService(buildServiceIntent(getApplicationContext(), "CALL_OUTGOING_ANSWER"));
                WebCall_Service.this.setCallState(status);
                break;
            // This is the reconnect exchange. A peer's RE_CONNECTING is answered with
            // CONNECTION_RE_ESTABLIS_REQUEST, that request is answered with
            // CONNECTION_RE_ESTABLISHED, and receiving ESTABLISHED returns the local state to
            // CONNECTED through setCallState.
            case RE_CONNECTING:
                WebCall_Service.this.setCallState(status);
                rtcCall.setOwnStatus(CallState.CONNECTION_RE_ESTABLIS_REQUEST);
                break;
            case CONNECTION_RE_ESTABLIS_REQUEST:
                rtcCall.sendStatus(CallState.RE_CONNECTING);
                rtcCall.setOwnStatus(CallState.CONNECTION_RE_ESTABLISHED);
                break;
            case CONNECTION_RE_ESTABLISHED:
                WebCall_Service.this.setCallState(status);
                rtcCall.setOwnStatus(CallState.CONNECTION_RE_ESTABLISHED);
                break;
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Each local candidate is sent with the role flag. A new candidate during RE_CONNECTING is
        // taken as recovery, and the state returns to CONNECTED.
        rtcCall.sendIceCandidate(candidate, isOffering);
        if (getCallState() == CallState.RE_CONNECTING) {
            rtcCall.setOwnStatus(CallState.CONNECTED);
            WebCall_Service.this.setCallState(CallState.CONNECTED);
        }
    }

    /**
     * Returns the cached row, or -1 when no peer is known. Otherwise it creates the call record
     * once and caches it. For example, an outgoing call started with callrow -1 gets its row on
     * its first getCallRowId call, at the latest when it reaches CONNECTED or is hung up.
     */
    long getCallRowId(){
        if(CALL_ROW != -1){
            return CALL_ROW;
        }
        if(remoteUserId == null){
            return -1;
        }
        CALL_ROW = WebCallActivity.createCallRecord(this, remoteUserId, isOffering, isVideoCall, isIncognito);
        return CALL_ROW;
    }

    public CallState getCallState(){
        return WebCall_Service.callState;
    }

    /**
     * Set only for incoming calls. The incoming-call notification passes it to the call screen.
     */
    String callId;
    long CALL_ROW = -1;

    /**
     * Returns elapsed milliseconds since CONNECTED, or 0 when the call never connected.
     */
    long getCallDuration() {
        return WebCall_Service.callStartTime != -1 ? System.currentTimeMillis() - WebCall_Service.callStartTime : 0;
    }

    /**
     * Builds the notification for the current state, and returns null for states without one, such
     * as IDLE, so updateForegroundNotification leaves the existing notification as it is.
     */
    NotificationCompat.Builder buildNotification() {
        final Intent goToCallIntent = new Intent(this, WebCallActivity.class);
        goToCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_phone_filled_fg);
        notificationBuilder.setOngoing(true);
        // the incoming call notification opens the call screen through its full screen intent instead
        boolean addContentIntent = false;
        // Outgoing stages get minimum priority and a cancel or hang-up button that sends
        // CALL_TERMINATE to this service.
        if (WebCall_Service.callState == CallState.DIALING) {
            addContentIntent = true;
            notificationBuilder.setTicker(getString(R.string.outgoingcall_dialing));
            notificationBuilder.setContentText(getString(R.string.outgoingcall_dialing));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            notificationBuilder.addAction(buildNotificationAction(false, this, "CALL_TERMINATE", R.drawable.ic_stop, R.string.cancel, null));
        } else if (WebCall_Service.callState == CallState.RINGING && isOffering) {
            addContentIntent = true;
            notificationBuilder.setTicker(getString(R.string.outgoingcall_ringing));
            notificationBuilder.setContentText(getString(R.string.outgoingcall_ringing));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            notificationBuilder.addAction(buildNotificationAction(false, this, "CALL_TERMINATE", R.drawable.ic_stop, R.string.hang_call, null));
        } else if (WebCall_Service.callState == CallState.RINGING && !isOffering) {
            // The extras let the call screen show the incoming call. The answer button gets a copy
            // of this intent, because buildNotificationAction calls setAction on its base intent
            // and would otherwise overwrite CALL_INCOMING on the full-screen intent.
            goToCallIntent.setAction("CALL_INCOMING");
            goToCallIntent.putExtra("callid", callId);
            goToCallIntent.putExtra("isOffering", isOffering);
            goToCallIntent.putExtra("isVideoCall", isVideoCall);
            goToCallIntent.putExtra("isIncognito", isIncognito);
            goToCallIntent.putExtra("userid", remoteUserId);
            goToCallIntent.putExtra("temp", remoteUserId);

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setContentText(getString(R.string.incoming_call));
            notificationBuilder.addAction(buildNotificationAction(true, this, "ANSWER_CALL_INCOMING2", R.drawable.ic_phone_filled_fg, R.string.answer, new Intent(goToCallIntent)));
            notificationBuilder.addAction(buildNotificationAction(false, this, "ANSWER_CALL_REJECT", R.drawable.ic_phone_hang_filled_fg, R.string.deny, null));
            notificationBuilder.setFullScreenIntent(PendingIntent.getActivity(getApplicationContext(), 0, goToCallIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
        } else if ((WebCall_Service.callState == CallState.ANSWERED || WebCall_Service.callState == CallState.CONNECTING)) {
            addContentIntent = true;
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentText(getString(R.string.connecting));
        } else if (WebCall_Service.callState == CallState.CONNECTED) {
            addContentIntent = true;
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentText(getString(R.string.on_call));
            notificationBuilder.addAction(buildNotificationAction(false, this, "CALL_TERMINATE", R.drawable.ic_stop, R.string.hang_call, null));
        } else if (WebCall_Service.callState == CallState.RE_CONNECTING) {
            addContentIntent = true;
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentText(getString(R.string.lost_connection_reconnecting));
            notificationBuilder.addAction(buildNotificationAction(false, this, "CALL_TERMINATE", R.drawable.ic_stop, R.string.hang_call, null));
        } else {
            return null;
        }
        // Dereferences remoteUser, which every state that reaches this line is expected to have
        // set.
        notificationBuilder.setContentTitle(remoteUser.user_name);
        if (addContentIntent) {
            // Only states that set addContentIntent open the call screen on tap.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, goToCallIntent, 0));
        }
        return notificationBuilder;
    }

    /**
     * Created on first use and reused for every local broadcast.
     */
    LocalBroadcastManager getLocalBroadcastManager() {
        if (this.localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        return localBroadcastManager;
    }

    @Override
    public void onDestroy() {
        // Releases the Wi-Fi, CPU and proximity locks held since call setup, and restores audio
        // settings.
        if (wakeLocks != null) {
            wakeLocks.release();
        }
        resetAudio();
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver lives as long as the service, and onDestroy unregisters it.
        registerStateReceiver();
    }


    /**
     * When Bluetooth SCO is on, the speaker is switched on before SCO stops. Then the speaker and
     * microphone mute are cleared, the audio mode returns to normal, and audio focus is abandoned
     * with a null listener.
     */
    void resetAudio() {
        final AudioManager audioManager = WebCallActivity.getAudioManager(this);
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setSpeakerphoneOn(true);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(null);
    }

    void clearCallStart() {
        WebCall_Service.callStartTime = -1;
    }

    void updateForegroundNotification() {
        NotificationCompat.Builder notification = buildNotification();
        if (notification != null) {
            // A fixed id makes each state replace the same notification rather than adding a new
            // one.
            this.startForeground(2342345, notification.build());
        }
    }

    /**
     * Adds a video bandwidth line of 2500 kbit/s only when the SDP has none. For example,
     * "a=mid:video\r\n" becomes "a=mid:video\r\nb=AS:2500\r\n". If the SDP has no exact
     * "a=mid:video" line with CRLF, it is returned unchanged.
     */
    String addBandwidthLimit(String sdp) {
        String maxBitRate = "b=AS:2500";
        if (!sdp.contains("b=AS:")) {
            return sdp.replace("a=mid:video\r\n", "a=mid:video\r\n" + maxBitRate + "\r\n");
        }
        return sdp;
    }

    void setCallStartTime(long time) {
        WebCall_Service.callStartTime = time;
    }

    /**
     * Runs on the scheduler thread and routes back through startService, so the state check
     * happens in onStartCommand.
     */
    private class CallTimeoutTask implements Runnable {
        @Override
        public void run() {
            final Intent callwaitTimeout = new Intent(WebCall_Service.this, WebCall_Service.class);
            callwaitTimeout.setAction("CALL_WAIT_TIMEOUT");
            startService(callwaitTimeout);
        }
    }

    /**
     * Stores the new state first, then applies its side effects and refreshes the notification.
     * The timeouts are 1 minute for RINGING, 5 s for RECEIVER_BUSY, 30 s for RE_CONNECTING and 2
     * minutes for DIALING, and each one cancels the previous timeout.
     */
    void setCallState(CallState state) {
        WebCall_Service.callState = state;
        switch (WebCall_Service.callState) {
            case IDLE:
                break;
            case RINGING:
                callNotifier.play(state, true, isOffering, remoteUser);
                broadcastAction("CALL_RINGING");
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                if (!scheduler.isShutdown()) {
                    timeoutFuture = scheduler.schedule(new CallTimeoutTask(), 1, TimeUnit.MINUTES);
                }
                break;
            case RECEIVER_BUSY:
                callNotifier.play(state, true, isOffering, remoteUser);
                // Any exception from building the toast is ignored, so the busy tone, broadcast
                // and timeout still go ahead.
                try {
                    Toast.makeText(this, remoteUser.user_name + " is on an other call", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }

                broadcastAction("CALL_RECEIVER_BUSY");
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                if (!scheduler.isShutdown()) {
                    timeoutFuture = scheduler.schedule(new CallTimeoutTask(), 5, TimeUnit.SECONDS);
                }
                break;
            case RE_CONNECTING:
                callNotifier.play(state, true, isOffering, remoteUser);
                broadcastAction("CALL_RECONNECTING");
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                if (!scheduler.isShutdown()) {
                    timeoutFuture = scheduler.schedule(new CallTimeoutTask(), 30, TimeUnit.SECONDS);
                }
                break;
            case CONNECTED:
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                // The call duration is measured from this moment.
                setCallStartTime(System.currentTimeMillis());

                CallDataStore.updateCall(getApplicationContext(), getCallRowId(), 2, null);

                callNotifier.play(state, false, null, null);
                broadcastAction("CALL_CONNECTED");
                // Replays a remote video state that arrived before the connection. The screencast
                // flag is passed only when the call is not in video mode.
                if (pendingVideoStatus == true) {
                    Intent videoModeIntent = new Intent("LOCAL_CALL_BROADCAST");
                    videoModeIntent.putExtra("action", "REMOTE_VIDEO_STATUS_CHANGE");
                    videoModeIntent.putExtra("videoActive", isVideoCall);
                    getLocalBroadcastManager().sendBroadcast(videoModeIntent);
                    updateVideoState(isVideoCall, !isVideoCall?isScreencasting:false, false);
                }
                // The sender bitrate is applied from the stored quality setting once media flows.
                mediaController.applyVideoBitrate(CallManager.getVideoQuality(getApplicationContext()));
                break;
            case CONNECTION_RE_ESTABLISHED:
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                callNotifier.stop();
                broadcastAction("CALL_RE_ESTABLISHED");
                // CONNECTION_RE_ESTABLISHED is transient: after the tone stops and the UI is told,
                // the stored state becomes CONNECTED, so the notification shows the on-call text.
                WebCall_Service.callState = CallState.CONNECTED;
                break;
            case CALL_ENDED:
            case REJECTED:
                resetAudio();
                callNotifier.stop();
                // The end tone plays only for a call that was connected.
                if (WebCall_Service.callStartTime != -1) {
                    callNotifier.play(WebCall_Service.callState, false, null, null);
                }
                clearCallStart();
                // Set to IDLE before updateForegroundNotification runs, so buildNotification
                // returns null and the removed notification is not rebuilt.
                WebCall_Service.callState = CallState.IDLE;
                stopForeground(true);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 500);
                broadcastAction("CALL_TERMINATE");
                break;
            case DIALING:
                callNotifier.play(state, true, null, null);
                broadcastAction("CALL_DIALING");
                if (timeoutFuture != null) {
                    timeoutFuture.cancel(true);
                }
                if (!scheduler.isShutdown()) {
                    timeoutFuture = scheduler.schedule(new CallTimeoutTask(), 2, TimeUnit.MINUTES);
                }
                break;
            // ANSWERED, CONNECTING, MISSED, NOT_ANSWERED and CONNECTION_RE_ESTABLIS_REQUEST only
            // stop any tone.
            default:
                callNotifier.stop();
        }
        updateForegroundNotification();
    }

    /**
     * The screen is darkened by the proximity sensor only for earpiece calls with no remote video.
     * For example, a voice call with the speaker off takes the lock.
     */
    void acquireProximityLockIfIdle() {
        if (!isSpeakerOn && !isLocalVideoActive) {
            wakeLocks.acquire(ScreenLockController.LockMode.PROXIMITY_LOCK);
        }
    }

    /**
     * Turning the speaker on drops the proximity lock, and turning it off takes the lock again
     * unless remote video is active.
     */
    void setSpeakerOn(boolean isSpeakerOn) {
        WebCall_Service.isSpeakerOn = isSpeakerOn;
        if (isSpeakerOn) {
            wakeLocks.releaseLock(ScreenLockController.LockMode.PROXIMITY_LOCK);
        } else {
            acquireProximityLockIfIdle();
        }
    }

    /**
     * isLocalFrame chooses between the local camera and screen flags and the remote video flag.
     * Any visible video releases the proximity lock, and otherwise acquireProximityLockIfIdle
     * decides.
     */
    void updateVideoState(boolean isVideoMode, boolean isScreenCasting, boolean isLocalFrame) {
        if (isLocalFrame) {
            isScreenRecording = isVideoMode;
            isScreencasting = isScreenCasting;
            if (isVideoMode || isScreenCasting) {
                wakeLocks.releaseLock(ScreenLockController.LockMode.PROXIMITY_LOCK);
            } else {
                acquireProximityLockIfIdle();
            }
        } else {
            isLocalVideoActive = isVideoMode;
            if (isVideoMode) {
                wakeLocks.releaseLock(ScreenLockController.LockMode.PROXIMITY_LOCK);
            } else {
                acquireProximityLockIfIdle();
            }
        }
    }

    /**
     * Every UI notification goes through the same "LOCAL_CALL_BROADCAST" action, with the event
     * carried in the "action" extra.
     */
    void broadcastAction(String action) {
        final Intent broadcast = new Intent("LOCAL_CALL_BROADCAST");
        broadcast.putExtra("action", action);
        getLocalBroadcastManager().sendBroadcast(broadcast);
    }

    void registerStateReceiver() {
        if (stateReceiver == null) {
            stateReceiver = new CallStateReceiver();
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);

            // Registered on the service context, so these system broadcasts arrive only while the
            // service lives.
            this.registerReceiver(stateReceiver, filter);
        }
    }

    public class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen off silences a ringing tone.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                callNotifier.stopIfRinging();
            }
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A headset that connects during the service's life gets audio routed through SCO,
                // and the UI is told in every headset state change.
                if (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1) == BluetoothHeadset.STATE_CONNECTED) {
                    WebCallActivity.getAudioManager(getApplicationContext()).setBluetoothScoOn(true);
                }
                broadcastAction("BLUETOOTH_STATUS_CHANGE");
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                // The plug broadcast's state extra is 0 for unplugged and 1 for plugged.
                // Unplugging sends video calls to the loudspeaker, plugging in moves audio off it,
                // and the UI is told in both cases.
                switch (state) {
                    case 0:
                        //Headset is unplugged
                        if(isVideoCall){
                            WebCallActivity.applySpeakerphone(getApplicationContext(), true, false);
                        }
                        broadcastAction("LOUDSPEAKER_STATUS_CHANGE");
                        break;
                    case 1:
                        //Headset is plugged
                        WebCallActivity.applySpeakerphone(getApplicationContext(), false, false);
                        broadcastAction("LOUDSPEAKER_STATUS_CHANGE");
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Serves both as the local call state and as the statuses exchanged through signaling. Some
     * values, such as NOT_ANSWERED and CONNECTION_RE_ESTABLIS_REQUEST, are only ever written as
     * statuses.
     */
    public enum CallState {
        IDLE, DIALING, RINGING, ANSWERED, CONNECTING, RE_CONNECTING, CONNECTED, RECEIVER_BUSY, CALL_ENDED, REJECTED, MISSED, NOT_ANSWERED, CONNECTION_RE_ESTABLISHED, CONNECTION_RE_ESTABLIS_REQUEST
    }
}
