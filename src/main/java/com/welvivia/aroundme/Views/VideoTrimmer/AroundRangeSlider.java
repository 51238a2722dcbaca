package com.welvivia.aroundme.Views.VideoTrimmer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.welvivia.aroundme.StyleableIds;

/**
 * A ViewGroup holding three Thumb children: left and right bound the selected range, the seeker
 * marks a position inside it. Tick i sits at x = i * intervalLength; the area outside the range is
 * masked and the range is edged with lines at top and bottom.
 */
public class AroundRangeSlider extends ViewGroup {

    private final Paint maskPaint, linePaint;
    private final Thumb leftThumb, rightThumb, seekerThumb;

    private int downX, lastX;
    private float lineSize;
    private boolean dragging;

    private RangeChangeListener rangeListener;

    private int minValue = 0;
    private int maxValue = 100;
    private int stepSize = 1;
    /**
     * Starts as (100 - 0) / 1 = 100 ticks; setTickCount recomputes it.
     */
    private int tickCount = (maxValue - minValue) / stepSize;

    /**
     * The width of the thumb as defined by the attributes
     */
    private int thumbWidth;

    /**
     * The maximum distance the user can move before a touch is considered a
     * dragging action
     */
    private int touchSlop;

    public AroundRangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AroundRangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attribute indices follow StyleableIds.AroundRangeSlider: 0 thumb drawable, 1 start
        // index, 2 line color, 3 line size, 4 mask color, 5 right thumb drawable, 6 end index, 7
        // thumb width, 8 tick count. Defaults are 20 px thumbs, white lines and a translucent
        // black mask.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.AroundRangeSlider, 0, 0);
        this.thumbWidth = typedArray.getDimensionPixelOffset(7, 20);

        /* styleable */
        final int selectedIndexStart = typedArray.getInteger(1, 0);
        final int lineColor = typedArray.getColor(2, 0xFFFFFFFF);
        this.lineSize = typedArray.getDimensionPixelOffset(3, 1);
        this.maskPaint = new Paint();
        this.maskPaint.setColor(typedArray.getColor(4, 0xB0000000));
        this.linePaint = new Paint();
        this.linePaint.setColor(lineColor);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        /* Set up the thumbs */
        final Drawable defaultThumbDrawable = typedArray.getDrawable(0);
        final Drawable rightThumbDrawable = typedArray.getDrawable(5);
        // Without a drawable the side thumbs are solid bars in the line color.
        leftThumb =
                new Thumb(
                        context,
                        thumbWidth,
                        defaultThumbDrawable != null ? defaultThumbDrawable : new ColorDrawable(lineColor), true);
        rightThumb =
                new Thumb(
                        context,
                        thumbWidth,
                        rightThumbDrawable != null ? rightThumbDrawable
                                : defaultThumbDrawable != null ? defaultThumbDrawable : new ColorDrawable(lineColor), true);
        // The seeker is 5 px wide and red when no thumb drawable is given.
        seekerThumb =
                new Thumb(
                        context,
                        5,
                        defaultThumbDrawable != null ? defaultThumbDrawable : new ColorDrawable(Color.RED), false);

        // setTickCount must come first: the bounds check and the default end index both read
        // tickCount.
        setTickCount(typedArray.getInteger(8, 100));
        setSelectedIndices(selectedIndexStart, typedArray.getInteger(6, tickCount));

        // give resources back to the pool
        typedArray.recycle();

        // create views
        addView(seekerThumb);
        addView(leftThumb);
        addView(rightThumb);

