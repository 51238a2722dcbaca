/*
 * Base for canvas items whose placement lives in a shared EntityPaint model, which holds position
 * as fractions of the canvas size plus rotation, user scale and a flip flag. updateMatrix turns
 * that model and the current canvas size into a Matrix from item pixels to canvas pixels. draw
 * refreshes the canvas size and rebuilds that matrix, then has the subclass paint its content,
 * adding a border when the item is selected. contains rebuilds the same matrix to hit-test a point
 * against the mapped outline, and moveCenterTo writes moves back into the model as fractional
 * offsets.
 */
package com.welvivia.aroundme.Views.scribbles.widget.entity;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.welvivia.aroundme.Views.scribbles.model.EntityPaint;

public abstract class MotionEntity {

    protected final EntityPaint parent;
    protected final Matrix matrix = new Matrix();
    /**
     * Scratch buffer for the mapped outline, reused by drawBorder and contains so neither
     * allocates.
     */
    private final float[] transformedCorners = new float[5 * 2];
    /**
     * Reused corner points for the two-triangle test in contains.
     */
    private final PointF topLeft = new PointF();
    private final PointF topRight = new PointF();
    private final PointF bottomLeft = new PointF();
    private final PointF bottomRight = new PointF();

    /**
     * Outline in item pixels, filled by subclasses as top-left, top-right, bottom-right,
     * bottom-left. A fifth pair left at (0,0) repeats the top-left so drawBorder can close the
     * loop.
     */
    protected final float[] corners = new float[5 * 2];
    protected int canvasWidth;
    protected int canvasHeight;
    /**
     * Fit factor from item pixels to canvas pixels. getCenter reads the last value set, so it
     * reflects the canvas size from the latest update.
     */
    protected float scale;
    private boolean selected;
    public Paint borderPaint = new Paint();

