package com.welvivia.aroundme.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.robolectric.RuntimeEnvironment;

/**
 * What the call and web access tests share: the server's data (around_info with its ICE servers),
 * a contact in the local database, database reads, and the services Android would run for the
 * intents the app starts.
 */
final class CallTestSupport {
    static {
        // The background service reaches the REST server too: Retrofit then calls back on the
        // main looper, as on a device (the explore tests set the same).
        System.setProperty("java.vm.name", "Dalvik");
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final String me;

    CallTestSupport() {
        AppTestSupport.newProcess();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_PHONE_STATE);
        // The call screen asks to dismiss the lock screen with no callback; Robolectric's
        // KeyguardManager answers that callback when the phone is unlocked, so here it is locked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        AppTestSupport.seedAroundInfo();
        Map<String, Object> iceServer = new HashMap<>();
        iceServer.put("uri", "turn:localhost:3478");
        iceServer.put("username", "user");
        iceServer.put("password", "secret");
        Map<String, Object> turn = new HashMap<>();
        turn.put("last_ice_server_update", System.currentTimeMillis());
        turn.put("ice_server", java.util.Collections.singletonMap("0", iceServer));
        FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers").setValue(turn);
        me = AppTestSupport.signIn("+15550000001");
        clearSignedInUserCache();
        // The call state is static, as in the app's process; each test starts with no call.
        WebCall_Service.callState = WebCall_Service.CallState.IDLE;
        WebCall_Service.remoteUserId = null;
        WebCall_Service.remoteUser = null;
        WebCall_Service.callStartTime = -1;
    }

    /** UserDataManager keeps the first signed-in user for the process; each test signs in anew. */
    static void clearSignedInUserCache() {
        try {
            java.lang.reflect.Field cached = UserDataManager.class.getDeclaredField("currentUser");
            cached.setAccessible(true);
            cached.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the services the test ran, with their database listeners, and forgets the user. */
    void close() {
        for (Service service : services.values()) service.onDestroy();
        clearSignedInUserCache();
    }

    UserWholeData contact(String id, String name) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.number = "+1555" + Math.abs(id.hashCode() % 10000000);
        user.type = 2;
        TabbedActivity.saveUserData(app, user, null, true, true);
        return user;
    }

    static DataSnapshot read(String path) {
        DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppTestSupport.idleUntil(() -> out[0] != null, 2000);
        return out[0];
    }

    static Object value(String path) {
        return read(path).getValue();
    }

    /** Runs the main looper and the started services until the condition holds (5 s at most). */
    boolean until(BooleanSupplier condition) {
        return AppTestSupport.idleUntil(() -> {
            deliverStartedServices();
            return condition.getAsBoolean();
        }, 5000);
    }

    /** Hands each started intent to its service, creating the service first as Android does. */
    @SuppressWarnings("unchecked")
    void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 0);
        }
    }

    /**
     * The other end (a callee or a browser), a peer connection of the WebRTC stand-in whose ICE
     * candidates go to out/ice and whose data channels land in channels.
     */
    static PeerConnection peer(DatabaseReference out, List<DataChannel> channels) {
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        return factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            public void onSignalingChange(PeerConnection.SignalingState state) { }
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
            public void onIceConnectionReceivingChange(boolean receiving) { }
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
            public void onIceCandidate(IceCandidate candidate) {
                Map<String, Object> ice = new HashMap<>();
                ice.put("id", candidate.sdpMLineIndex);
                ice.put("label", candidate.sdpMid);
                ice.put("candidate", candidate.sdp);
                out.child("ice").setValue(ice);
            }
            public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
            public void onAddStream(MediaStream stream) { }
            public void onRemoveStream(MediaStream stream) { }
            public void onDataChannel(DataChannel channel) {
                channels.add(channel);
            }
            public void onRenegotiationNeeded() { }
        });
    }

    /** Creates the offer (create is true) or the answer to remote, and writes it to out/sdp. */
    static void describe(PeerConnection peer, boolean create, SessionDescription remote, DatabaseReference out) {
        SdpObserver apply = new SdpObserver() {
            public void onCreateSuccess(SessionDescription description) {
                peer.setLocalDescription(this, description);
                out.child("sdp").setValue(description.description);
            }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) {
                throw new AssertionError(error);
            }
            public void onSetFailure(String error) {
                throw new AssertionError(error);
            }
        };
        if (create) {
            peer.createOffer(apply, new MediaConstraints());
        } else {
            peer.setRemoteDescription(apply, remote);
            peer.createAnswer(apply, new MediaConstraints());
        }
    }

    /** Hands the peer the candidate the app wrote at path. */
    static void addCandidate(PeerConnection peer, String path) {
        DataSnapshot ice = read(path);
        peer.addIceCandidate(new IceCandidate((String) ice.child("label").getValue(),
                Integer.parseInt(String.valueOf(ice.child("id").getValue())), (String) ice.child("candidate").getValue()));
    }
}
