/*
 * Wraps a bitmap as a movable, rotatable canvas item. The constructor fits the bitmap to the
 * canvas and records its outline in bitmap pixels, and the base class uses the bitmap's size for
 * drawing and hit tests.
 */
package com.welvivia.aroundme.Views.scribbles.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welvivia.aroundme.Views.scribbles.model.EntityPaint;

public class ImageEntity extends MotionEntity {

    private final Bitmap bitmap;

    public ImageEntity(EntityPaint entityPaint, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(entityPaint, canvasWidth, canvasHeight);

        this.bitmap = bitmap;
        final float width = bitmap.getWidth();
        final float height = bitmap.getHeight();
        final float widthScaleFactor = canvasWidth * 1.0f / width;
        final float heightScaleFactor = canvasHeight * 1.0f / height;

        // The smaller ratio keeps the whole bitmap inside the canvas. For example, a 2000x1000
        // bitmap on a 1000x1000 canvas gets min(0.5, 1.0) = 0.5.
        this.scale = Math.min(widthScaleFactor, heightScaleFactor);
        // Corners run clockwise from the top-left as x,y pairs.
        corners[0] = 0.0f;
        corners[1] = 0.0f;
        corners[2] = width;
        corners[3] = 0.0f;
        corners[4] = width;
        corners[5] = height;
        corners[6] = 0.0f;
        corners[7] = height;
        corners[8] = 0.0f;
        corners[8] = 0.0f;
    }

    @Override
    public void drawContent(Canvas canvas, Paint drawingPaint) {
        canvas.drawBitmap(bitmap, matrix, drawingPaint);
    }

    @Override
    public int getItemHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getItemWidth() {
        return bitmap.getWidth();
    }

    @Override
    public void recycle() {
        // The check lets recycle be called more than once.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

}