    public MotionEntity(EntityPaint update, int canvasWidth, int canvasHeight) {
        parent = update;

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    private static float orientation(PointF p, PointF q, PointF r) {
        return crossProduct(p.x, p.y, q.x, q.y, r.x, r.y);
    }

    /**
     * Returns the z component of (p - r) x (q - r). Its sign tells which side of the line through
     * q and r the point p lies on, and it is zero when the three points are collinear.
     */
    private static float crossProduct(float p0, float p1, float q0, float q1, float r0, float r1) {
        return (p0 - r0) * (q1 - r1) - (q0 - r0) * (p1 - r1);
    }

    /**
     * Each drawLines call takes 8 floats, which is two segments: points 0-1 and 2-3 first, then
     * 1-2 and 3-4, where point 4 closes the shape.
     */
    private void drawBorder(final Canvas canvas) {
        matrix.mapPoints(transformedCorners, corners);
        canvas.drawLines(transformedCorners, 0, 8, borderPaint);
        canvas.drawLines(transformedCorners, 2, 8, borderPaint);
    }

    private boolean isSelected() { return selected; }

    /**
     * A point is inside when all three signs match, whatever the winding, and a zero counts as
     * non-negative. For example, with (2,2) against (0,0), (10,0), (0,10), the three values are
     * 20, 60 and 20, so the point is inside.
     */
    public static boolean isPointInTriangle(PointF point, PointF a, PointF b, PointF c) {
        final float orientation12 = orientation(point, a, b);
        final float orientation23 = orientation(point, b, c);
        final float orientation31 = orientation(point, c, a);

        final boolean orientation12Neg = orientation12 < 0;
        final boolean orientation23Neg = orientation23 < 0;
        final boolean orientation31Neg = orientation31 < 0;

        return orientation12Neg == orientation23Neg && orientation23Neg == orientation31Neg;
    }

    /**
     * The model's x,y give the top-left as canvas fractions, and half the fitted size is added to
     * reach the center. For example, x=0.1 on a 1000-px canvas with a 500-px item at scale 2 gives
     * 100 + 500 = 600.
     */
    public PointF getCenter() {
        final float x = parent.getX() * canvasWidth;
        final float y = parent.getY() * canvasHeight;

        final float centerX = x + getItemWidth() * scale * 0.5F;
        final float centerY = y + getItemHeight() * scale * 0.5F;

        return new PointF(centerX, centerY);
    }

    public float getCenterX() {
        final float x = parent.getX() * canvasWidth;
        final float centerX = x + getItemWidth() * scale * 0.5F;
        return centerX;
    }

    public float getCenterY() {
        final float y = parent.getY() * canvasHeight;
        final float centerY = y + getItemHeight() * scale * 0.5F;
        return centerY;
    }

    /**
     * The canvas size is taken each frame so a resized view refits the item before the matrix is
     * rebuilt.
     */
    public final void draw(final Canvas canvas, final Paint drawingPaint) {
        this.canvasWidth = canvas.getWidth();
        this.canvasHeight = canvas.getHeight();

        updateMatrix();

        canvas.save();

        drawContent(canvas, drawingPaint);
        if (isSelected()) {
            // The border borrows the drawing paint's alpha for this draw only, and the saved value
            // is restored afterward.
            final int alpha = borderPaint.getAlpha();
            if (drawingPaint != null) {
                borderPaint.setAlpha(drawingPaint.getAlpha());
            }
            drawBorder(canvas);
            borderPaint.setAlpha(alpha);
        }

        canvas.restore();
    }

    public abstract int getItemWidth();

    public abstract int getItemHeight();

    protected abstract void drawContent(Canvas canvas, Paint drawingPaint);

    @Override
    protected void finalize() {
        try {
            recycle();
        } finally {
        }
    }

    public void recycle() {
        // empty implementation
    }

    public EntityPaint getScribble() {
        return parent;
    }

    /**
     * The pixel offset is converted into canvas fractions, the units the model stores. For
     * example, moving a center from 600 to 700 on a 1000-px canvas posts 0.1.
     */
    public void moveCenterTo(PointF moveToPoint) {
        final PointF currentCenterPoint = getCenter();
        final float relativeLeft = moveToPoint.x - currentCenterPoint.x;
        final float relativeTop = moveToPoint.y - currentCenterPoint.y;

        parent.postTranslate(relativeLeft * 1.0f / canvasWidth, relativeTop * 1.0f / canvasHeight);
    }

    public void centerInCanvas() {
        moveCenterTo(new PointF(canvasWidth * 0.5f, canvasHeight * 0.5f));
    }

    public boolean contains(final PointF point) {
        // The matrix is rebuilt so the test uses the current model, and the mapped quad is then
        // split along the top-left to bottom-right diagonal.
        updateMatrix();
        matrix.mapPoints(transformedCorners, corners);

        topLeft.x = transformedCorners[0];
        topLeft.y = transformedCorners[1];

        topRight.x = transformedCorners[2];
        topRight.y = transformedCorners[3];

        bottomRight.x = transformedCorners[4];
        bottomRight.y = transformedCorners[5];

        bottomLeft.x = transformedCorners[6];
        bottomLeft.y = transformedCorners[7];

        return isPointInTriangle(point, topLeft, topRight, bottomRight) ||
                isPointInTriangle(point, this.topLeft, bottomLeft, bottomRight);
    }

    public void setBorderPaint(Paint paint) {
        borderPaint = paint;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void refresh() {

    }

    /**
     * The pre-calls compose in reverse, so a point is fit-scaled, moved to its top-left position,
     * then rotated and user-scaled about the center.
     */
    protected void updateMatrix() {
        matrix.reset();
        final float widthScaleFactor = canvasWidth * 1.0f / getItemWidth();
        final float heightScaleFactor = canvasHeight * 1.0f / getItemHeight();
        scale = Math.min(widthScaleFactor, heightScaleFactor);

        final float x = parent.getX() * canvasWidth;
        final float y = parent.getY() * canvasHeight;

        final float centerX = x + getItemWidth() * scale * 0.5F;
        final float centerY = y + getItemHeight() * scale * 0.5F;

        float rotation = parent.getRotationInDegrees();
        float scaleX = parent.getScale();
        float scaleY = parent.getScale();

        // flip layer
        if (parent.isFlipped()) {
            // Negating the angle alongside the mirror makes the result equal to mirroring first
            // and then rotating by the model's angle.
            rotation = -rotation;
            scaleX = -scaleX;
        }

        matrix.preScale(scaleX, scaleY, centerX, centerY);
        matrix.preRotate(rotation, centerX, centerY);
        matrix.preTranslate(x, y);
        matrix.preScale(scale, scale);
    }

}
