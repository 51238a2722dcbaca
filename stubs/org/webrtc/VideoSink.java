// Stand-in for WebRTC's VideoSink (plain; no device, codec or network).
package org.webrtc;

/** What a VideoTrack hands its frames to; no frames are made here. */
public interface VideoSink {
}
