package com.welvivia.aroundme.Views.scribbles.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical strip of colours, from white at the top through the hues to black at the bottom.
 * Touching or sliding along it picks the colour under the finger, marked by a ring.
 */
public class VerticalSlideColorPicker extends View {

    public interface ColorPickListener {
        void onColorChanged(int color);
    }

    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.BLACK};

    private final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF strip = new RectF();
    private ColorPickListener listener;
    private float selectedY = -1;

    public VerticalSlideColorPicker(Context context) {
        this(context, null);
    }

    public VerticalSlideColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangeListener(ColorPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = w / 4f;
        strip.set(inset, inset, w - inset, h - inset);
        stripPaint.setShader(new LinearGradient(0, strip.top, 0, strip.bottom, COLORS, null, Shader.TileMode.CLAMP));
    }

    /**
     * The colour at y, blended between the two neighbouring stops of COLORS.
     */
    int colorAt(float y) {
        float fraction = Math.max(0f, Math.min(1f, (y - strip.top) / Math.max(1f, strip.height())));
        float position = fraction * (COLORS.length - 1);
        int index = Math.min((int) position, COLORS.length - 2);
        float t = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = strip.width() / 2f;
        canvas.drawRoundRect(strip, radius, radius, stripPaint);
        if (selectedY >= 0) {
            canvas.drawCircle(strip.centerX(), selectedY, strip.width(), markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: a touch picks at once
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                selectedY = Math.max(strip.top, Math.min(strip.bottom, event.getY()));
                if (listener != null) listener.onColorChanged(colorAt(selectedY));
                invalidate();
                return true;
            default:
                return false;
        }
    }
}
