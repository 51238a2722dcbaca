// Stand-in for WebRTC's VideoSource (plain; no device, codec or network).
package org.webrtc;

public class VideoSource {
    private final boolean screencast;
    private boolean capturing;

    VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                capturing = success;
            }

            @Override
            public void onCapturerStopped() {
                capturing = false;
            }
        };
    }

    public boolean isScreencast() {
        return screencast;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void dispose() {
        capturing = false;
    }
}
