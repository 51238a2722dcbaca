// Stand-in for WebRTC's voiceengine WebRtcAudioUtils: which audio effects the platform offers,
// from Android's AudioEffect, and whether WebRTC's own are chosen instead.
package org.webrtc.voiceengine;

import android.media.audiofx.AudioEffect;

import java.util.UUID;

public final class WebRtcAudioUtils {
    private static boolean webRtcBasedAcousticEchoCanceler;
    private static boolean webRtcBasedNoiseSuppressor;
    private static boolean webRtcBasedAutomaticGainControl;

    private WebRtcAudioUtils() {
    }

    private static boolean platformHas(UUID type) {
        try {
            AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
            if (effects == null) return false;
            for (AudioEffect.Descriptor effect : effects) if (type.equals(effect.type)) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isAcousticEchoCancelerSupported() {
        return platformHas(AudioEffect.EFFECT_TYPE_AEC);
    }

    public static boolean isNoiseSuppressorSupported() {
        return platformHas(AudioEffect.EFFECT_TYPE_NS);
    }

    public static boolean isAutomaticGainControlSupported() {
        return platformHas(AudioEffect.EFFECT_TYPE_AGC);
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        webRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        webRtcBasedNoiseSuppressor = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        webRtcBasedAutomaticGainControl = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return webRtcBasedAcousticEchoCanceler;
    }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() {
        return webRtcBasedNoiseSuppressor;
    }

    public static synchronized boolean useWebRtcBasedAutomaticGainControl() {
        return webRtcBasedAutomaticGainControl;
    }
}
