/*
 * Image view that draws its drawable as a circle over a coloured disc, replacing the normal image
 * drawing. onDraw turns the drawable, or a default picture when none is set, into an ARGB_8888
 * bitmap, crops it round with cropToCircle, and draws it on a disc painted with borderPaint. The
 * disc colour comes from attribute 0 of its group and defaults to white. The diameter is the
 * smaller side of the view, set by onSizeChanged and refreshed in onDraw.
 */
package com.welvivia.aroundme.Views.Medias;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.StyleableIds;
import com.welvivia.aroundme.map.nearby.MapMarkerManager;

public class AroundCircularImageView extends ImageView {
    float borderWidth;
    private Paint borderPaint;
    int borderColor;
    private int diameter;

    public AroundCircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Scales the bitmap so its shorter side equals size, then keeps the top-left square of that
     * size, masked to a circle. Example: a 200x100 bitmap with size 50 gives scale 2, a 100x50
     * bitmap, and a 50x50 circular crop. If the width is at most size and the height is below it,
     * nothing is scaled and size becomes the bitmap width.
     */
    public static Bitmap cropToCircle(Bitmap bmp, int size) {

        if (!(bmp.getWidth() > size) && !(bmp.getHeight() >= size)) {
            size = bmp.getWidth();
        } else {
            float scale = ((float) Math.min(bmp.getWidth(), bmp.getHeight()) / (float) size);
            bmp = Bitmap.createScaledBitmap(bmp, (int) ((float) bmp.getWidth() / scale), (int) ((float) bmp.getHeight() / scale), false);
        }
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the output to transparent so that only the masked circle ends up opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // The circle acts as a mask: with SRC_IN the bitmap is kept only where the circle was
        // drawn, so only the paint's alpha matters, not its hue.
        canvas.drawCircle((float) size / 2 + 0.0f, (float) size / 2 + 0.0f, size / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);

        return output;
    }

    void initBorder(Context context) {

        // The border width starts at 0, so the disc radius is half the diameter and the image
        // covers it completely.
        borderWidth = 0.0f;
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        setBorderColor(borderColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (!isInEditMode()) {
            // In edit mode the diameter keeps the value set by onSizeChanged.
            diameter = canvas.getWidth();
            if (canvas.getHeight() < diameter) {
                diameter = canvas.getHeight();
            }
        }
        float border = borderWidth;

        float radius = (diameter - 2f * border) / 2f;
        // Example: with a diameter of 100 and a border of 0, the disc has radius 50 and centre
        // (50, 50).
        canvas.drawCircle(radius + border, radius + border, radius + border, borderPaint);

        // draw image inside of the circle.
        Bitmap bitmap;
        Drawable drawable = getDrawable();
        if (drawable == null) {
            // if nothing, draw default image.
            drawable = (Drawable) getContext().getResources().getDrawable(R.drawable.default_user);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable) {
            // if drawble is Vector type. change it to Bitmap.
            bitmap = MapMarkerManager.drawableToBitmap(drawable);
        } else if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // if drawable is not bitmap. change it to Bitmap
            bitmap = MapMarkerManager.drawableToBitmap(drawable);
        }

        // to make sure that bitmap follows Bitmap.Config.ARGB_8888, we copy it.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The crop size is the view width, while the offset uses the diameter: left = (diameter -
        // bitmap width) / 2 in integer math. A diameter of 100 with a 100-pixel bitmap gives 0.
        int width = getWidth();
        int height = getHeight();

        // resize circle
        bitmap = cropToCircle(bitmap, width);

        // centering
        float left = (diameter - bitmap.getWidth()) / 2;

        // draw image in circle
        canvas.drawBitmap(bitmap, left, left, null);
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public AroundCircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        RectF clipBounds = new RectF();
        Path clipPath = new Path();

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableIds.attrsGroupB, 0, 0);
            // The disc colour comes from attribute index 0 and defaults to white when missing.
            // With no attributes, borderColor stays 0.
            borderColor = a.getColor(0, Color.WHITE);
            a.recycle();
        }

        // Runs after the colour is read, so the new paint picks it up through setBorderColor.
        initBorder(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Compares the raw MeasureSpec ints, mode bits included, and passes the larger one for
        // both axes, so width and height get the same constraint.
        int width = widthSpec;
        int height = heightSpec;
        if (width < height) {
            width = height;
        } else {
            height = width;
        }

        super.onMeasure(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the smaller side as the diameter, so the circle fits inside the view.
        diameter = w;
        if (h < w) {
            diameter = h;
        }
    }

    /**
     * The null check covers calls made before initBorder creates the paint. The view is redrawn
     * either way.
     */
    public void setBorderColor(int borderColor) {

        if (borderPaint != null)
            borderPaint.setColor(borderColor);
        this.invalidate();
    }

    /**
     * On API 22 and up this turns on clipping to the view outline; on earlier versions it does
     * nothing.
     */
    public void setforRounderCorner(int px) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setClipToOutline(true);
        }
    }

    // children are never drawn
    @Override
    protected void dispatchDraw(Canvas canvas) {
    }
}
