/*
 * Renders a style's text into a bitmap as wide as the canvas and moves it like an image. The
 * constructor and refresh both call rebuild, which lays out the text, reuses or replaces the
 * bitmap, and resets the outline corners; on refresh it also moves the item so its center stays
 * where it was.
 */
package com.welvivia.aroundme.Views.scribbles.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.welvivia.aroundme.Views.scribbles.model.TextEntityStyle;

public class TextEntity extends MotionEntity {

    private Bitmap bitmap;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TextEntity(TextEntityStyle layer, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);

        rebuild(false);
    }

    /**
     * The font size is a fraction of the canvas width. The bitmap height is the text height but at
     * least 13% of the canvas height. For example, 60-px text on a 1000-px canvas gets a 130-px
     * bitmap, and the text is shifted down 35 px to center it.
     */
    private Bitmap renderText(final TextEntityStyle entityStyle, final Bitmap bitmap) {
        int width = this.canvasWidth;

        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setTextSize(entityStyle.getFont().getSize() * this.canvasWidth);
        textPaint.setColor(entityStyle.getFont().getColor());

        StaticLayout staticLayout = new StaticLayout(entityStyle.getText(), textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
        int height = staticLayout.getHeight();
        int heightPart = this.canvasHeight;
        final float heightScaleFactor = height * 1.0f / heightPart;
        height = (int) (heightPart * Math.max(0.13f, heightScaleFactor));
        Bitmap returnBitmap = bitmap;
        // A bitmap of the same size is cleared and redrawn in place, while any other size gets a
        // new bitmap.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            returnBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(returnBitmap);
        canvas.save();
        if (staticLayout.getHeight() < height) {
            int y = (height - staticLayout.getHeight()) / 2;
            canvas.translate(0, y);
        }
        staticLayout.draw(canvas);
        canvas.restore();
        return returnBitmap;
    }

    private void rebuild(boolean keepCenter) {
        // The center is read while the old bitmap still sets the item size, so refresh can move
        // the new bitmap's center back to it.
        final PointF anchor = getCenter();
        final Bitmap created = renderText(getScribble(), bitmap);

        // The old bitmap is recycled only when renderText returned a different object.
        if (bitmap != null && bitmap != created && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = created;

        final float width = this.bitmap.getWidth();
        final float height = this.bitmap.getHeight();
        final float widthScaleFactor = canvasWidth * 1.0f / width;
        // The bitmap matches the canvas width, so this is 1 unless the canvas has since resized.
        scale = widthScaleFactor;


        corners[0] = 0.0F;
        corners[1] = 0.0F;
        corners[2] = width;
        corners[3] = 0.0F;
        corners[4] = width;
        corners[5] = height;
        corners[6] = 0.0F;
        corners[7] = height;
        corners[8] = 0.0F;
        corners[8] = 0.0F;

        if (keepCenter) {
            moveCenterTo(anchor);
        }
    }

    @Override
    protected void drawContent(Canvas canvas, Paint drawingPaint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, drawingPaint);
        }
    }

    @Override
    public int getItemHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    @Override
    public int getItemWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    public void refresh() {
        rebuild(true);
    }

    @Override
    public TextEntityStyle getScribble() {
        return (TextEntityStyle) parent;
    }

}
