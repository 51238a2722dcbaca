/*
 * Plays one audio clip at a time through a single shared static MediaPlayer, and keeps a seek bar,
 * an elapsed-time label and a line-bar visualizer in step with it. play() records the clip, views
 * and listener, releases the old player when the path changes, then calls startPlayer, which
 * builds the player once and on later calls toggles between pause and resume. A runnable on the
 * main looper polls the position every 400 ms to move the views and call the listener's onSeek.
 * togglePlayback moves views onto or off the running clip, and stop() releases everything.
 */
package com.welvivia.aroundme.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chibde.visualizer.LineBarVisualizer;
import com.welvivia.aroundme.OtherClasses.callbacks.PlaybackListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.data.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * Simple audio playback
 */
public class AudioPlayer {

    /**
     * Gets onStart after pause, onStop after resume, onFinish at completion and onSeek with the
     * position in ms on each poll. play and stop hand it over and drop it.
     */
    private static PlaybackListener listener;
    /**
     * Path of the last clip given to play(); a different path forces stop() first. Unlike
     * currentUrl it is set before any player is created.
     */
    private static String currentPath = "";
    private static WeakReference<TextView> timeTextRef;
    private static Timer progressTimer;
    private static WeakReference<LineBarVisualizer> visualizerRef;
    private static int duration;

    public static WeakReference<SeekBar> seekBarRef;
    public static MediaPlayer player;
    private static Visualizer audioVisualizer;
    /**
     * True while the user drags the thumb, so the poll and togglePlayback leave the progress alone
     * until the drag ends.
     */
    static boolean seeking;
    /**
     * Set only once a player exists for this url, so isCurrent stays false for a clip that failed
     * to load.
     */
    static String currentUrl;

