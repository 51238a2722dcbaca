/*
 * A FrameLayout for picking a time window of a video. A horizontal RecyclerView of thumbnails
 * scrolls across the whole clip, while a RangeSeekBar selects start and end within the visible
 * span. setDefaultVideoView must come first; setVideoSrcPath then measures widths, attaches the
 * scroll listener and loads the video, reads the duration off the main thread and calls
 * setupTrimmer to size the strip and seek bar. trimStartMs and trimEndMs are absolute times equal
 * to scrollOffset plus the seek bar values; scroll and seek-bar callbacks keep them in step and
 * report to the TrimmerListener. A Timer moves the playhead during playback, and release stops it
 * and clears the cache folders.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.processing.trim.VideoTrimmer;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g.DisplayUtils;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g.MetadataReader;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g.StorageUtils;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g.ThumbnailWorker;

import io.reactivex.Observer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <br>
 * 视频剪辑控件
 *
 */
public class VideoTrimmerView extends FrameLayout {

    /**
     * Longest window the seek bar can span, in ms; a longer video makes the thumbnail strip wider
     * than the screen so it must be scrolled.
     */
    public long maxDuration = 60000;

    /**
     * Thumbnails that fill contentWidth; longer videos get proportionally more in setupTrimmer.
     */
    private int thumbCount = 10;
    private String videoPath;
    public VideoView videoView;
    private MediaPlayer mediaPlayer;

    /**
     * Used by the timer task to reach the UI thread; while it is null, timer ticks do nothing.
     */
    public WeakReference<Activity> activityRef;

    /**
     * Background thumbnail producer started in setupTrimmer and cancelled in release.
     */
    ThumbnailWorker trimTask;
    private String workDirPath;
    private ThumbnailAdapter thumbAdapter;
    RecyclerView thumbList;

    /**
     * Static, so the 56dp value assigned in setVideoSrcPath is shared by every instance.
     */
    private static int thumbPadding = 10;
    private long duration;
    /**
     * Milliseconds of video per pixel of the whole thumbnail strip; converts scroll distance into
     * scrollOffset.
     */
    private float msPerPixel;
    /**
     * Screen width minus both paddings on each side; it stays 0 until setVideoSrcPath computes it.
     */
    private int contentWidth;

    Timer positionTimer;
    TimerTask positionTimerTask;
    private ValueAnimator positionAnimator;
    private ValueAnimator progressAnimator;
    MetadataReader durationReader;
    TrimmerListener trimmerListener;

    // 剪切位置和偏移量
    private long trimStartMs;
    private long trimEndMs;
    /**
     * Milliseconds of video scrolled past the seek bar's left edge; added to seek bar values to
     * get absolute times.
     */
    private long scrollOffset = 0;
    /**
     * Seek bar start applied by setupTrimmer; set it before the duration arrives for it to affect
     * the first selection.
     */
    long selectedMinValue = 0;

    TextView shootTip;
    ImageView positionIcon;
    public RangeSeekBar rangeSeekBar;

    public boolean unsupported = false;
    private boolean dragging;
    private boolean scrolled;
    private int videoHeight, videoWidth;

    int sidePadding = 0;

