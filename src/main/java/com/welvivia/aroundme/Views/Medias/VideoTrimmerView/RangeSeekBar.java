package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two handles over the thumbnail strip. Values are milliseconds between the absolute
 * minimum and maximum, drawn across the width less a side padding of computePadding(10) on each
 * side, where the handles sit. The handles keep at least min_cut_time apart; a line marks the
 * playback position. A touch away from the handles reports a seek position.
 */
public class RangeSeekBar extends View {

    public enum Thumb {MIN, MAX}

    public interface OnRangeSeekBarChangeListener {

        void onSeekPosition(long position);

        /**
         * action is the MotionEvent action: ACTION_DOWN on press, ACTION_MOVE while dragging (when
         * notifying while dragging) and ACTION_UP on release.
         */
        void onRangeChanged(RangeSeekBar seekBar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private static final int SIDE_PADDING_DP = 10;

    private final Paint maskPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint positionPaint = new Paint();
    private final int padding = computePadding(SIDE_PADDING_DP);
    private final float lineSize = computePadding(2);

    private long absoluteMinValue = 0;
    private long absoluteMaxValue = 100;
    private long selectedMinValue = 0;
    private long selectedMaxValue = 100;
    private long positionValue = -1;
    private long minCutTime = 0;
    private boolean notifyWhileDragging;
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0xB0000000);
        handlePaint.setColor(Color.WHITE);
        positionPaint.setColor(Color.RED);
    }

    /**
     * Converts dp to pixels with the system density: 10 at density 3 gives 30.
     */
    public static int computePadding(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public void setRangeValues(long min, long max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        selectedMinValue = min;
        selectedMaxValue = max;
        invalidate();
    }

    public void setAbsoluteMaxValuePrim(long max) {
        absoluteMaxValue = max;
        selectedMaxValue = Math.min(selectedMaxValue, max);
        invalidate();
    }

    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public long getSelectedMinValue() {
        return selectedMinValue;
    }

    public long getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMinValue(long value) {
        selectedMinValue = clamp(value, absoluteMinValue, selectedMaxValue);
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        selectedMaxValue = clamp(value, selectedMinValue, absoluteMaxValue);
        invalidate();
    }

    /**
     * The playback position, relative to the same range as the handles.
     */
    public void setSelectedPositionValue(long value) {
        positionValue = value;
        invalidate();
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The smallest gap the handles keep: min_cut_time, or the whole range when it is shorter.
     */
    private long minGap() {
        return Math.min(minCutTime, absoluteMaxValue - absoluteMinValue);
    }

    private float valueToX(long value) {
        long span = Math.max(1, absoluteMaxValue - absoluteMinValue);
        return padding + (value - absoluteMinValue) * (getWidth() - 2f * padding) / span;
    }

    private long xToValue(float x) {
        float width = Math.max(1, getWidth() - 2f * padding);
        float fraction = Math.max(0f, Math.min(1f, (x - padding) / width));
        return absoluteMinValue + (long) (fraction * (absoluteMaxValue - absoluteMinValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float minX = valueToX(selectedMinValue);
        float maxX = valueToX(selectedMaxValue);
        float height = getHeight();
        canvas.drawRect(padding, 0, minX, height, maskPaint);
        canvas.drawRect(maxX, 0, getWidth() - padding, height, maskPaint);
        canvas.drawRect(minX, 0, maxX, lineSize, handlePaint);
        canvas.drawRect(minX, height - lineSize, maxX, height, handlePaint);
        canvas.drawRect(minX - padding, 0, minX, height, handlePaint);
        canvas.drawRect(maxX, 0, maxX + padding, height, handlePaint);
        if (positionValue >= selectedMinValue && positionValue <= selectedMaxValue) {
            float x = valueToX(positionValue);
            canvas.drawRect(x - lineSize / 2, 0, x + lineSize / 2, height, positionPaint);
        }
    }

    /**
     * The handle under x, tested a padding wide either side of it; the nearer one wins.
     */
    private Thumb thumbAt(float x) {
        float minDistance = Math.abs(x - (valueToX(selectedMinValue) - padding / 2f));
        float maxDistance = Math.abs(x - (valueToX(selectedMaxValue) + padding / 2f));
        if (Math.min(minDistance, maxDistance) > padding * 1.5f) return null;
        return minDistance <= maxDistance ? Thumb.MIN : Thumb.MAX;
    }

    private void moveThumb(float x) {
        long value = xToValue(pressedThumb == Thumb.MIN ? x + padding / 2f : x - padding / 2f);
        if (pressedThumb == Thumb.MIN) {
            selectedMinValue = clamp(value, absoluteMinValue, selectedMaxValue - minGap());
        } else {
            selectedMaxValue = clamp(value, selectedMinValue + minGap(), absoluteMaxValue);
        }
        invalidate();
    }

    private void notifyRange(int action) {
        if (listener != null && pressedThumb != null) {
            listener.onRangeChanged(this, selectedMinValue, selectedMaxValue, action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == null) {
                    if (listener != null) listener.onSeekPosition(clamp(xToValue(event.getX()), selectedMinValue, selectedMaxValue));
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                notifyRange(MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) return false;
                moveThumb(event.getX());
                if (notifyWhileDragging) notifyRange(MotionEvent.ACTION_MOVE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == null) return false;
                moveThumb(event.getX());
                notifyRange(MotionEvent.ACTION_UP);
                pressedThumb = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return false;
        }
    }
}
