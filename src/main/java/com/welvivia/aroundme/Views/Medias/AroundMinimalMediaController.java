/*
 * Provides a media control bar for any MediaController.MediaPlayerControl: play/pause, a 5 second
 * rewind, a 15 second fast forward, optional next/prev buttons, a seek slider, and current and
 * total time. The layout is inflated in the constructor, and the controls are looked up in
 * onFinishInflate; setMediaPlayer must be called before any click, key or seek reaches the player.
 * Progress is refreshed by the self-reposting progressUpdater, which show starts and hide or a
 * slider drag stops. The slider works on a 0 to 1000 scale mapped onto the player's duration. With
 * an anchor the bar is a panel added to and removed from the window manager; without one, show
 * only marks it shown.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvivia.aroundme.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a MediaPlayerControl: play/pause,
 * rewind, fast forward and a progress slider, inflated from
 * around_custom_mediacontroller.
 */
public class AroundMinimalMediaController extends FrameLayout {

    /**
     * Null until setMediaPlayer is called. updateProgress checks for null, but the click, key,
     * seek and updater handlers dereference it directly.
     */
    public MediaController.MediaPlayerControl  player;
    private final Context         context;
    /**
     * Set true by the XML constructor. While true, the layout alone decides whether the fast
     * forward, rewind, next and prev buttons are visible.
     */
    private boolean         fromXml;
    private boolean         showNextPrev;


    private View.OnClickListener nextListener;
    private View.OnClickListener prevListener;

    private final boolean showFfwdRew;
    /**
     * shown gates progressUpdater rescheduling and keeps show from adding the popup twice;
     * dragging suspends progress updates during a touch drag.
     */
    private boolean         shown;
    private boolean         dragging;
    private WindowManager.LayoutParams windowParams;

    /**
     * Call this method to give the MediaController the player you'd like
     * to control.
     *
     * @param player the MediaPlayerControl to control
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        updatePauseButton();
    }

    /**
     * Receives only user-driven slider changes, before the player seeks to the new position.
     */
    AroundDownloadVideoView.SeekProgressListener seekListener;
    public void setSeekBarProgressChangeListener( AroundDownloadVideoView.SeekProgressListener seekListener ){
        this.seekListener = seekListener;
    }

    private View    anchor;
    private ImageButton pauseButton;
    private ImageButton  ffwdButton;
    private ImageButton  rewButton;
    private ImageButton  nextButton;
    private ImageButton  prevButton;
    private ProgressBar mProgress;

    private TextView durationText;
    private TextView currentTimeText;

    Formatter timeFormatter;
    StringBuilder timeBuilder;
    private View popupView;
    private WindowManager windowManager;

