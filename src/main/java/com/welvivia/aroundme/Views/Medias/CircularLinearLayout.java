/*
 * Draws a LinearLayout clipped to a rounded rectangle with four separately configurable radii,
 * delegating the clipping to RoundedCornerClipper. On pre-Lollipop devices the clip is applied in
 * onDraw, which is why drawing is enabled in the constructor; otherwise it is applied in
 * dispatchDraw after the children are drawn.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.Views.RoundedCornerClipper;

public class CircularLinearLayout extends LinearLayout {

    RoundedCornerClipper clipper;
    /**
     * Defaults to all zeros, so when attrs is null the clipper receives four zero radii.
     */
    float[] cornerRadii = new float[4];

    public CircularLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!clipper.isPreLollipop()) {
            clipper.clipToRoundRect(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clipper.isPreLollipop()) {
            clipper.clipToRoundRect(canvas);
        }
    }

    public CircularLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.CircularLinearLayout, 0, 0);
            // Missing attributes default to 20 px. Styleable indices 2, 3, 0 and 1 are passed to
            // setCornerRadii in that order.
            cornerRadii[0] = typedArray.getDimension(2, 20);
            cornerRadii[1] = typedArray.getDimension(3, 20);
            cornerRadii[2] = typedArray.getDimension(0, 20);
            cornerRadii[3] = typedArray.getDimension(1, 20);
            typedArray.recycle();
        }

        clipper = new RoundedCornerClipper(this);
        clipper.setCornerRadii(cornerRadii[0], cornerRadii[1], cornerRadii[2], cornerRadii[3]);

        if (clipper.isPreLollipop()) {
            // Without this call a LinearLayout with no background skips onDraw, and the
            // pre-Lollipop clip would never run.
            setWillNotDraw(false);
        }
    }
}