    public VideoTrimmerView(Context context) {
        super(context);
        inflate(getContext(), R.layout.video_trimmer_handler_view, this);
        positionIcon = (ImageView) findViewById(R.id.positionIcon);
        LinearLayout effectContainer = (LinearLayout) findViewById(R.id.ll_effect_container);
        HorizontalScrollView hsv_effect = (HorizontalScrollView) findViewById(R.id.hsv_effect);
        LinearLayout trimContainer = (LinearLayout) findViewById(R.id.ll_trim_container);
        LinearLayout seekBarLayout = (LinearLayout) findViewById(R.id.id_seekBarLayout);
        thumbList = (RecyclerView) findViewById(R.id.video_thumb_listview);
        shootTip = (TextView) findViewById(R.id.video_shoot_tip);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        thumbList.setLayoutManager(layoutManager);

        // contentWidth is still 0 here, so the adapter starts with width 0 until initTrimmer sets
        // the real item width.
        thumbAdapter = new ThumbnailAdapter(getContext(), contentWidth / 10);

        thumbList.setAdapter(thumbAdapter);
        thumbList.addItemDecoration(new ItemSpacingDecoration(0, 0));

        rangeSeekBar = (RangeSeekBar) findViewById(R.id.rageSeekBar);
        // The range assumes a maximum-length window; setupTrimmer narrows the absolute maximum to
        // the duration for shorter videos.
        rangeSeekBar.setRangeValues(0, maxDuration);

        rangeSeekBar.setMin_cut_time(5000);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(seekBarListener);
    }

    /**
     * Set up trimmer based on current video's duration.
     */
    private void setupTrimmer() {
        // For a long video, duration 150000 and thumbCount 10 give items = 25, and with
        // contentWidth 900 itemWidth = 25 * 90 = 2250 px, so msPerPixel is about 66.7. A short
        // video keeps 10 items across contentWidth. Despite its name, itemWidth is the width of
        // the whole strip.
        int items;
        int itemWidth = contentWidth;
        boolean exceed = false;
        if (duration > maxDuration) {
            items = (int) (thumbCount * (1f * duration / (1f * maxDuration)));
            itemWidth = items * (contentWidth / thumbCount);
            exceed = true;
        } else {
            items = thumbCount;
            rangeSeekBar.setAbsoluteMaxValuePrim(duration);
        }

        ((ItemSpacingDecoration) thumbList.getItemDecorationAt(0)).
                thumbCount = items;

        ((ItemSpacingDecoration) thumbList.getItemDecorationAt(0)).
                sideOffset = thumbPadding + sidePadding;

        if (exceed) {
            rangeSeekBar.setSelectedMinValue(selectedMinValue);
            rangeSeekBar.setSelectedMaxValue(maxDuration);
        } else {
            rangeSeekBar.setSelectedMinValue(selectedMinValue);
            rangeSeekBar.setSelectedMaxValue(duration);
        }

        msPerPixel = (1f * duration) / (1f * itemWidth);

        workDirPath = StorageUtils.getThumbnailDir(getContext());

        // Each frame is contentWidth / thumbCount wide even when items exceeds thumbCount; this
        // matches the width that initTrimmer gives adapter items.
        int frameWidth = contentWidth / thumbCount;
        int frameHeight = DimensionUtils.dpToPx(getContext(), 62);
        // Created on the main thread (setupTrimmer runs there through observeOn), so frames are
        // added to the adapter on the UI thread.
        ThumbnailHandler handler = new ThumbnailHandler(thumbAdapter);

        trimTask = new ThumbnailWorker(getContext(), frameWidth, frameHeight, handler, videoPath, workDirPath, 0, duration, items);
        trimTask.start();

        // The window starts at the chosen minimum and covers at most maxDuration; for example 0 to
        // 60000 shows " 60 sec ".
        trimStartMs = selectedMinValue + scrollOffset;
        if (exceed)
            trimEndMs = maxDuration;
        else
            trimEndMs = duration;
        shootTip.setText(String.format(" %d sec ", (trimEndMs - trimStartMs) / 1000));

        long startMs = trimStartMs;
        long endMs = trimEndMs;

        if (trimmerListener != null) {
            // The listener gets positions relative to the visible seek bar, so scrollOffset is
            // subtracted again and also passed on its own.
            trimmerListener.onPositionChanged(startMs - scrollOffset, endMs - scrollOffset, scrollOffset, maxDuration);
        }
    }

    /**
     * Runs on each timer tick on the UI thread; it moves the seek bar marker relative to the
     * visible window and loops back to the start once the window end is reached.
     */
    private void updatePlayhead() {
        long currentPosition = mediaPlayer.getCurrentPosition();
        rangeSeekBar.setSelectedPositionValue(currentPosition - scrollOffset);
        if (currentPosition >= trimEndMs) {
            onPlaybackCompleted();
        }
    }