    /**
     * @param context preferably getApplicationContext()
     * @param path path to audio file
     * @return 0 if audio file is corrupted or invalid path is provided
     */
    public static long getDuration(Context context, String path){
        if (path==null) return 0;
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(path));
        int duration = 0;
        if(mp != null) {
            duration = mp.getDuration();
        }
        if (mp!=null)
        mp.release();
        return duration;
    }

    /**
     * Never starts or stops playback; it only moves views. If url is current but seekBar is not
     * the bound one, it takes over seekBar, time and visualizer, syncs the progress and sets the
     * icon from the playing state. If url is not current but seekBar is still bound, it unbinds
     * the bar and time label and shows the play-to-pause icon. seekBar must not be null, since
     * isBoundTo calls equals on it.
     */
    public static void togglePlayback(String url, SeekBar seekBar, ImageView playPauseIcon, TextView time, LineBarVisualizer lineBarVisualizer) {
        if (isCurrent(url)){
            if (!isBoundTo(seekBar)){
                if (seekBar!=null)
                    seekBarRef= new WeakReference<>(seekBar);
                bindSeekBar();
                timeTextRef = new WeakReference<>(time);
                if (player!=null && player.isPlaying()) {
                    // Progress is a percentage: 30,000 ms into a 120,000 ms clip gives 25.
                    float pos = ((float)player.getCurrentPosition()/duration)*100F;
                    if (seekBarRef!=null)
                    if (!seeking)
                        seekBarRef.get().setProgress((int) pos);
                    playPauseIcon.setImageResource(R.drawable.ic_anim_pause_to_play);

                    if (lineBarVisualizer!=null) {
                        visualizerRef = new WeakReference<>(lineBarVisualizer);

                        // A view with no Visualizer yet is linked, and one whose Visualizer throws
                        // when queried is linked again.
                        if (visualizerRef.get().getVisualizer() == null) {
                            updateVisualizer(time.getContext());
                        } else{
                            try {
                                visualizerRef.get().getVisualizer().getEnabled();
                            }catch (Exception e){
                                updateVisualizer(time.getContext());
                            }
                        }
                    }
                }
                else{
                    playPauseIcon.setImageResource(R.drawable.ic_anim_play_to_pause);
                }
            }
        }else{
            if (isBoundTo(seekBar)){
                unbindSeekBar();
                unbindTimeText();
                playPauseIcon.setImageResource(R.drawable.ic_anim_play_to_pause);
            }
        }
    }

    static void bindSeekBar() {
        if (seekBarRef!=null) {
            seekBarRef.get().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    if (player != null) {
                        // Divides before multiplying, so a 90,000 ms clip at progress 50 seeks to
                        // 900 * 50 = 45,000 ms.
                        int pos = (duration / 100) * seekBarRef.get().getProgress();
                        player.seekTo(pos);
                    }
                }
            });
        }
    }

    /**
     * context is cast to Activity, so it must be one. With microphone permission the view is shown
     * and attached to the player's audio session; without it the view is hidden.
     */
    static void updateVisualizer(Context context){
        if (visualizerRef!=null){
            if (PermissionHelper.checkMicrophonePermissionWithRequest((Activity) context,
                    false)) {
                visualizerRef.get().setVisibility(View.VISIBLE);
                linkVisualizer(visualizerRef.get());
            }else {
                visualizerRef.get().setVisibility(View.GONE);
                audioVisualizer = null;
            }
        }
    }

    public static boolean isCurrent(String url) {
        return url!=null && url.equals(currentUrl);
    }

    static boolean isBoundTo(SeekBar seekBar) {
        return seekBarRef!=null && seekBar.equals(seekBarRef.get());
    }

    public static void pause() {
        player.pause();
        if (listener!=null)
            listener.onStart();
    }

    public static void play(Context context, String url, SeekBar slider,
                            TextView time,
                            LineBarVisualizer lineBarVisualizer,
                            PlaybackListener listener) {

        // A playing clip's listener gets onStart before it is dropped, since the new listener
        // replaces it below.
        if (player!=null){
            if (player.isPlaying())
                AudioPlayer.listener.onStart();
            AudioPlayer.listener =null;
        }

        // The same path keeps the existing player, so startPlayer toggles it between pause and
        // resume; a new path releases the old player first.
        if (!currentPath.equals(url)){
            stop();
            currentPath = url;
        }

        if (seekBarRef !=null)
            seekBarRef = null;

        // The string "null" marks an unset clip: a toast is shown and no player is started.
        if (url.equals("null")) {
            Toast.makeText(context, R.string.profile_audio_not_set, Toast.LENGTH_SHORT).show();
            return;
        }

        if (slider!=null)
        seekBarRef = new WeakReference<>(slider);
        timeTextRef = new WeakReference<>(time);
        AudioPlayer.listener = listener;

        if (lineBarVisualizer!=null)
        visualizerRef = new WeakReference<>(lineBarVisualizer);

        startPlayer(context, url);
    }

    static void unbindSeekBar() {
        if (seekBarRef!=null) {
            if (seekBarRef.get()!=null) {
                seekBarRef.get().setOnSeekBarChangeListener(null);
                seekBarRef.get().setProgress(0);
            }
            seekBarRef = null;
        }
    }

    /**
     * The listener is told first, while isPlaying can still be read; then the seek bar is reset to
     * 0 and unbound, the visualizer released, and the player stopped and released. Errors from the
     * player or timer are swallowed.
     */
    public static void stop(){
        if (listener!=null){
            if (player!=null)
            if (player.isPlaying())
                listener.onStart();
            listener=null;
        }
        unbindSeekBar();
        if (visualizerRef !=null){
            if (visualizerRef.get()!=null)
            if (visualizerRef.get().getVisualizer()!=null)
            visualizerRef.get().release();
            visualizerRef = null;
        }
        if (player!=null){
            try {
                player.stop();
                player.release();
                player = null;
            }catch (Exception e){

            }
        }

        if (progressTimer!=null)
        try {
            progressTimer.purge();
            progressTimer.cancel();
        }catch (Exception e){}
    }

    static void unbindTimeText() {
        if (timeTextRef !=null)
            timeTextRef = null;
    }

    private static void startPlayer(Context context, String url) {
        if (player==null) {
            player = new MediaPlayer();

            if (url!=null) {
                if (!url.equals("null")) {
                    player.release();
                    // MediaPlayer.create returns null when the clip can't be loaded, which the
                    // check below reports. The bare player made above is released first so only
                    // one is held.
                    player = MediaPlayer.create(context, Uri.parse(url));
                }
            }

            if (player==null) {
                Toast.makeText(context, "Audio missing or corrupted", Toast.LENGTH_SHORT).show();
                return;
            }

            currentUrl =url;
            duration = player.getDuration();

            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer arg0, int percent) {
                }//end onBufferingUpdate
            });

            Runnable seekBarUpdate = new Runnable() {
                public void run() {
                    // Reposts itself every 400 ms while player is non-null, so stop() ends it by
                    // nulling player. The label shows whole seconds: 75,400 ms becomes 75 and is
                    // shown as 01:15.
                    if (player!=null) {
                        float pos = ((float)player.getCurrentPosition()/ duration)*100F;


                        if (seekBarRef !=null)
                            if (!seeking)
                                seekBarRef.get().setProgress((int) pos);


                            listener.onSeek(player.getCurrentPosition());

                            if (timeTextRef !=null) {
                                if (timeTextRef.get()!=null)
                                    timeTextRef.get().setText(DateUtils.formatElapsedTime(player.getCurrentPosition()/1_000l));
                            }

                        new Handler(Looper.getMainLooper()).postDelayed(this, 400);
                    }
                }
            };

            Runnable audioUI = seekBarUpdate;

            progressTimer = new Timer();
            new Handler(Looper.getMainLooper()).post(audioUI);

            // The thumb is pushed to the end and the listener gets onFinish. The player is kept,
            // so the poll keeps running and a later play of the same path starts it again.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (audioVisualizer !=null)
                    audioVisualizer.setEnabled(false);
                    if (seekBarRef !=null) {
                        seekBarRef.get().setProgress(seekBarRef.get().getMax());
                    }

                    if (listener!=null)
                        listener.onFinish();
                }
            });
        }

        if (visualizerRef!=null){
            if (visualizerRef.get().getVisualizer() == null) {
                updateVisualizer(context);
            } else{
                try {
                    visualizerRef.get().getVisualizer().getEnabled();
                }catch (Exception e){
                    updateVisualizer(context);
                }
            }
        }

        if (seekBarRef !=null) {
            bindSeekBar();
        }

        if (player.isPlaying()){
            pause();
        }else {
            resume();
        }
    }

    //Uses mic
    private static void linkVisualizer(LineBarVisualizer lineBarVisualizer) {
        lineBarVisualizer.setPlayer(player.getAudioSessionId());
    }

    public static void resume() {
        if (audioVisualizer !=null)
            audioVisualizer.setEnabled(true);
        player.start();
        if (listener!=null)
            listener.onStop();
    }
}
