// Stand-in for WebRTC's CapturerObserver (plain; no device, codec or network).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