    private int lastScrollX;
    private int touchSlop;

    /**
     * Get x scroll position distance.
     */
    private int getScrollXDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) thumbList.getLayoutManager();
        if (layoutManager.getChildCount() < 1) return -thumbPadding - sidePadding;
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Scrolling has stopped
                dragging = false;
            } else {
                // Scrolling now
                dragging = true;
                if (scrolled)
                    pausePlayback();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            dragging = false;

            int scrollX = getScrollXDistance();
            // Moves smaller than touchSlop are ignored, and lastScrollX is left unchanged, so
            // small moves add up until they pass the slop.
            if (Math.abs(lastScrollX - scrollX) < touchSlop) {
                scrolled = false;
            } else {
                scrolled = true;

                if (scrollX == -thumbPadding - sidePadding) {
                    scrollOffset = 0;
                    trimStartMs = rangeSeekBar.getSelectedMinValue();
                    trimEndMs = rangeSeekBar.getSelectedMaxValue();
                } else {
                    pausePlayback();
                    dragging = true;
                    // With msPerPixel 50, combined padding 200 and scrollX 100, the offset is 300
                    // * 50 = 15000 ms, so a seek bar minimum of 0 makes trimStartMs 15000.
                    scrollOffset = (long) (msPerPixel * (thumbPadding + sidePadding + scrollX));
                    trimStartMs = scrollOffset + rangeSeekBar.getSelectedMinValue();
                    trimEndMs = scrollOffset + rangeSeekBar.getSelectedMaxValue();

                    // The preview jumps to the new window start so the picture matches the
                    // scrolled position.
                    seekTo(trimStartMs);
                }


                if (trimmerListener != null) {
                    trimmerListener.onPositionChanged(trimStartMs - scrollOffset, trimEndMs - scrollOffset, scrollOffset, maxDuration);
                }

                lastScrollX = scrollX;
            }
        }
    };

    /**
     * Handles changes of the selected range on the seek bar.
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener seekBarListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onSeekPosition(long position) {
            // Seek bar positions are relative to the visible window, so the scroll offset is added
            // before seeking the player.
            seekTo(position + scrollOffset);
        }

        @Override
        @SuppressWarnings("SuspiciousNameCombination")
        public void onRangeChanged(RangeSeekBar seekBar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {

            // The absolute bounds are updated on every event before the action is handled, so each
            // branch below sees the new values.
            trimStartMs = scrollOffset + minValue;
            trimEndMs = scrollOffset + maxValue;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    dragging = false;
                    pausePlayback();
                    break;
                }

                // The listener is notified only when the thumb is released, not on every move.
                case MotionEvent.ACTION_UP:
                    dragging = false;

                    seekTo(trimStartMs);
                    shootTip.setText(String.format(" %d sec ", (trimEndMs - trimStartMs) / 1000));

                    if (trimmerListener != null) {
                        trimmerListener.onPositionChanged(trimStartMs - scrollOffset, trimEndMs - scrollOffset, scrollOffset, maxDuration);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    dragging = true;

                    // The preview follows whichever thumb is being dragged.
                    long moveTo = (int) (pressedThumb == RangeSeekBar.Thumb.MIN ? trimStartMs : trimEndMs);

                    seekTo(moveTo);
                    shootTip.setText(String.format(" %d sec ", (trimEndMs - trimStartMs) / 1000));

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * -1 for start or end means the whole video when the duration is known. When the duration is
     * null and both are -1, the original path is returned through onTrimCompleted without
     * trimming. Any other combination is passed on as given.
     */
    public static void trimVideo(Activity activity, MediaDownloadHelper.MediaType mediaType, Long videoDuration, String path, long startMs, long endMs, VideoTrimmer.TrimCompletionListener listener) {
        if (videoDuration != null && (startMs == -1 || endMs == -1)) {
            startMs = 0;
            endMs = videoDuration;
        } else if (videoDuration == null && startMs == -1 && endMs == -1) {
            if (listener != null)
                listener.onTrimCompleted(Uri.parse(path));
            return;
        }
        final long finalStartMs = startMs;
        final long finalEndMs = endMs;
        Handler mHandler = new Handler(Looper.getMainLooper());
        // The trim starts on the main thread after a 500 ms delay.
        mHandler.postDelayed(new TrimTask(activity, path, mediaType, finalStartMs, finalEndMs, listener), 500);
    }

    /**
     * Loads the video and render the first frame.
     */


    public void loadVideo() {
        try {
            videoView.setVideoURI(Uri.parse(videoPath));

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // The prepared player is kept for seekTo and playback, so those depend on
                    // preparation having finished.
                    mediaPlayer = mp;
                    seekTo(trimStartMs);

                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    VideoTrimmerView.this.videoWidth = videoWidth;
                    VideoTrimmerView.this.videoHeight = videoHeight;
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            if (!dragging) {

                            }
                        }
                    });
                }
            });
            videoView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void initTrimmer() {
        // Splits contentWidth into ten item widths plus the leftover fraction; for example 905
        // gives itemWidth 90 and itemFraction 0.5.
        thumbAdapter.itemWidth = contentWidth / 10;
        thumbAdapter.itemFraction = (contentWidth % 10) / 10f;
        thumbList.addOnScrollListener(scrollListener);

        loadVideo();
    }

    /**
     * Stops the timer and animations, cancels the duration reader and thumbnail worker, detaches
     * the scroll listener, then deletes the thumbnail and trim cache folders.
     */
    public void release() {
        stopPositionTimer();
        if (positionAnimator != null)
            positionAnimator.cancel();
        if (progressAnimator != null)
            progressAnimator.cancel();
        if (durationReader != null)
            durationReader.release();
        if (trimTask != null)
            trimTask.cancel();
        thumbList.removeOnScrollListener(scrollListener);
        deleteTempFiles();
    }

    void seekTo(long msec) {
        // SEEK_CLOSEST (API 26+) lands on the exact frame; older APIs accept only int
        // milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        else
            mediaPlayer.seekTo((int) msec);
    }

    public void reset() {

    }

    /**
     * Hides the view and makes startPlayback show a toast instead of playing.
     */
    void markUnsupported() {
        setVisibility(GONE);
        unsupported = true;
    }

    void startPositionTimer() {
        positionTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (activityRef != null)
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updatePlayhead();
                        }
                    });
            }
        };

        positionTimer = new Timer();
        // The tick period is one hundredth of the visible window and at least 1 ms; for example
        // 60000 gives 600 ms and 30000 gives 300 ms.
        long timerStep = Math.max(1, (duration > maxDuration ? maxDuration : duration) / 100);
        positionTimer.schedule(positionTimerTask, 0, timerStep);
    }

    /**
     * Can be called repeatedly; the timer is nulled so the next start creates a fresh one.
     */
    void stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer.purge();
            positionTimer = null;
        }
        if (positionTimerTask != null) positionTimerTask.cancel();
    }

    public void pausePlayback() {
        dragging = false;
        // onPaused is reported only if the player was actually playing, but the icon and timer are
        // reset either way.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (trimmerListener != null) {
                trimmerListener.onPaused();
            }
        }

        if (positionIcon.getVisibility() == VISIBLE) positionIcon.setVisibility(GONE);
        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning())
            positionAnimator.cancel();
        stopPositionTimer();
    }

    public void startPlayback() {
        if (unsupported) {
            Toast.makeText(getContext(), R.string.media_file_not_supported_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mediaPlayer.start();

        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning())
            positionAnimator.cancel();
        // The old timer is stopped before a new one starts, so only one timer drives the playhead.
        stopPositionTimer();
        startPositionTimer();
    }

    public void setActivityRef(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * The positions passed to onPositionChanged are relative to the visible seek bar; add
     * scrollOffset to get absolute times.
     */
    public interface TrimmerListener {

        void onPositionChanged(long startMs, long endMs, long scrollOffset, long maxDuration);

        void onFinished();

        void onPaused();
    }

    /**
     * Static so it holds no reference to the view; message what == 0 carries a ThumbnailFrame for
     * the adapter.
     */
    private static class ThumbnailHandler extends Handler {

        ThumbnailAdapter adapter;

        ThumbnailHandler(ThumbnailAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 0 && adapter != null) {
                adapter.addFrame((ThumbnailFrame) message.obj);
            }
        }
    }

    public void setDefaultVideoView(VideoView videoView) {
        this.videoView = videoView;
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Natural end of the file takes the same path as reaching trimEndMs.
                onPlaybackCompleted();
            }
        });
    }

    public void setSeekBarSelectedMinValue(long selectedMinValue) {
        this.selectedMinValue = selectedMinValue;
        // Keeps trimStartMs absolute by adding the current scroll offset.
        trimStartMs = selectedMinValue + scrollOffset;
    }

    public void setSeekBarSelectedMaxValue(long selectedMaxValue) {

    }

    public void setRecyclerViewScrollPos(long milliseconds) {

    }

    public void setTrimmerListener(TrimmerListener listener) {
        this.trimmerListener = listener;
    }

    /**
     * Entry point after setDefaultVideoView: it measures paddings and widths, attaches scrolling,
     * loads the video, then loads the duration asynchronously before setupTrimmer runs.
     */
    public void setVideoSrcPath(String path) {
        sidePadding = RangeSeekBar.computePadding(10);

        thumbPadding = DimensionUtils.dpToPx(getContext(), 56);
        this.videoPath = path;

        try {
            // If the metadata reader cannot open the path, the view is marked unsupported and
            // nothing else is set up.
            durationReader = new MetadataReader(getContext(), path);
        } catch (Exception e) {
            markUnsupported();
            return;
        }

        // For example, a 1080 px screen at density 3 has thumbPadding 168, giving 1080 - 336 - 2 *
        // sidePadding.
        contentWidth = DisplayUtils.screenWidth(getContext()) - (thumbPadding * 2) - sidePadding * 2;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        initTrimmer();

        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<String> emitter) {
                // Runs on an io thread; the result is delivered on the main thread.
                emitter.onNext(durationReader.getDuration());
                emitter.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(String value) {
                        // The duration is read again and rounded half-up to whole seconds: 12345
                        // ms becomes 12000 and 12500 becomes 13000.
                        duration = Long.valueOf(durationReader.getDuration());
                        float temp = duration / 1000f;
                        BigDecimal bigDecimal = new BigDecimal(temp);
                        int result = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                        duration = result * 1000;
                        setupTrimmer();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        markUnsupported();
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable p1) {

                    }
                });
    }

    void deleteTempFiles() {
        if (!TextUtils.isEmpty(workDirPath)) {
            StorageUtils.deleteRecursively(new File(workDirPath));
        }

        // The trimmed-video cache folder is removed along with the thumbnail folder.
        String trimDirPath = StorageUtils.getCacheDir(getContext(), "small_video/trimmedVideo");

        if (!TextUtils.isEmpty(trimDirPath))
            StorageUtils.deleteRecursively(new File(trimDirPath));
    }

    /**
     * Called both by the timer when the window end is passed and by the VideoView's completion
     * listener; it rewinds to the window start and reports onFinished.
     */
    void onPlaybackCompleted() {
        seekTo(trimStartMs);

        positionIcon.clearAnimation();
        if (positionAnimator != null && positionAnimator.isRunning())
            positionAnimator.cancel();
        if (trimmerListener != null) trimmerListener.onFinished();
    }
}
