// Stand-in for SimpleCropView's CropImageView: shows the loaded image with a crop frame (free or
// square) that is moved by dragging inside it and resized by dragging a corner; crop cuts the
// image to the frame, rotateImage turns it.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends ImageView {
    public enum CropMode { FREE, SQUARE }

    public enum ShowMode { SHOW_ALWAYS, SHOW_ON_TOUCH, NOT_SHOW }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_180D(180), ROTATE_270D(270), ROTATE_M90D(-90), ROTATE_M180D(-180), ROTATE_M270D(-270);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int MAX_SIDE = 2048;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private Bitmap bitmap;
    private RectF frame = new RectF();
    private CropMode cropMode = CropMode.FREE;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS, guideShowMode = ShowMode.SHOW_ALWAYS;
    private boolean animationEnabled = true;
    private Interpolator interpolator;
    private boolean touching;
    private int corner = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = 14 * context.getResources().getDisplayMetrics().density;
    }

    public LoadRequest load(Uri source) {
        return new LoadRequest(this, source);
    }

    public CropRequest crop(Uri source) {
        return new CropRequest(this, source);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees.getValue());
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        resetFrame();
    }

    void loadAsync(Uri source, LoadCallback callback) {
        WORKER.execute(() -> {
            try {
                Bitmap decoded = decode(source);
                main.post(() -> {
                    bitmap = decoded;
                    resetFrame();
                    if (callback != null) callback.onSuccess();
                });
            } catch (Exception e) {
                if (callback != null) main.post(() -> callback.onError(e));
            }
        });
    }

    /** Cuts the shown image (as loaded and rotated here) to the frame. */
    void cropAsync(Uri source, CropCallback callback) {
        Bitmap image = bitmap;
        RectF cut = new RectF(frame);
        WORKER.execute(() -> {
            try {
                if (image == null) throw new IllegalStateException("No image loaded to crop.");
                int left = Math.round(cut.left), top = Math.round(cut.top);
                int width = Math.max(1, Math.min(image.getWidth() - left, Math.round(cut.width())));
                int height = Math.max(1, Math.min(image.getHeight() - top, Math.round(cut.height())));
                Bitmap cropped = Bitmap.createBitmap(image, left, top, width, height);
                main.post(() -> callback.onSuccess(cropped));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        });
    }

    private Bitmap decode(Uri source) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        try (InputStream in = getContext().getContentResolver().openInputStream(source)) {
            Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
            if (decoded == null) throw new IllegalArgumentException("Cannot decode " + source);
            return decoded;
        }
    }

    private void resetFrame() {
        if (bitmap != null) {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            if (cropMode == CropMode.SQUARE) {
                float side = Math.min(w, h);
                frame = new RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            } else {
                frame = new RectF(0, 0, w, h);
            }
        }
        invalidate();
    }

    /** Scale and offsets that fit the image in the view. */
    private float[] fit() {
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        return new float[]{scale, (getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled()) return false;
        float[] fit = fit();
        float x = (event.getX() - fit[1]) / fit[0], y = (event.getY() - fit[2]) / fit[0];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 2 * handleRadius / fit[0];
                float[][] corners = {{frame.left, frame.top}, {frame.right, frame.top}, {frame.left, frame.bottom}, {frame.right, frame.bottom}};
                corner = -1;
                for (int i = 0; i < 4; i++)
                    if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) corner = i;
                touching = corner >= 0 || frame.contains(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                return touching;
            case MotionEvent.ACTION_MOVE:
                if (!touching) return false;
                if (corner >= 0) resize(x, y);
                else move(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                corner = -1;
                invalidate();
                return true;
        }
        return false;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    private void resize(float x, float y) {
        float min = Math.min(32, Math.min(bitmap.getWidth(), bitmap.getHeight()));
        boolean right = corner % 2 == 1, bottom = corner >= 2;
        float fixedX = right ? frame.left : frame.right, fixedY = bottom ? frame.top : frame.bottom;
        x = Math.max(0, Math.min(bitmap.getWidth(), x));
        y = Math.max(0, Math.min(bitmap.getHeight(), y));
        float w = Math.max(min, Math.abs(x - fixedX)), h = Math.max(min, Math.abs(y - fixedY));
        if (cropMode == CropMode.SQUARE) {
            float roomX = right ? bitmap.getWidth() - fixedX : fixedX, roomY = bottom ? bitmap.getHeight() - fixedY : fixedY;
            w = h = Math.min(Math.max(w, h), Math.min(roomX, roomY));
        }
        frame.set(right ? fixedX : fixedX - w, bottom ? fixedY : fixedY - h, right ? fixedX + w : fixedX, bottom ? fixedY + h : fixedY);
    }

    private boolean shows(ShowMode mode) {
        return mode == ShowMode.SHOW_ALWAYS || (mode == ShowMode.SHOW_ON_TOUCH && touching);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }
        float[] fit = fit();
        float s = fit[0], ox = fit[1], oy = fit[2];
        RectF image = new RectF(ox, oy, ox + bitmap.getWidth() * s, oy + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, image, null);
        RectF f = new RectF(ox + frame.left * s, oy + frame.top * s, ox + frame.right * s, oy + frame.bottom * s);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(150, 0, 0, 0));
        canvas.drawRect(image.left, image.top, image.right, f.top, paint);
        canvas.drawRect(image.left, f.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, image.right, f.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(handleRadius / 5);
        canvas.drawRect(f, paint);
        if (shows(guideShowMode)) {
            paint.setStrokeWidth(handleRadius / 10);
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(f.left + f.width() * i / 3, f.top, f.left + f.width() * i / 3, f.bottom, paint);
                canvas.drawLine(f.left, f.top + f.height() * i / 3, f.right, f.top + f.height() * i / 3, paint);
            }
        }
        if (shows(handleShowMode)) {
            paint.setStyle(Paint.Style.FILL);
            for (float[] c : new float[][]{{f.left, f.top}, {f.right, f.top}, {f.left, f.bottom}, {f.right, f.bottom}})
                canvas.drawCircle(c[0], c[1], handleRadius / 2, paint);
        }
    }
}
