package com.welvivia.aroundme.Views.scribbles.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.welvivia.aroundme.OtherClasses.callbacks.BitmapListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.scribbles.widget.entity.MotionEntity;
import com.welvivia.aroundme.Views.scribbles.widget.entity.TextEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo being edited, with freehand lines over it and the text and sticker layers of
 * MotionView on top. The view takes the photo's aspect ratio, so layer positions, which are
 * fractions of the view, are the same fractions of the photo when exportBitmap draws everything
 * at the photo's own size.
 */
public class ScribbleView extends MotionView {

    /**
     * Longest side a photo is decoded to.
     */
    private static final int MAX_IMAGE_SIDE = 2048;

    private Bitmap image;
    private boolean drawingMode;
    private int brushColor = Color.RED;
    private final float brushWidth;
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> pathPaints = new ArrayList<>();
    /**
     * Lines and layers in the order they were added, for undo.
     */
    private final List<Object> history = new ArrayList<>();
    private Path currentPath;

    public ScribbleView(Context context) {
        this(context, null);
    }

    public ScribbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        brushWidth = 6 * getResources().getDisplayMetrics().density;
    }

    /**
     * Decodes the photo at most MAX_IMAGE_SIDE on its longer side, turned upright from its EXIF
     * orientation. A photo that cannot be read leaves the view empty.
     */
    public void setImage(Uri uri) {
        Bitmap decoded = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            int rotation;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                rotation = new ExifInterface(in).getRotationDegrees();
            }
            if (decoded != null && rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        image = decoded;
        requestLayout();
        invalidate();
    }

    /**
     * Fits the photo's aspect ratio inside the space given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (image == null) return;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float aspect = image.getWidth() / (float) image.getHeight();
        if (height == 0 || width / (float) height > aspect) {
            if (height > 0) width = Math.round(height * aspect);
            else height = Math.round(width / aspect);
        } else {
            height = Math.round(width / aspect);
        }
        setMeasuredDimension(width, height);
    }

    public void setDrawingMode(boolean drawingMode) {
        this.drawingMode = drawingMode;
        if (drawingMode) selectEntity(null, false);
    }

    public void setDrawingBrushColor(int color) {
        brushColor = color;
    }

    @Override
    public void addEntity(MotionEntity entity) {
        super.addEntity(entity);
        if (entity != null) history.add(entity);
    }

    @Override
    protected void removeEntity(MotionEntity entity) {
        history.remove(entity);
        super.removeEntity(entity);
    }

    public TextEntity getSelectedTextEntity() {
        return selectedEntity instanceof TextEntity ? (TextEntity) selectedEntity : null;
    }

    /**
     * Opens a dialog to type the text of the entity; OK renders the new text in place.
     */
    public void editTextEntity(final TextEntity entity) {
        final EditText input = new EditText(getContext());
        input.setText(entity.getScribble().getText());
        input.setHint(R.string.scribble_text_hint);
        new AlertDialog.Builder(getContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        entity.getScribble().setText(input.getText().toString());
                        entity.refresh();
                        invalidate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Clears the selection and drops text layers that were left empty.
     */
    public void exitTextMode() {
        selectEntity(null, false);
        for (MotionEntity entity : new ArrayList<>(entities)) {
            if (entity instanceof TextEntity && ((TextEntity) entity).getScribble().getText().trim().isEmpty())
                removeEntity(entity);
        }
    }

    /**
     * Takes back the last line or layer added.
     */
    public void undo() {
        if (history.isEmpty()) return;
        Object last = history.remove(history.size() - 1);
        if (last instanceof Path) {
            int index = paths.indexOf(last);
            paths.remove(index);
            pathPaints.remove(index);
            invalidate();
        } else {
            removeEntity((MotionEntity) last);
        }
    }

    public void clear() {
        paths.clear();
        pathPaints.clear();
        history.clear();
        entities.clear();
        selectEntity(null, true);
    }

    private void drawLines(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), pathPaints.get(i));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), null);
        drawLines(canvas);
        drawEntities(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingMode) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(brushColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(brushWidth);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                paths.add(currentPath);
                pathPaints.add(paint);
                history.add(currentPath);
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) currentPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) currentPath.lineTo(event.getX(), event.getY());
                currentPath = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Draws the photo, the lines and the layers, without the selection border, into a new bitmap
     * of the photo's size (the view's size when there is no photo) and hands it to the listener.
     * A view that was never laid out gives null.
     */
    public void exportBitmap(Context context, BitmapListener listener) {
        if (getWidth() == 0 || getHeight() == 0) {
            listener.onBitmapReady(null);
            return;
        }
        int width = image != null ? image.getWidth() : getWidth();
        int height = image != null ? image.getHeight() : getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (image != null) canvas.drawBitmap(image, 0, 0, null);
        canvas.save();
        canvas.scale(width / (float) getWidth(), height / (float) getHeight());
        drawLines(canvas);
        canvas.restore();
        MotionEntity selected = selectedEntity;
        if (selected != null) selected.setSelected(false);
        drawEntities(canvas);
        if (selected != null) selected.setSelected(true);
        invalidate();
        listener.onBitmapReady(result);
    }
}
