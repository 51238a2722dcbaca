/*
 * Caches the AudioManager from the first context passed in and returns that same instance on every
 * later call, whatever context is given.
 */
package com.welvivia.aroundme.util;

import android.content.Context;
import android.media.AudioManager;

/** Helper class for obtaining global audio manager */
public class AudioHelper {

    static AudioManager audioManager;

    public static AudioManager getAudioManager(Context context) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }
}
