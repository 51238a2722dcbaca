// Stand-in for SmileRating: five faces from terrible to great; a tap picks one, the view keeps it
// as a rating of 1 to 5 (0 before any pick) and reports it to the listener.
package com.hsalf.smilerating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SmileRating extends View {
    public interface OnRatingSelectedListener {
        void onRatingSelected(int level, boolean reselected);
    }

    public static final int NONE = -1, TERRIBLE = 0, BAD = 1, OKAY = 2, GOOD = 3, GREAT = 4;
    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF43A047};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedSmile = NONE;
    private OnRatingSelectedListener listener;

    public SmileRating(Context context) {
        super(context);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRatingSelectedListener(OnRatingSelectedListener listener) {
        this.listener = listener;
    }

    /** 1 (terrible) to 5 (great), or 0 when no face is picked. */
    public int getRating() {
        return selectedSmile + 1;
    }

    public void setSelectedSmile(int smile) {
        boolean reselected = smile == selectedSmile;
        selectedSmile = smile;
        invalidate();
        if (listener != null && smile != NONE) listener.onRatingSelected(smile + 1, reselected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = Math.round(5 * 56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(width / 5, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0) {
            setSelectedSmile(Math.max(0, Math.min(4, (int) (event.getX() * 5 / getWidth()))));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / 5f, r = Math.min(cell, getHeight()) * 0.4f;
        for (int i = 0; i < 5; i++) {
            float cx = cell * i + cell / 2, cy = getHeight() / 2f;
            float scale = i == selectedSmile ? 1f : 0.8f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selectedSmile == NONE || i == selectedSmile ? COLORS[i] : Color.LTGRAY);
            canvas.drawCircle(cx, cy, r * scale, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx - r * scale / 3, cy - r * scale / 4, r * scale / 10, paint);
            canvas.drawCircle(cx + r * scale / 3, cy - r * scale / 4, r * scale / 10, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * scale / 10);
            float mouth = r * scale / 2, curve = (i - 2) * mouth / 4;
            RectF arc = new RectF(cx - mouth, cy + r * scale / 4 - Math.abs(curve), cx + mouth, cy + r * scale / 4 + Math.abs(curve));
            if (i == 2) canvas.drawLine(cx - mouth, cy + r * scale / 3, cx + mouth, cy + r * scale / 3, paint);
            else canvas.drawArc(arc, curve > 0 ? 0 : 180, 180, false, paint);
        }
    }
}
