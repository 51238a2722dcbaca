/*
 * Plays the sound or vibration that matches each call state, and holds at most one MediaPlayer at
 * a time. play maps the state to a bundled raw tone. In silent or vibrate ringer mode it gives a
 * short buzz instead, and for RINGING with user data it uses the ringtone from NotificationHelper.
 * stop releases the player and cancels vibration. stopIfRinging uses the callState and
 * ringtoneFromData fields kept by the last play call to stop only that user ringtone.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.data.NotificationHelper;
import com.welvivia.aroundme.util.AudioHelper;

import java.io.IOException;

public class CallRingtonePlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    Vibrator vibrator;
    /**
     * Starts at once, then vibrates 1000 ms and pauses 1000 ms. Passing repeat index 1 loops from
     * the first 1000 ms entry until vibrator.cancel runs.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    public CallRingtonePlayer(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * True while the current player holds the ringtone taken from user data rather than a bundled
     * tone.
     */
    boolean ringtoneFromData = false;

    WebCall_Service.CallState callState;

    /**
     * With specially true, vibration is allowed in any ringer mode except silent. With false, it
     * is allowed only in vibrate mode. Without vibrator hardware the answer is always false.
     */
    private boolean shouldVibrate(Context context, boolean specially) {
        final int ringerMode = AudioHelper.getAudioManager(context).getRingerMode();
        if (vibrator != null && vibrator.hasVibrator()) {
            if (specially) {
                return ringerMode != AudioManager.RINGER_MODE_SILENT;
            } else {
                return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            }
        }
        return false;
    }

    /**
     * Silent and vibrate modes both count here, so CONNECTED and CALL_ENDED give a short buzz
     * instead of a tone.
     */
    boolean isSilentMode() {
        final int ringerMode = AudioHelper.getAudioManager(context).getRingerMode();
        return (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE);
    }

    /**
     * loop sets looping on the new player, and a null b counts as false. When b is true, RINGING
     * neither starts the vibration pattern nor uses the user's ringtone.
     */
    public void play(final WebCall_Service.CallState callState, boolean loop, Boolean b, UserWholeData userWholeData) {
        boolean vibrate = false;
        // DIALING and RE_CONNECTING leave this default tone in place. A state outside the listed
        // ones returns early and leaves the current sound and vibration running.
        int id = R.raw.webcall_sound_reconnecting;
        if (b == null)
            b = false;

        this.callState = callState;
        if (callState == WebCall_Service.CallState.DIALING || callState == WebCall_Service.CallState.RE_CONNECTING) {
            String s = "callrecooniss AUDIO START " + callState;
        }
        if (callState == WebCall_Service.CallState.DIALING) {
        } else if (callState == WebCall_Service.CallState.RECEIVER_BUSY) {
            id = R.raw.webcall_sound_busy2;
        } else if (callState == WebCall_Service.CallState.RINGING) {
            id = R.raw.webcall_sound_ringing;
            vibrate = true;
            // vibrate was just set to true, so the check reduces to !b plus shouldVibrate.
            // Resetting it afterwards keeps RINGING out of the buzz branch below, so the ringtone
            // still plays alongside the pattern.
            if (!b && shouldVibrate(context, true) && vibrate) {
                vibrator.vibrate(VIBRATE_PATTERN, 1);
            }
            vibrate = false;
        } else if (callState == WebCall_Service.CallState.RE_CONNECTING) {
        } else if (callState == WebCall_Service.CallState.CONNECTED) {
            id = R.raw.webcall_sound_connected;
            vibrate = isSilentMode();
            // On connection the audio manager is switched to communication mode before the
            // connected tone plays.
            WebCallActivity.getAudioManager(context).setMode(AudioManager.MODE_IN_COMMUNICATION);

        } else if (callState == WebCall_Service.CallState.CALL_ENDED) {
            id = R.raw.webcall_sound_disconnected;
            vibrate = isSilentMode();
        } else {
            return;
        }

        // In silent or vibrate mode for CONNECTED or CALL_ENDED, anything already playing is
        // stopped, then a 40 ms buzz replaces the tone.
        if (vibrate) {
            stop();
            vibrator.vibrate(40);
            return;
        }
        // The previous player is released before it is replaced, so only one is ever held.
        if (mediaPlayer != null)
            mediaPlayer.release();


        mediaPlayer = new MediaPlayer();

        Uri uri;
        // If getRingtoneUri gives null, the new player is left without a data source and nothing
        // plays.
        if (callState == WebCall_Service.CallState.RINGING && userWholeData != null && !b) {
            ringtoneFromData = true;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            uri = NotificationHelper.getRingtoneUri(context, userWholeData);
            if (uri == null) {
                return;
            }
        } else {
            ringtoneFromData = false;
            String scheme = ContentResolver.SCHEME_ANDROID_RESOURCE;
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            // Builds an android.resource URI from the package name and the raw resource id, played
            // on the voice-call stream.
            uri = Uri.parse(scheme + "://" + context.getPackageName() + "/" + id);
        }

        mediaPlayer.setLooping(loop);

        // prepare runs synchronously. Any failure is swallowed and leaves silence, and the player
        // stays assigned so stop still releases it.
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException ignored) {
        }

    }

    /**
     * Vibration is cancelled first, so a ringing pattern stops even when no player exists.
     * Repeated calls just cancel again and return.
     */
    public void stop() {
        vibrator.cancel();
        if (mediaPlayer == null)
            return;
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Acts only when the last play was RINGING with the user's ringtone, so other tones keep
     * playing.
     */
    public void stopIfRinging() {
        if (ringtoneFromData && callState == WebCall_Service.CallState.RINGING)
            stop();
    }
}