    public AroundMinimalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before inflation, because onFinishInflate skips the control lookups
        // while rootView is null.
        rootView = this;
        this.context = context;
        showFfwdRew = true;
        fromXml = true;
        initView(context);
    }


    /**
     * Disable pause or seek buttons if the stream cannot be paused or seeked.
     */
    private void disableUnsupportedButtons() {
        try {
            if (pauseButton != null && !player.canPause()) {
                pauseButton.setEnabled(false);
            }
            if (rewButton != null && !player.canSeekBackward()) {
                rewButton.setEnabled(false);
            }
            if (ffwdButton != null && !player.canSeekForward()) {
                ffwdButton.setEnabled(false);
            }
            // The seek bar is disabled only when both forward and backward seeking are unsupported.
            if (mProgress != null && !player.canSeekBackward() && !player.canSeekForward()) {
                mProgress.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // The player lacks the canPause/canSeek methods; the buttons stay as they are.
        }
    }

    /**
     * Reschedules itself to land on the next whole second of playback: at position 2300 ms the
     * delay is 700 ms, so the next run falls at about 3000 ms. It stops rescheduling while
     * dragging, after hide, or when the player is paused.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos = updateProgress();
            if (!dragging && shown && player.isPlaying()) {
                postDelayed(progressUpdater, 1000 - (pos % 1000));
            }
        }
    };

    /**
     * Toggles based on the player's live state rather than a cached flag, so it stays correct
     * after external play or pause calls.
     */
    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePauseButton();
    }

    private final OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            show(DEFAULT_TIMEOUT);
        }
    };


    /**
     * Each lookup tolerates a missing view, so a layout may leave out any control. Next/prev are
     * hidden only when built from code without showNextPrev, and their enabled state depends on
     * whether a listener exists.
     */
    private void initControllerViews( View v) {
        context.getResources();

        pauseButton = v.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);
        }

        ffwdButton = v.findViewById(R.id.ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(fastForwardListener);
            if (!fromXml) {
                ffwdButton.setVisibility(showFfwdRew ? View.VISIBLE : View.GONE);
            }
        }

        rewButton = v.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(rewindListener);
            if (!fromXml) {
                rewButton.setVisibility(showFfwdRew ? View.VISIBLE : View.GONE);
            }
        }

        nextButton = v.findViewById(R.id.next);
        if (nextButton != null && !fromXml && !showNextPrev) {
            nextButton.setVisibility(View.GONE);
        }
        prevButton = v.findViewById(R.id.prev);
        if (prevButton != null && !fromXml && !showNextPrev) {
            prevButton.setVisibility(View.GONE);
        }

        mProgress = v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(seekBarChangeListener);
            }
            // A maximum of 1000 makes slider progress a per-mille of the duration; updateProgress
            // and onProgressChanged both rely on this scale.
            mProgress.setMax(1000);
        }

        durationText = v.findViewById(R.id.time);
        currentTimeText = v.findViewById(R.id.time_current);
        timeBuilder = new StringBuilder();
        // formatTime reuses this single Formatter and clears the backing builder before each call,
        // so results do not accumulate.
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        updateNextPrevButtons();
    }


    private void initWindowParams() {
        windowParams = new WindowManager.LayoutParams();
        // Places the panel at the top-left as a translucent application panel with no window
        // animation. FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind
        // it.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.height = LayoutParams.WRAP_CONTENT;
        windowParams.x = 0;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowParams.token = null;
        windowParams.windowAnimations = 0;
    }

    void initView(Context context) {
        inflate(context, R.layout.around_custom_mediacontroller, this);
        initWindowParams();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        if (rootView != null) {
            initControllerViews(rootView);
        }
    }



    // There are two scenarios that can trigger the seekbar listener to trigger:
    //
    // The first is the user using the touchpad to adjust the position of the
    // seekbar's thumb. In this case onStartTrackingTouch is called followed by
    // a number of onProgressChanged notifications, concluded by onStopTrackingTouch.
    // We're setting the field "dragging" to true for the duration of the dragging
    // session to avoid jumps in the position in case of ongoing playback.
    //
    // The second scenario involves the user operating the scroll ball, in this
    // case there WON'T BE onStartTrackingTouch/onStopTrackingTouch notifications,
    // we will simply apply the updated position without suspending regular updates.
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // 3600000 ms is one hour, passed while the user holds the thumb.
            show(3600000);

            dragging = true;

            // Removing pending progress updates keeps the progress from
            // being updated while the user adjusts the seekbar.
            removeCallbacks(progressUpdater);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            if(seekListener != null){
                seekListener.onProgressChanged(bar, progress, fromuser);
            }

            // Multiplying in long avoids int overflow: a duration of 200000 ms at progress 250
            // gives 50000000 / 1000 = 50000 ms.
            long duration = player.getDuration();
            long newposition = (duration * progress) / 1000L;
            player.seekTo( (int) newposition);
            if (currentTimeText != null)
                currentTimeText.setText(formatTime((int) newposition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            updateProgress();
            updatePauseButton();
            show(DEFAULT_TIMEOUT);

            // Restarts the progress updater that onStartTrackingTouch removed, now that dragging
            // is false again.
            post(progressUpdater);
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (ffwdButton != null) {
            ffwdButton.setEnabled(enabled);
        }
        if (rewButton != null) {
            rewButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            // Next and prev are enabled only when both the controller is enabled and a listener
            // exists.
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (prevButton != null) {
            prevButton.setEnabled(enabled && prevListener != null);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        // Runs after the loop above, so enabling the controller never turns on a control the
        // player reports as unsupported.
        disableUnsupportedButtons();
        super.setEnabled(enabled);
    }

    private final OnClickListener rewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = player.getCurrentPosition();
            // Not clamped here; at position 3000 this passes -2000 to seekTo, leaving bounds to
            // the player.
            pos -= 5000; // milliseconds
            player.seekTo(pos);
            updateProgress();

            show(DEFAULT_TIMEOUT);
        }
    };

    private final OnClickListener fastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = player.getCurrentPosition();
            pos += 15000; // milliseconds
            player.seekTo(pos);
            updateProgress();

            show(DEFAULT_TIMEOUT);
        }
    };

    private void updateNextPrevButtons() {
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            nextButton.setEnabled(nextListener != null);
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
            prevButton.setEnabled(prevListener != null);
        }
    }

    /**
     * Returns 0 without touching the views when there is no player or a drag is in progress. For
     * example, position 45000 of duration 180000 gives 1000*45000/180000 = 250. A duration of 0 or
     * less leaves the primary progress unchanged. The buffer percentage is scaled by 10 to the 0
     * to 1000 range, so 40 becomes 400.
     */
    private int updateProgress() {
        if (player == null || dragging) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress( (int) pos);
            }
            int percent = player.getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (durationText != null)
            durationText.setText(formatTime(duration));
        if (currentTimeText != null)
            currentTimeText.setText(formatTime(position));

        return position;
    }

    /**
     * Drops the milliseconds remainder and shows hours only when nonzero: 3725000 ms gives
     * "1:02:05", while 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        if (hours > 0) {
            return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private void updatePauseButton() {
        // The pause button's icon is not changed here.
        if (rootView != null && pauseButton == null) {
        }
    }

    /**
     * Passed to show after most interactions.
     */
    private static final int DEFAULT_TIMEOUT = 3000;


    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // Only the first down event of a press counts, so key repeats and up events are consumed
        // for media keys without acting again.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode ==  KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode ==  KeyEvent.KEYCODE_SPACE)
        {
            if (uniqueDown)
            {
                togglePlayPause();
                show(DEFAULT_TIMEOUT);
                if (pauseButton != null)
                {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
        {
            if (uniqueDown && !player.isPlaying())
            {
                player.start();
                updatePauseButton();
                show(DEFAULT_TIMEOUT);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
        {
            if (uniqueDown && player.isPlaying())
            {
                player.pause();
                updatePauseButton();
                show(DEFAULT_TIMEOUT);
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) || (keyCode == KeyEvent.KEYCODE_CAMERA))
        {
            // don't show the controls for volume adjustment
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
        {
            // Back and menu are always consumed here, and the bar is hidden on the first press.
            if (uniqueDown)
            {
                hide();
            }
            return true;
        }

        // Any other key shows the controller and then gets default handling.
        show(DEFAULT_TIMEOUT);
        return super.dispatchKeyEvent(event);
    }

    private View      rootView;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A down touch shows the bar, an up touch shows it again with the default timeout, and a
        // cancel hides it. All touches are consumed so they do not pass through to views behind.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                show(0);
                break;
            case MotionEvent.ACTION_UP:
                show(DEFAULT_TIMEOUT);
                break;
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        // Shows the bar but returns false so the trackball event still reaches other handlers.
        show(DEFAULT_TIMEOUT);
        return false;
    }


    /**
     * Show the controller on screen and start the progress updates.
     *
     * @param timeout The timeout in milliseconds; it is not used.
     */
    public void show(int timeout) {
        // The popup is added only on the first show with an anchor. Every call removes any pending
        // updater before posting a new one, so at most one update chain runs at a time.
        if (!shown && anchor != null) {
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            disableUnsupportedButtons();
            windowManager.addView(popupView, windowParams);
            shown = true;
        } else if (anchor == null) {
            // Without an anchor the controller is laid out inline and is already on screen.
            shown = true;
        }
        updatePauseButton();
        removeCallbacks(progressUpdater);
        post(progressUpdater);
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide() {
        // Does nothing without an anchor, so an inline controller stays on screen.
        if (anchor == null) {
            return;
        }

        if (shown) {
            try {
                removeCallbacks(progressUpdater);
                windowManager.removeView(popupView);
            } catch (IllegalArgumentException ignore) {
            }
            shown = false;
        }
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        // Reports itself to accessibility services as the platform MediaController class.
        return MediaController.class.getName();
    }

}
