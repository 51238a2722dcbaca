// Stand-in for WebRTC's LocalCameraCapturer (plain; no device, codec or network).
package org.webrtc;

import android.media.projection.MediaProjection;

import java.util.Arrays;
import java.util.List;

/**
 * The capturer both camera enumerators make: it keeps the chosen camera; capture starts and stops
 * as the screen capturer's does.
 */
class LocalCameraCapturer extends ScreenCapturerAndroid implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;

    LocalCameraCapturer(CameraEnumerator enumerator, String deviceName) {
        super(null, new MediaProjection.Callback() {
        });
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next camera, as the real capturer does. */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
        if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
    }
}
