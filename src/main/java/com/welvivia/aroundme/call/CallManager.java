/*
 * Wraps one WebRTC peer connection for an audio/video call. It builds the connection factory and
 * ICE configuration, captures the camera or screen into a local video track, adds audio and an
 * optional data channel, renders local and remote video, and hands session descriptions and ICE
 * candidates to a CallListener. Calls go in this order: constructor, initialize(),
 * start(MediaOptions), then createOffer() or createAnswer() with addIceCandidate(), and finally
 * release(). The two renderers, the ICE server snapshot and the screen capture intent are static,
 * so every instance shares them. Capture starts separately from track creation, through
 * setVideoActive or startOrStopCapture.
 */
package com.welvivia.aroundme.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.projection.MediaProjection;

import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.util.AudioHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class CallManager {
    public static SurfaceViewRenderer localView;
    public static SurfaceViewRenderer remoteView;
    /**
     * Read only by initialize(). Each child gives uri, username and password for one ICE server;
     * when this is null or has no children, a public STUN server is used instead.
     */
    public static DataSnapshot iceServerData;
    /**
     * Projection result used by createVideoTrack; while this is null, a screen request falls back
     * to the camera.
     */
    public static Intent screenCaptureIntent;
    /**
     * Preference key under which the chosen row index of resolutionPresets is stored.
     */
    public static String videoQualityPrefKey = "PREF_CALL_VIDEO_QULAITY";
    private static String streamLabel = "streamData";

    private static String audioTrackLabel = "audioTrack";
    public PeerConnection peerConnection;
    public AudioTrack localAudioTrack;
    /**
     * True from a successful startCapture until the next stopCapture or capturer teardown;
     * startOrStopCapture checks it so the capturer is not started twice.
     */
    public boolean capturing = false;
    /**
     * Set by switchToCamera and cleared by switchToScreen, even when no track could be created.
     */
    public boolean usingCamera = false;
    /**
     * Each row is width, height, frames per second and maximum bitrate in bits per second, and the
     * row index is the stored video quality. For example, row 1 gives 854x480 at 24 fps, which
     * applyVideoBitrate caps at 1,000,000 bps. Indices outside 0..3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public int[][] resolutionPresets = {
            {
                    1280, 720, 24, 2500 * 1000
            },
            {
                    854, 480, 24, 1000 * 1000
            },
            {
                    640, 360, 24, 500 * 1000
            },
            {
                    256, 144, 24, 100 * 1000
            },
    };
    PeerConnectionFactory peerConnectionFactory;
    Context context;
    VideoSource videoSource;
    VideoCapturer videoCapturer;
    MediaStream localStream;
    VideoTrack localVideoTrack;
    MediaOptions mediaOptions;
    int cameraCount;
    CallListener listener;
    PeerConnection.Observer observer;
    /**
     * Counts the local candidates reported through onIceCandidate since initialize().
     */
    int iceCandidateCount = 0;
    AudioSource audioSource;
    EglBase eglBase;
    SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Facing of the active camera; it drives mirroring and is toggled by switchCamera2.
     */
    CameraState cameraState = CameraState.NONE;

    /**
     * Creates the EGL context shared by both renderers, the texture helper and the codec
     * factories, and replaces the static remoteView; that renderer is initialized later, in
     * start().
     */
    public CallManager(Context c) {
        context = c;
        eglBase = EglBase.create();
        remoteView = new SurfaceViewRenderer(context);
    }

    /**
     * Turns echo cancellation and noise suppression on and auto gain and the high-pass filter off,
     * for the audio source built in addLocalStream.
     */
    private MediaConstraints audioConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        return mediaConstraints;
    }

    /**
     * Shared by offers and answers. It asks to receive audio and video even when no local track of
     * that kind exists, and requests DTLS-SRTP key agreement.
     */
    private MediaConstraints sdpConstraints() {
        MediaConstraints result = new MediaConstraints();
        result.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        result.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        result.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return result;
    }

    /**
     * Builds a capturer from the projection intent; its stop callback is empty, so the projection
     * ending triggers no action here.
     */
    private VideoCapturer createScreenCapturer() {
        return new ScreenCapturerAndroid(
                screenCaptureIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Reads the stored resolutionPresets row index, passing 1 (the 854x480 row) to PrefHelper as
     * the default argument.
     */
    public static int getVideoQuality(Context context) {
        return PrefHelper.getInt2(context, videoQualityPrefKey, 1);
    }

    /**
     * Uses Camera2 when the device reports support and Camera1 otherwise; any Throwable from the
     * support check counts as unsupported. The true argument asks Camera1 to capture to a texture.
     */
    private CameraEnumerator createCameraEnumerator(Context context) {
        boolean isSupported = false;
        try {
            isSupported = Camera2Enumerator.isSupported(context);
        } catch (Throwable t) {

        }
        return isSupported ? new Camera2Enumerator(context)
                : new Camera1Enumerator(true);
    }

    /**
     * Fits the whole local frame into the view and draws it above other surfaces with a
     * translucent pixel format.
     */
    private void configureLocalRenderer() {
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localView.setZOrderOnTop(true);
        localView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        localView.setEnableHardwareScaler(true);
    }

    /**
     * The remote video fills its view, cropping edges rather than letterboxing.
     */
    private void configureRemoteRenderer() {
        remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteView.setEnableHardwareScaler(true);
    }

    /**
     * Disposes any previous capturer, texture helper, video source and local renderer, then builds
     * a fresh chain: a new static localView, a screen or camera capturer, a texture helper on a
     * thread named CaptureThread, a video source and a track drawn into localView. It does not
     * start capture, so capturing stays false until startOrStopCapture runs. It returns null when
     * no capturer could be made, and by then the old objects are already disposed.
     */
    private VideoTrack createVideoTrack(boolean using_screen) {
        if (videoCapturer != null) {
            try {
                // stopCapture can be interrupted; the capturer is disposed either way.
                videoCapturer.stopCapture();
            } catch (InterruptedException ignored) {

            }
            videoCapturer.dispose();
            videoCapturer = null;
            capturing = false;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        // The old sink is detached before release so the previous track stops drawing into the
        // released renderer.
        if (localView != null) {
            if (localVideoTrack != null) {
                localVideoTrack.removeSink(localView);
            }
            localView.release();
        }
        localView = new SurfaceViewRenderer(context);
        localView.init(eglBase.getEglBaseContext(), null);
        // Screen capture is chosen only when the intent is present; otherwise a screen request
        // takes the camera path.
        if (using_screen && screenCaptureIntent != null) {
            videoCapturer = createScreenCapturer();
        } else {
            CameraEnumerator enumerator = createCameraEnumerator(context);
            cameraCount = enumerator.getDeviceNames().length;
            if (cameraCount < 1) {
                return null;
            }
            // Tries the front camera first. createCapturer throws NoFrontCameraException when no
            // camera faces front, and then the back camera is tried. With no back camera either,
            // it returns null and the check below ends the method; an exception from the back
            // attempt sets the state to NONE.
            try {
                videoCapturer = createCapturer(enumerator, CameraFacing.FRONT);
                cameraState = CameraState.FRONT_CAMERA;
            } catch (CallManager.NoFrontCameraException e) {
                try {
                    videoCapturer = createCapturer(enumerator, CameraFacing.BACK);
                    cameraState = CameraState.BACK_CAMERA;
                } catch (Exception e1) {
                    cameraState = CameraState.NONE;
                }
            }
        }
        if (videoCapturer == null) {
            return null;
        }
        // The helper must exist before initialize(), which binds the capturer to it and to the
        // source's observer.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        // The source is flagged as screencast only for the screen capturer.
        videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());

        videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

        localVideoTrack = peerConnectionFactory.createVideoTrack(
                "ARDAMSv0",
                videoSource);
        localVideoTrack.setEnabled(true);
        localVideoTrack.addSink(localView);
        configureLocalRenderer();

        // Mirroring applies to the front camera and never to screen content. For a screen, mirror
        // is false, so whatever value cameraState still holds has no effect.
        updateMirror(!using_screen, cameraState);

        return localVideoTrack;
    }

    /**
     * Called from start(). It creates the stream, adds a camera track when video is enabled,
     * prepares the remote renderer, adds an audio track when audio is enabled, opens a data
     * channel with default settings if requested, and then attaches the stream to the connection.
     * It needs initialize() to have run, because it uses the factory and peerConnection.
     */
    private void addLocalStream() {
        localStream = peerConnectionFactory.createLocalMediaStream(
                streamLabel);
        if (mediaOptions.videoEnabled) {
            switchToCamera();
        }
        // remoteView must be initialized before onAddStream sinks the remote track into it.
        initRemoteView();
        if (mediaOptions.audioEnabled) {
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints());
            localAudioTrack = peerConnectionFactory.createAudioTrack(
                    audioTrackLabel, audioSource);
            localStream.addTrack(localAudioTrack);
        }
        if (mediaOptions.dataChannelEnabled) {
            DataChannel.Init dataChannelParams = new DataChannel.Init();
            peerConnection.createDataChannel("cdfdsfsdf", dataChannelParams);
        }
        peerConnection.addStream(localStream);
    }

    private void initRemoteView() {
        remoteView.init(eglBase.getEglBaseContext(), null);
        configureRemoteRenderer();
    }

    /**
     * Saves the row index. If capture is running, a stop followed by a start restarts the capturer
     * at the newly stored resolution. Out-of-range values are stored without checking and fail the
     * next time capture starts.
     */
    public void setVideoQuality(int ql) {
        PrefHelper.putInteger(context, videoQualityPrefKey, ql);
        if (capturing) {
            setVideoEnabled(false);
            setVideoEnabled(true);
        }
    }

    /**
     * Finds the first sender carrying a video track and caps its first encoding at the bitrate
     * column of the given row; preset 2 gives 500,000 bps. Returns false when there is no video
     * sender or it has no encodings. The change takes effect because the edited parameters object
     * is passed back through setParameters.
     */
    public boolean applyVideoBitrate(int preset) {
        RtpSender videoSender = null;
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() instanceof VideoTrack) {
                videoSender = sender;
                break;
            }
        }

        if (videoSender == null)
            return false;

        RtpParameters parameters = videoSender.getParameters();
        if (parameters.encodings.size() < 1)
            return false;

        parameters.encodings.get(0).maxBitrateBps = resolutionPresets[preset][3];
        videoSender.setParameters(parameters);

        return true;
    }

    /**
     * The answer is handed to the listener flagged as local; nothing here applies it to
     * peerConnection, and creation failures are not reported. WebRTC needs the remote offer
     * already set on the connection before it can create an answer.
     */
    public void createAnswer() {
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (listener != null) {
                    listener.onSessionDescription(sessionDescription, true);
                }
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sdpConstraints());
    }

    /**
     * Passes a remote candidate straight to the connection, which accepts candidates only once a
     * remote description is set.
     */
    public void addIceCandidate(IceCandidate candidate) {
        peerConnection.addIceCandidate(candidate);
    }

    /**
     * Follows the same flow as createAnswer: the offer goes to the listener as a local
     * description, and failures are dropped.
     */
    public void createOffer() {
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (listener != null) {
                    listener.onSessionDescription(sessionDescription, true);
                }
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sdpConstraints());
    }

    /**
     * Returns a capturer for the first camera facing the requested way. With no match, a FRONT
     * request throws NoFrontCameraException so the caller can try the back camera, while a BACK
     * request returns null. The null events handler means no camera events are reported.
     */
    CameraVideoCapturer createCapturer(CameraEnumerator enumerator, CameraFacing facing) throws NoFrontCameraException {

        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if ((facing == CameraFacing.FRONT && enumerator.isFrontFacing(deviceName)) || (facing == CameraFacing.BACK && enumerator.isBackFacing(deviceName))) {
                return enumerator.createCapturer(deviceName, null);
            }
        }

        if (facing == CameraFacing.FRONT)
            throw new NoFrontCameraException();
        else
            return null;
    }

    /**
     * Works only with a camera capturer and returns at once after screen capture. On success the
     * stored facing toggles between front and back, with NONE becoming FRONT_CAMERA, and mirroring
     * is refreshed.
     */
    public void switchCamera2() {
        if (!(videoCapturer instanceof CameraVideoCapturer))
            return;
        ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean b) {
                if (cameraState == CameraState.FRONT_CAMERA)
                    cameraState = CameraState.BACK_CAMERA;
                else
                    cameraState = CameraState.FRONT_CAMERA;
                updateMirror(true, cameraState);
            }

            @Override
            public void onCameraSwitchError(String s) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
            }
        });
    }

    /**
     * Configures audio processing, creates the factory with hardware-capable codecs, builds the
     * ICE server list and creates peerConnection. Its callbacks go to whatever observer and
     * listener are set when each event fires. This must run before start().
     */
    public void initialize() {
        Set<String> HARDWARE_AEC_BLACKLIST = new HashSet<String>() {
            {
                add("Pixel");
                add("Pixel XL");
                add("Moto G5");
                add("Moto G (5S) Plus");
                add("Moto G4");
                add("TA-1053");
                add("Mi A1");
                add("E5823");
                add("Redmi Note 5");
                add("FP2");
                add("MI 5");
            }
        };
        Set<String> OPEN_SL_ES_WHITELIST = new HashSet<String>() {
            {
                add("Pixel");
                add("Pixel XL");
            }
        };

        // Keeps OpenSL ES available for this device.
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);

        // Echo cancellation, noise suppression and gain control each get the same pair of calls,
        // selecting the WebRTC-based variant only when the platform reports that effect as
        // supported.
        if (WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
        }

        if (WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
            WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor();
        }

        if (WebRtcAudioUtils.isAutomaticGainControlSupported()) {
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
            WebRtcAudioUtils.useWebRtcBasedAutomaticGainControl();
        }

        // Field trials are process-wide and are set here before the factory is built.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                        .createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // A mask of 0 ignores no network adapter types, so every interface can gather candidates.
        options.networkIgnoreMask = 0;

        // The two flags enable the Intel VP8 encoder and H.264 High Profile, and both factories
        // share the EGL context for texture frames.
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        List<PeerConnection.IceServer> iceServers
                = new ArrayList<>();
        // If every child lacks a username, the list stays empty and no STUN fallback is added,
        // because the fallback is taken only when the snapshot is null or has no children.
        if (iceServerData != null && iceServerData.getChildrenCount() > 0) {
            for (DataSnapshot pack : iceServerData.getChildren()) {
                String server = pack.child("uri").getValue(String.class);
                String username = pack.child("username").getValue(String.class);
                String password = pack.child("password").getValue(String.class);
                PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(server);

                // only servers with credentials are used
                if (username != null && username.length() > 0) {
                    builder.setUsername(username);
                    builder.setPassword(password);
                    iceServers.add(builder.createIceServer());
                }
            }
        } else {
            iceServers.add(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                            .createIceServer());
        }

        final PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        // Gathers UDP candidates only, bundles all media on one transport, multiplexes RTCP on the
        // RTP port, and keeps gathering candidates for the life of the connection.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.enableCpuOveruseDetection = true;
        rtcConfig.enableDtlsSrtp = true;
        // Uses an ECDSA certificate for DTLS.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        peerConnection = peerConnectionFactory.createPeerConnection(
                rtcConfig,
                new PeerConnection.Observer() {
                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                        if (observer != null) {
                            observer.onSignalingChange(signalingState);
                        }
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        if (observer != null) {
                            observer.onIceConnectionChange(iceConnectionState);
                        }
                    }

                    @Override
                    public void onIceConnectionReceivingChange(boolean b) {
                        if (observer != null) {
                            observer.onIceConnectionReceivingChange(b);
                        }
                    }

                    @Override
                    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                        if (observer != null) {
                            observer.onIceGatheringChange(iceGatheringState);
                        }
                    }

                    // Each local candidate goes to the listener for signalling; the counter
                    // numbers them.
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        if (listener != null) {
                            listener.onIceCandidate(iceCandidate);
                        }
                        iceCandidateCount++;
                        String txt = "ICECHECK CREATE " + iceCandidateCount + " / " + iceCandidate.sdpMLineIndex + " / " + iceCandidate.sdpMid + " / " + iceCandidate.sdp;


                    }

                    @Override
                    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

                    }

                    // Only the first remote video track is rendered, and a stream with no video
                    // tracks is ignored. The listener is notified through onLocalVideoActive with
                    // manual false.
                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        if (!mediaStream.videoTracks.isEmpty()) {
                            VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);
                            remoteVideoTrack.setEnabled(true);
                            remoteVideoTrack.addSink(remoteView);

                            try {
                                remoteView.setActivated(true);
                            } catch (Exception ignored) {

                            }

                            if (listener != null) {
                                listener.onLocalVideoActive(true, false);
                            }
                        }
                    }

                    @Override
                    public void onRemoveStream(MediaStream mediaStream) {

                    }

                    @Override
                    public void onDataChannel(DataChannel dataChannel) {
                        if (observer != null) {
                            observer.onDataChannel(dataChannel);
                        }
                    }

                    @Override
                    public void onRenegotiationNeeded() {

                    }

                    @Override
                    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

                    }
                });
    }

    public void setCallListener(CallListener ls) {
        listener = ls;
    }

    /**
     * Treated as user-initiated, so the listener is notified.
     */
    public void setVideoEnabled(boolean enabled) {
        setVideoActive(enabled, true);
    }

    /**
     * Enabling with an existing track starts capture at the stored quality row; with no track it
     * only builds a camera track through switchToCamera, which does not start capture. Disabling
     * without a track does nothing. from_user only controls whether the listener hears about the
     * change.
     */
    public void setVideoActive(boolean enabled, boolean from_user) {
        int ql = getVideoQuality(context);
        if (enabled) {
            if (localVideoTrack != null) {
                startOrStopCapture(true, ql, from_user);
            } else {
                switchToCamera();
            }
        } else {
            if (localVideoTrack != null) {
                startOrStopCapture(false, null, from_user);
            }
        }
    }

    /**
     * Mirrors the local preview only when mirror is true and the front camera is active.
     */
    public void updateMirror(boolean mirror, CameraState front) {
        localView.setMirror(mirror && front == CameraState.FRONT_CAMERA);
    }

    /**
     * Read at event time, so it can be set before or after initialize().
     */
    public void setPeerObserver(PeerConnection.Observer ob) {
        observer = ob;
    }

    /**
     * Needs initialize() to have run; see addLocalStream.
     */
    public void start(MediaOptions options) {
        mediaOptions = options;
        addLocalStream();
    }

    /**
     * Swaps the stream's video track for a new camera track. usingCamera is set even when creation
     * fails, and the stream is then left with no video track.
     */
    public void switchToCamera() {
        usingCamera = true;
        if (localVideoTrack != null) {
            localStream.removeTrack(localVideoTrack);
        }
        localVideoTrack = createVideoTrack(false);
        if (localVideoTrack != null) {
            localStream.addTrack(localVideoTrack);
        }
    }

    /**
     * Works like switchToCamera but with screen capture. Without screenCaptureIntent the camera is
     * used, while usingCamera stays false.
     */
    public void switchToScreen() {
        usingCamera = false;
        if (localVideoTrack != null) {
            localStream.removeTrack(localVideoTrack);
        }
        localVideoTrack = createVideoTrack(true);
        if (localVideoTrack != null) {
            localStream.addTrack(localVideoTrack);
        }
    }

    /**
     * Frees objects in dependency order: renderers, capturer, texture helper, sources, the
     * connection (closed, then disposed), the factory, and last the EGL context the others use.
     * Both static views are nulled, so views created through any instance are released.
     */
    public void release() {
        if(localView != null) {
            localView.setActivated(false);
            localView.release();
            localView = null;
        }
        if(remoteView != null){
            remoteView.setActivated(false);
            remoteView.release();
            remoteView = null;
        }
        // Capturer failures are swallowed so the rest of the teardown still runs.
        try {
            capturing = false;
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                videoCapturer.dispose();

            }
        } catch (Exception ignored) {

        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        try {
            peerConnection.close();
            peerConnection.dispose();
        } catch (Exception ignored) {

        }

        try {
            peerConnectionFactory.dispose();
        } catch (Exception ignored) {

        }
        eglBase.release();
    }

    /**
     * Enables or disables the track first. It starts the capturer at the given row only if it is
     * not already running, and stops it whenever start is false. preset is read only when starting
     * and must then be non-null and within 0..3; preset 0 starts capture at 1280x720 and 24 fps.
     * The listener is told only when from_user is true.
     */
    public void startOrStopCapture(boolean start, Integer preset, boolean from_user) {

        AudioManager audioManager = AudioHelper.getAudioManager(context);
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(start);
        }

        try {
            if (start && !capturing) {
                videoCapturer.startCapture(resolutionPresets[preset][0], resolutionPresets[preset][1], resolutionPresets[preset][2]);
                localView.setActivated(true);
                capturing = true;
                if (listener != null && from_user) {
                    listener.onLocalVideoActive(true, true);
                }
            } else if (!start) {
                videoCapturer.stopCapture();
                localView.setActivated(false);
                capturing = false;
                if (listener != null && from_user) {
                    listener.onLocalVideoActive(false, true);
                }
            }
        } catch (InterruptedException e) {

        }
        // When video starts and no speakerphone, Bluetooth SCO or wired headset route is on, audio
        // is switched to the speakerphone.
        if (start && !audioManager.isSpeakerphoneOn() && !audioManager.isBluetoothScoOn() && !audioManager.isWiredHeadsetOn())
            audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Tells createCapturer which camera facing to look for.
     */
    public enum CameraFacing {
        FRONT,
        BACK
    }

    enum CameraState {
        NONE,
        FRONT_CAMERA,
        BACK_CAMERA
    }

    /**
     * Thrown only when no front-facing camera exists; createVideoTrack catches it to try the back
     * camera.
     */
    class NoFrontCameraException extends Exception {

    }

    /**
     * onSessionDescription receives both offers and answers, with local always true from this
     * class. onLocalVideoActive's manual flag is true for user-driven capture changes and false
     * when remote video arrives.
     */
    public interface CallListener {
        void onSessionDescription(SessionDescription sessionDescription, boolean local);

        void onIceCandidate(IceCandidate candidate);

        void onLocalVideoActive(boolean value, boolean manual);
    }

    /**
     * The field defaults are overwritten by the only constructor.
     */
    public static class MediaOptions {
        boolean audioEnabled = true;
        boolean videoEnabled = true;
        boolean dataChannelEnabled = false;

        public MediaOptions(boolean audio, boolean video, boolean data) {
            audioEnabled = audio;
            videoEnabled = video;
            dataChannelEnabled = data;
        }
    }
}