        // enable onDraw for the mask
        setWillNotDraw(false);
    }

    /**
     * Returns true if the tickCount is greater than 1.
     */
    private static boolean isValidTickCount(int tickCount) {
        return tickCount > 1;
    }

    /**
     * Drags the left thumb by xOffset. A move that would leave the track or come within thumbWidth
     * of the right thumb is dropped whole, not clamped. The listener fires only when the nearest
     * tick changes.
     */
    private void moveLeftThumb(int xOffset) {
        float newX = leftThumb.getX() + xOffset;
        float length = getIntervalLength();
        // minValue / stepSize is integer division before scaling; with width 420, thumbWidth 20
        // and 100 ticks, length is 4, minX 0 and maxX 400.
        float minX = this.minValue / stepSize * length;
        float maxX = maxValue / stepSize * length;
        if (newX > minX && newX < maxX && newX < rightThumb.getX() - thumbWidth) {
            leftThumb.setX(newX);
            int newIndex = indexForPosition(newX);
            if (leftThumb.getIndex() != newIndex) {
                leftThumb.setIndex(newIndex);
                notifyRangeChanged();
            }
        }
    }

    /**
     * Mirror of moveLeftThumb: the new x must stay inside the track and more than thumbWidth right
     * of the left thumb.
     */
    private void moveRightThumb(int xOffset) {
        float newX = rightThumb.getX() + xOffset;
        float length = getIntervalLength();
        float minX = minValue / stepSize * length;
        float maxX = maxValue / stepSize * length;
        if (newX > minX && newX < maxX && newX > leftThumb.getX() + thumbWidth) {
            rightThumb.setX(newX);
            int newIndex = indexForPosition(newX);
            if (rightThumb.getIndex() != newIndex) {
                rightThumb.setIndex(newIndex);
                notifyRangeChanged();
            }
        }
    }

    /**
     * Moves the seeker thumb. The seeker thumb is only draggable between
     * the existing bounds of the two other thumbs. It does not trigger
     * the {@link #notifyRangeChanged()}.
     *
     * @param xOffset how far we've dragged the thumb.
     */
    private void moveSeeker(int xOffset) {
        float newX = seekerThumb.getX() + xOffset;
        float length = getIntervalLength();
        float minX = minValue / stepSize * length;
        float maxX = maxValue / stepSize * length;
        // The seeker must also stay right of the left thumb's right edge and left of the right
        // thumb's x.
        if (newX > minX && newX < maxX && newX > leftThumb.getX() + thumbWidth && newX < rightThumb.getX()) {
            seekerThumb.setX(newX);
            int newIndex = indexForPosition(newX);
            if (seekerThumb.getIndex() != newIndex) {
                seekerThumb.setIndex(newIndex);
            }
        }
    }

    /**
     * Pixels per tick; 0 while the view is narrower than one thumb, e.g. before measurement.
     */
    private float getIntervalLength() {
        return getRangeLength() / tickCount;
    }

    /**
     * One thumb width is excluded so a thumb at the last tick still fits: 420 - 20 = 400.
     */
    private float getRangeLength() {
        int availableWidth = getMeasuredWidth();
        if (availableWidth < thumbWidth) {
            return 0f;
        }
        return (availableWidth - thumbWidth);
    }

    /**
     * Both positions are checked first so the range never moves half-way. The right thumb moves
     * first; as both shift by the same offset, the inner gap checks then only need the current gap
     * to exceed thumbWidth.
     */
    private void moveBothThumbs(int xOffset) {
        float rightX = rightThumb.getX() + xOffset;
        float leftX = leftThumb.getX() + xOffset;
        float length = getIntervalLength();
        float minX = minValue / stepSize * length;
        float maxX = maxValue / stepSize * length;
        if (rightX > minX && rightX < maxX && rightX > leftThumb.getX() + thumbWidth
                && leftX > minX && leftX < maxX && leftX < rightThumb.getX() - thumbWidth) {
            moveRightThumb(xOffset);
            moveLeftThumb(xOffset);
        }
    }

    /**
     * Reports percentages over the track minus one thumb width. With length 4, 100 ticks and a 20
     * px left thumb, width = 400 - 20 = 380; left x 0 gives 0 and right x 400 gives (400 - 20) /
     * 380 * 100 = 100.
     */
    private void notifyRangeChanged() {
        if (rangeListener != null) {
            float length = getIntervalLength();
            float padding = leftThumb.getWidth();
            float left = leftThumb.getX() + leftThumb.getWidth();
            float width = ((maxValue / stepSize * length) + leftThumb.getWidth()) - leftThumb.getWidth() - padding;
            rangeListener.onRangeChanged(this, ((left - leftThumb.getWidth()) / width) * 100, ((rightThumb.getX() - leftThumb.getWidth()) / width) * 100);
        }
    }

    /**
     * Keeps the left index at least one tick below the right index.
     */
    private void snapLeftThumb() {
        int newLeftIndex = indexForPosition(leftThumb.getX());
        int rightIndex = rightThumb.getIndex();

        if (newLeftIndex >= rightIndex) { // prevent stacking.
            newLeftIndex = rightIndex - 1;
        }

        if (snapThumb(leftThumb, newLeftIndex)) {
            notifyRangeChanged();
        }
        leftThumb.setPressed(false);
    }

    /**
     * Keeps the right index at least one tick above the left index.
     */
    private void snapRightThumb() {
        int rightIndex = indexForPosition(rightThumb.getX());
        int leftIndex = leftThumb.getIndex();

        if (rightIndex <= leftIndex) { // prevent stacking.
            rightIndex = leftIndex + 1;
        }

        if (snapThumb(rightThumb, rightIndex)) {
            notifyRangeChanged();
        }
        rightThumb.setPressed(false);
    }

    private void snapSeeker() {
        int seekerIndex = indexForPosition(seekerThumb.getX());
        int leftIndex = leftThumb.getIndex();

        if (seekerIndex <= leftIndex) { // prevent stacking.
            seekerIndex = leftIndex + 1;
        }

        snapThumb(seekerThumb, seekerIndex);
        seekerThumb.setPressed(false);
    }

    /**
     * Snap the thumb to the nearest index
     */
    private boolean snapThumb(final Thumb thumb, final int index) {
        // set to nearest index
        thumb.setX(index * getIntervalLength());

        // The position is reset even when the index is unchanged, which is how thumbs realign
        // after a resize; only an index change returns true.
        if (thumb.getIndex() != index) {
            // set the new value
            thumb.setIndex(index);

            // notify the listener the value has changed
            return true;
        }

        return false;
    }

    /** Returns the index of the tick closest to the given x position. */
    public int indexForPosition (float xPosition) {
        // Rounds to the nearest tick: x 101 with length 4 gives 25.25, so index 25.
        return Math.round(xPosition / getIntervalLength());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();
        final int thumbWidth = leftThumb.getMeasuredWidth();
        final float mLeftThumbX = leftThumb.getX();
        final float mRightThumbX = rightThumb.getX();

        // Drawn after the children, so the lines lie over the thumbs; they run from the centre of
        // the left thumb to the centre of the right thumb, lineSize thick.
        canvas.drawRect(mLeftThumbX + thumbWidth / 2, 0, mRightThumbX + thumbWidth / 2, lineSize, linePaint);
        canvas.drawRect(mLeftThumbX + thumbWidth / 2, height - lineSize, mRightThumbX + thumbWidth / 2, height, linePaint);
    }

    public int getLeftIndex() {
        return leftThumb.getIndex();
    }

    public int getRightIndex() {
        return rightThumb.getIndex();
    }

    /**
     * Each index must be within 0..tickCount inclusive; their relative order is not checked here.
     */
    public void setSelectedIndices(int leftThumbIndex, int rightThumbIndex) {
        if (isOutOfBounds(leftThumbIndex, rightThumbIndex)) {
            throw new IllegalArgumentException("Thumb index left " + leftThumbIndex + ", or right " + rightThumbIndex
                    + " is out of bounds. Check that it is greater than the minimum (" + minValue + ")"
                    + " and less than the maximum value (" + maxValue + ")");
        }

        // Update view, if they have not been set before
        if (leftThumb.getIndex() != leftThumbIndex) {
            snapThumb(leftThumb, leftThumbIndex);
        }

        if (rightThumb.getIndex() != rightThumbIndex) {
            snapThumb(rightThumb, rightThumbIndex);
        }
        invalidate();
    }

    /**
     * Checks if an index is out of bounds. An index is determined to be out of bounds if the
     * index is less than 0 or greater than the tick count
     *
     * @param leftThumbIndex  left thumb's index
     * @param rightThumbIndex right thumb's index
     * @return true if the given index is out of bounds
     */
    private boolean isOutOfBounds(int leftThumbIndex, int rightThumbIndex) {
        return (leftThumbIndex < 0) || (leftThumbIndex > tickCount) ||
                (rightThumbIndex < 0) || (rightThumbIndex > tickCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float leftX = leftThumb.getX();
        final float height = getMeasuredHeight();
        final float rightX = rightThumb.getX();
        final float width = getMeasuredWidth();

        // onDraw runs before the children are drawn, so the mask lies beneath the thumbs; each
        // side is skipped when its thumb sits at the track end.
        if (leftX > 0) {
            canvas.drawRect(0f, 0f, leftX + (thumbWidth / 2), height, maskPaint);
        }
        if (rightX < width - thumbWidth) {
            canvas.drawRect(rightX + (thumbWidth / 2), 0f, width, height, maskPaint);
        }
    }

    /**
     * Both side thumbs are laid out at the origin; their horizontal place comes only from setX.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int width = leftThumb.getMeasuredWidth();
        final int height = leftThumb.getMeasuredHeight();

        leftThumb.layout(0, 0, width, height);
        rightThumb.layout(0, 0, width, height);
        seekerThumb.layout(0, 0, seekerThumb.getMeasuredWidth(), height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set width to available size
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Forces an exact width so the track always spans the full available size.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        // let super classes the dirty work
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // measure thumbs
        leftThumb.measure(widthMeasureSpec, heightMeasureSpec);
        rightThumb.measure(widthMeasureSpec, heightMeasureSpec);
        seekerThumb.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Interval length depends on width, so the thumbs are re-snapped to their indices at the new
     * scale; the seeker goes to tick 50 on first sizing and keeps its tick afterwards, never past the
     * last tick.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        snapThumb(leftThumb, leftThumb.getIndex());
        snapThumb(rightThumb, rightThumb.getIndex());
        snapThumb(seekerThumb, Math.min(oldw == 0 ? 50 : seekerThumb.getIndex(), tickCount));
    }

    /**
     * On down, a hit on the left thumb, then the right thumb, then the seeker is tested; a touch
     * elsewhere presses both side thumbs so the whole range drags. Moves are ignored until they
     * pass touchSlop, then applied as the offset since the last event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        // get touch location
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = downX;
                dragging = (false);

                if (!leftThumb.isPressed() && leftThumb.isInTargetZone(x, y)) {
                    // move left thumb to front to handle any possible overlaps
                    leftThumb.setPressed(true);
                } else if (!rightThumb.isPressed() && rightThumb.isInTargetZone(x, y)) {
                    // move right thumb to front to handle any possible overlaps
                    rightThumb.setPressed(true);
                } else if (!seekerThumb.isPressed() && seekerThumb.isInTargetZone(x, y)) {
                    seekerThumb.setPressed(true);
                } else {
                    leftThumb.setPressed(true);
                    rightThumb.setPressed(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    dragging = true;
                }

                // only process move events if we are dragging the thumbs
                if (!dragging) {
                    lastX = x;
                    return false;
                }

                final int xOffset = x - lastX;

                // With both side thumbs pressed, neither of the first two branches matches, and
                // the range moves as a whole unless the seeker is pressed.
                if (leftThumb.isPressed() && !rightThumb.isPressed()) {
                    // prevent the parent (scroll view) from taking over while we are sliding
                    getParent().requestDisallowInterceptTouchEvent(true);

                    moveLeftThumb(xOffset);
                    invalidate();
                } else if (rightThumb.isPressed() && !leftThumb.isPressed()) {
                    // prevent the parent (scroll view) from taking over while we are sliding
                    getParent().requestDisallowInterceptTouchEvent(true);

                    moveRightThumb(xOffset);
                    invalidate();
                } else if (seekerThumb.isPressed()) {
                    // prevent the parent (scroll view) from taking over while we are sliding
                    getParent().requestDisallowInterceptTouchEvent(true);

                    moveSeeker(xOffset);
                    invalidate();
                } else {
                    moveBothThumbs(xOffset);
                    invalidate();
                }

                lastX = x;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                lastX = 0;
                downX = 0;
                // allow the parent (scroll view) to resume normal action
                getParent().requestDisallowInterceptTouchEvent(false);

                // On release the dragged thumb snaps to its nearest tick; a whole-range drag snaps
                // left first, then right against the left's new index.
                if (leftThumb.isPressed() && !rightThumb.isPressed()) {
                    snapLeftThumb();
                    invalidate();
                } else if (rightThumb.isPressed() && !leftThumb.isPressed()) {
                    snapRightThumb();
                    invalidate();
                } else if (seekerThumb.isPressed()) {
                    snapSeeker();
                    invalidate();
                } else {
                    snapLeftThumb();
                    snapRightThumb();
                }

                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Sets the left thumb's drawable.
     *
     * @param drawable The left thumb drawable.
     */
    public void setLeftThumbDrawable(Drawable drawable) {
        leftThumb.setThumbDrawable(drawable);
    }

    /**
     * Sets the line color.
     *
     * @param color The line color.
     */
    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    /**
     * Sets the line size.
     *
     * @param value The line size in pixels.
     */
    public void setLineSize(float value) {
        lineSize = value;
    }

    /**
     * Sets the mask color.
     *
     * @param color The mask color.
     */
    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    /**
     * Sets the right thumb's drawable.
     *
     * @param drawable The right thumb drawable.
     */
    public void setRightThumbDrawable(Drawable drawable) {
        rightThumb.setThumbDrawable(drawable);
    }

    /**
     * Sets the index of the seeker thumb. This is a float between 0-100 (percent).
     *
     * @param percentage the percentage of the timeline the seeker should be at (0-100).
     */
    public void setSeekerIndex(float percentage) {
        // Maps 0-100 onto the same track as notifyRangeChanged and centres the seeker on it: with
        // width 380, a 20 px thumb and a 5 px seeker, 50 gives 20 + 190 - 2 = 208.
        float length = getIntervalLength();
        float padding = leftThumb.getWidth();
        float left = leftThumb.getWidth();
        float width = ((maxValue / stepSize * length) + leftThumb.getWidth()) - leftThumb.getWidth() - padding;
        float x = left + width * percentage / 100f;
        float y = getMeasuredWidth();
        float centeredX = x - (seekerThumb.getWidth() / 2);
        seekerThumb.setX(centeredX);
        seekerThumb.setIndex(indexForPosition(centeredX));
    }

    /**
     * Sets the width of the left and right thumbs.
     *
     * @param thumbWidth the thumb width in pixels
     */
    public void setThumbWidth(int thumbWidth) {
        // Also changes the minimum gap used by the drag checks.
        this.thumbWidth = thumbWidth;
        leftThumb.setThumbWidth(thumbWidth);
        rightThumb.setThumbWidth(thumbWidth);
    }

    /**
     * Sets the maximum value; the resulting number of ticks must be greater than 1.
     *
     * @param tickCount the maximum value
     */
    public void setTickCount(int tickCount) {
        // The argument is the maximum value; ticks = (value - minValue) / stepSize, so 100 gives
        // 100 ticks. Fewer than 2 throws, and the right thumb is reset to the last tick.
        final int calcTickCount = (tickCount - minValue) / stepSize;
        if (isValidTickCount(calcTickCount)) {
            maxValue = tickCount;
            this.tickCount = calcTickCount;
            rightThumb.setIndex(calcTickCount);
        } else {
            throw new IllegalArgumentException("tickCount less than 2; invalid tickCount.");
        }
    }
    /**
     * One handle of the slider: a view drawing its drawable over its whole size, thumbWidth wide
     * and as tall as the slider. It remembers the tick index it stands on. Side thumbs take touches
     * a thumb width either side of them, the seeker only on itself.
     */
    private static class Thumb extends View {

        private Drawable thumbDrawable;
        private int thumbWidth;
        private final boolean wideTouchZone;
        private int index;

        Thumb(Context context, int thumbWidth, Drawable drawable, boolean wideTouchZone) {
            super(context);
            this.thumbWidth = thumbWidth;
            this.thumbDrawable = drawable;
            this.wideTouchZone = wideTouchZone;
        }

        int getIndex() {
            return index;
        }

        void setIndex(int index) {
            this.index = index;
        }

        void setThumbDrawable(Drawable drawable) {
            thumbDrawable = drawable;
            invalidate();
        }

        void setThumbWidth(int thumbWidth) {
            this.thumbWidth = thumbWidth;
            requestLayout();
        }

        /**
         * x and y are in the slider's coordinates; only x is tested, the thumb spans the height.
         */
        boolean isInTargetZone(int x, int y) {
            float margin = wideTouchZone ? thumbWidth : 0;
            return x >= getX() - margin && x <= getX() + thumbWidth + margin;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(thumbWidth, MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (thumbDrawable != null) {
                thumbDrawable.setBounds(0, 0, getWidth(), getHeight());
                thumbDrawable.draw(canvas);
            }
        }
    }
}
