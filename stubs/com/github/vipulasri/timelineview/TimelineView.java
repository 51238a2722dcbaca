// Stand-in for TimelineView: a marker drawable with a line above it (start) and below it (end).
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    /** Line types: NORMAL has both lines, BEGIN no start line, END no end line, ONLYONE neither. */
    public static final int NORMAL = 0, BEGIN = 1, END = 2, ONLYONE = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable marker;
    private int startLineColor = Color.GRAY, endLineColor = Color.GRAY;
    private boolean showStartLine = true, showEndLine = true;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(Utils.dpToPx(2, context));
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setStartLine(int color, int viewType) {
        startLineColor = color;
        showStartLine = viewType == NORMAL || viewType == END;
        invalidate();
    }

    public void setEndLine(int color, int viewType) {
        endLineColor = color;
        showEndLine = viewType == NORMAL || viewType == BEGIN;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Utils.dpToPx(20, getContext());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth(), Utils.dpToPx(20, getContext()));
        int left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        float cx = getWidth() / 2f;
        if (showStartLine) {
            paint.setColor(startLineColor);
            canvas.drawLine(cx, 0, cx, top, paint);
        }
        if (showEndLine) {
            paint.setColor(endLineColor);
            canvas.drawLine(cx, top + size, cx, getHeight(), paint);
        }
        if (marker != null) {
            marker.setBounds(left, top, left + size, top + size);
            marker.draw(canvas);
        }
    }
}
