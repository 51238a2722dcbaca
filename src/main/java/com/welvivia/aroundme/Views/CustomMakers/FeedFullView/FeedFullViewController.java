package com.welvivia.aroundme.Views.CustomMakers.FeedFullView;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

/**
 * Drives a full-screen feed page's progress bar (max 100) from the page's MediaPlayer while it
 * plays, and tells the listener through onObjectAdded(player) when playback has run to its end,
 * so the screen moves to the next page. The video view reports through
 * attachPlayer/onPlaying/stop/onCompleted, the audio view through
 * attachPlayer/onPlaying/stop/onPlaybackStopped.
 */
public class FeedFullViewController {

    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private ProgressBar progressBar;
    private ObjectListener listener;
    private boolean running;
    /**
     * Playback position and length at the last tick, in ms.
     */
    private int lastPosition, lastDuration;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            updateProgress();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public void setListener(ObjectListener listener) {
        this.listener = listener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void attachPlayer(MediaPlayer player) {
        this.player = player;
    }

    private void updateProgress() {
        try {
            if (player == null) return;
            lastPosition = player.getCurrentPosition();
            lastDuration = player.getDuration();
        } catch (IllegalStateException e) {
            // The player was released between ticks; the last values stay.
            return;
        }
        if (progressBar != null && lastDuration > 0) {
            progressBar.setProgress((int) (100L * lastPosition / lastDuration));
        }
    }

    public void onPlaying() {
        if (running) return;
        running = true;
        handler.post(tick);
    }

    /**
     * Stops following the player; the bar keeps its value.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void onCompleted() {
        stop();
        if (progressBar != null) progressBar.setProgress(100);
        if (listener != null) listener.onObjectAdded(player);
    }

    /**
     * Counts as the end of playback only when the last tick was within two ticks of the end; an
     * earlier stop is the page being left.
     */
    public void onPlaybackStopped() {
        boolean wasRunning = running;
        stop();
        if (wasRunning && lastDuration > 0 && lastPosition >= lastDuration - 2 * TICK_MS) {
            onCompleted();
        }
    }
}
