/*
 * Shows a RelativeLayout whose children are clipped to a rounded rectangle with one uniform
 * radius. The clip path is rebuilt in onSizeChanged. The layout can optionally measure itself with
 * the height spec in both dimensions.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.StyleableIds;

public class CircularRelativeLayout extends RelativeLayout {

    private final RectF rect = new RectF();
    private final Path clipPath = new Path();
    /**
     * Starts from the default dimension. When attrs are supplied, it is overwritten by styleable
     * index 0, which defaults to 4 px if that attribute is absent.
     */
    int cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_corner_radius);

    boolean widthSameAsHeight=false;

    public CircularRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring around the clip limits the rounded clip to the children's drawing.
        int checkpoint = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the height spec as the width spec makes the measured width follow the height.
        // For example, width EXACTLY 300 and height EXACTLY 120 measure as 120 by 120.
        if (widthSameAsHeight)
            super.onMeasure(heightMeasureSpec,heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    public CircularRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CircularRelativeLayout, 0, 0);
            // Read in pixels, so the radius here needs no dp conversion.
            cornerRadius = typedArray.getDimensionPixelSize(0, 4);
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.left = 0f;
        rect.top = 0f;
        rect.right = getWidth();
        rect.bottom = getHeight();
        clipPath.reset();
        // A radius change reaches the clip only through this rebuild, which runs on size changes.
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);
        clipPath.close();
    }

    public void setWidthSameAsHeight(boolean widthSameAsHeight) {
        // invalidate only redraws the view. The new measuring mode takes effect on the next
        // measure pass, which this call does not request.
        this.widthSameAsHeight = widthSameAsHeight;
        invalidate();
    }
}
