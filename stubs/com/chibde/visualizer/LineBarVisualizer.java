// Stand-in for LineBarVisualizer: bars that follow the waveform of an audio session, read with
// Android's Visualizer; flat bars when the session cannot be read.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class LineBarVisualizer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Visualizer visualizer;
    private byte[] waveform;
    private int bars = 50;

    public LineBarVisualizer(Context context) {
        this(context, null);
    }

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0, 150, 136));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDensity(float density) {
        bars = Math.max(1, (int) density);
        invalidate();
    }

    public void setPlayer(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                    waveform = bytes;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            visualizer = null;
        }
    }

    public Visualizer getVisualizer() {
        return visualizer;
    }

    public void release() {
        if (visualizer != null) visualizer.release();
        visualizer = null;
        waveform = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) bars, mid = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(1f, slot * 0.6f));
        for (int i = 0; i < bars; i++) {
            float level = 0.05f;
            if (waveform != null && waveform.length > 0) {
                int sample = (waveform[i * waveform.length / bars] & 0xff) - 128;
                level = Math.max(level, Math.abs(sample) / 128f);
            }
            float x = slot * i + slot / 2;
            canvas.drawLine(x, mid - level * mid, x, mid + level * mid, paint);
        }
    }
}
