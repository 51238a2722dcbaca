/*
 * Renders a byte waveform as a chain of line segments, or a 2-pixel horizontal bar across the
 * middle when no waveform is set. onDraw reuses a float buffer of four entries per sample, fills
 * one x0,y0,x1,y1 segment for each pair of neighbouring samples, and hands the buffer to
 * Canvas.drawLines.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a waveform as connected line segments; without a waveform it draws
 * a flat line across the middle of the view.
 */
public class AroundVisualizerView extends View {
    private byte[] waveform;
    /**
     * Segment endpoints for drawLines. The array is reallocated only when it is shorter than four
     * floats per sample, and is reused on later draws.
     */
    private float[] points;
    private Rect bounds = new Rect();
    private Paint paint = new Paint();

    public AroundVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        waveform = null;

        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveform == null) {
            // The bar spans from height/2-1 to height/2+1, so it is 2 pixels tall and as wide as
            // the canvas.
            canvas.drawRect(0,    canvas.getHeight()/2-1, canvas.getWidth(), canvas.getHeight()/2+1, paint);
            return;
        }

        if (this.points == null || this.points.length < this.waveform.length * 4) {
            this.points = new float[this.waveform.length * 4];
        }

        bounds.set(0, 0, getWidth(), getHeight());

        for (int i = 0; i < this.waveform.length - 1; i++) {
            // Integer arithmetic spreads the samples evenly from x=0 to x=width. For example,
            // width 300 and 4 samples give x values 0, 100, 200, 300.
            this.points[i * 4] = this.bounds.width() * i / (this.waveform.length - 1);
            // Adding 128 and casting back to byte flips the sign bit, so a sample of 0x80 lands on
            // the centre line. With height 200 (half 100), byte 0 becomes -128 and maps to y=0;
            // byte -1 becomes 127 and maps to 100+99=199.
            this.points[i * 4 + 1] = this.bounds.height() / 2
                    + ((byte) (this.waveform[i] + 128)) * (this.bounds.height() / 2) / 128;
            this.points[i * 4 + 2] = this.bounds.width() * (i + 1) / (this.waveform.length - 1);
            this.points[i * 4 + 3] = this.bounds.height() / 2
                    + ((byte) (this.waveform[i + 1] + 128)) * (this.bounds.height() / 2) / 128;
        }
        canvas.drawLines(this.points, paint);
    }
}
