/*
 * Draws a strip of video frames across the view's width. When the width changes, a TaskExecutor
 * task pulls evenly spaced frames from the video given to setVideo and scales each to a square of
 * thumbSize. It posts growing snapshots through UiThreadExecutor, whose runnable stores them and
 * invalidates, so the strip fills in from left to right while extraction runs.
 */
package com.welvivia.aroundme.Views.VideoTrimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;

import com.welvivia.aroundme.R;

public class VideoTimeLineView extends View {

    /**
     * Null until the first snapshot arrives; each post replaces it whole.
     */
    private LongSparseArray<Bitmap> frames = null;
    private Uri videoUri;

    private int thumbSize;

    public VideoTimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initThumbSize();
    }

    private void initThumbSize() {
        thumbSize = getContext().getResources().getDimensionPixelOffset(R.dimen.fab_size_normal);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frames != null) {

            canvas.save();
            int x = 0;

            // Keys run from 0 to n−1 with no gaps, so get(i) by key matches position; null entries
            // are skipped and leave no gap.
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, 0, null);
                    // Advances by the bitmap's real width, so an unscaled frame widens its slot.
                    x += bitmap.getWidth();
                }
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for padding plus one thumb row; width asks only for padding and the minimum
        // width, so the layout has to supply the width.
        setMeasuredDimension(
                resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1),
                resolveSizeAndState(getPaddingBottom() + getPaddingTop() + thumbSize, heightMeasureSpec, 1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change restarts extraction, since the frame count depends on width alone.
        if (w != oldw) {
            extractFrames(w);
        }
    }

    private void extractFrames(int widthMeasureSpec) {
        // An empty tag and key mean TaskExecutor neither records nor serialises these tasks, so a
        // second width change runs a second extraction alongside the first.
        TaskExecutor.execute(new TaskExecutor.DelayedTask("", 0L, "") {
            @Override
            public void doWork() {
                try {
                    LongSparseArray<Bitmap> frames = new LongSparseArray<Bitmap>();
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        // videoUri is read here on the worker thread, and setVideo starts nothing,
                        // so it must be called before the first size change.
                        mediaMetadataRetriever.setDataSource(getContext(), videoUri);

                        // duration in microseconds
                        final long timeSeconds = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                        final int width = thumbSize;
                        final int height = thumbSize;
                        // Duration comes in ms and is multiplied by 1000 into the microseconds
                        // getFrameAtTime takes. With a width of 1050 px and thumbSize 100,
                        // ceil(10.5) = 11 frames. A 22,000 ms video then gives an interval of
                        // 2,000,000 µs, so frames come from 0 s, 2 s, … 20 s. A width of 0 makes
                        // the division throw.
                        final int numThumbs = (int) Math.ceil((float) widthMeasureSpec / width);
                        final long interval = timeSeconds / (numThumbs);
                        for (int i = 0; i < numThumbs; i++) {
                            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST);
                            try {
                                // If the frame is null or scaling throws, the unscaled or null
                                // bitmap is stored, and onDraw skips nulls.
                                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            frames.put(i, bitmap);
                            // A clone is posted so the drawing side holds a fixed snapshot while
                            // this thread keeps adding. The final post hands over the full array,
                            // which is no longer written.
                            postFrames(frames.clone());
                        }
                        postFrames(frames);
                    } finally {
                        mediaMetadataRetriever.release();
                    }
                } catch (final Exception e) {
                    // Any failure, such as a missing duration or a bad data source, is passed to
                    // the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public void setVideo(Uri uri) {
        videoUri = uri;
    }

    private void postFrames(final LongSparseArray<Bitmap> frames) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                VideoTimeLineView.this.frames = frames;
                invalidate();
            }
        }, 0L);
    }
}
