// Stand-in for WebRTC's DefaultVideoDecoderFactory (plain; no device, codec or network).
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
