// Stand-in for WebRTC's PeerConnection (plain; no device, codec or network).
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A peer connection in this process. Its SDP carries its id in the origin line; two connections
 * whose offer and answer have crossed, and that have each been handed a candidate of the other,
 * are joined: each gets the other's streams and data channels and reports CONNECTED. Observers
 * are called on the main looper.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public Boolean enableCpuOveruseDetection = true;
        public Boolean enableDtlsSrtp;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Map<Long, PeerConnection> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.nanoTime() & 0xffffffffL);
    private static final Pattern ORIGIN = Pattern.compile("(?m)^o=- (\\d+) ");
    private static final String[] MIDS = {"audio", "video", "data"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long id = NEXT_ID.incrementAndGet();
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<DataChannel> localChannels = new ArrayList<>();
    private final Map<MediaStreamTrack, RtpSender> senders = new LinkedHashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection remote;
    private int remoteCandidates;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        REGISTRY.put(id, this);
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        main.post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        main.post(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            else
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        main.post(() -> {
            if (iceConnectionState == IceConnectionState.CLOSED) {
                sdpObserver.onSetFailure("The peer connection is closed.");
                return;
            }
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            tryJoin();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        main.post(() -> {
            Matcher origin = ORIGIN.matcher(sdp.description == null ? "" : sdp.description);
            if (iceConnectionState == IceConnectionState.CLOSED || !origin.find()) {
                sdpObserver.onSetFailure("Failed to parse the session description.");
                return;
            }
            remoteDescription = sdp;
            remote = REGISTRY.get(Long.parseLong(origin.group(1)));
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            tryJoin();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        main.post(() -> {
            remoteCandidates++;
            tryJoin();
        });
        return true;
    }

    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) return false;
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public List<RtpSender> getSenders() {
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.audioTracks) if (!senders.containsKey(track)) senders.put(track, new RtpSender(track));
            for (MediaStreamTrack track : stream.videoTracks) if (!senders.containsKey(track)) senders.put(track, new RtpSender(track));
        }
        return new ArrayList<>(senders.values());
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        localChannels.add(channel);
        if (iceConnectionState == IceConnectionState.CONNECTED) main.post(() -> offerChannel(channel));
        return channel;
    }

    public void close() {
        if (iceConnectionState == IceConnectionState.CLOSED) return;
        REGISTRY.remove(id);
        setIceConnectionState(IceConnectionState.CLOSED);
        setSignalingState(SignalingState.CLOSED);
        for (DataChannel channel : localChannels) channel.close();
        PeerConnection other = remote;
        if (other != null && other.remote == this) main.post(() -> other.setIceConnectionState(IceConnectionState.DISCONNECTED));
    }

    public void dispose() {
        close();
    }

    private String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(id).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=group:BUNDLE audio video data\r\n");
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n");
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n");
        sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n");
        return sdp.toString();
    }

    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (int i = 0; i < MIDS.length; i++) {
            int port = 50000 + (int) (id % 10000) + i;
            observer.onIceCandidate(new IceCandidate(MIDS[i], i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private boolean ready() {
        return iceConnectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null
                && signalingState == SignalingState.STABLE && remoteCandidates > 0 && remote != null;
    }

    private void tryJoin() {
        PeerConnection other = remote;
        if (!ready() || !other.ready() || other.remote != this) return;
        setIceConnectionState(IceConnectionState.CHECKING);
        other.setIceConnectionState(IceConnectionState.CHECKING);
        setIceConnectionState(IceConnectionState.CONNECTED);
        other.setIceConnectionState(IceConnectionState.CONNECTED);
        other.receiveStreams(localStreams);
        receiveStreams(other.localStreams);
        for (DataChannel channel : localChannels) offerChannel(channel);
        for (DataChannel channel : other.localChannels) other.offerChannel(channel);
    }

    /** The remote side gets a copy of each stream, with tracks of the same ids. */
    private void receiveStreams(List<MediaStream> streams) {
        for (MediaStream stream : streams) {
            MediaStream copy = new MediaStream(stream.getId());
            for (AudioTrack track : stream.audioTracks) copy.addTrack(new AudioTrack(track.id()));
            for (VideoTrack track : stream.videoTracks) copy.addTrack(new VideoTrack(track.id()));
            observer.onAddStream(copy);
            for (AudioTrack track : copy.audioTracks) observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{copy});
            for (VideoTrack track : copy.videoTracks) observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{copy});
        }
    }

    private void offerChannel(DataChannel channel) {
        PeerConnection other = remote;
        if (other == null || other.iceConnectionState != IceConnectionState.CONNECTED) return;
        DataChannel peerChannel = new DataChannel(channel.label());
        DataChannel.join(channel, peerChannel);
        other.observer.onDataChannel(peerChannel);
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (iceConnectionState == state || iceConnectionState == IceConnectionState.CLOSED) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }
}
