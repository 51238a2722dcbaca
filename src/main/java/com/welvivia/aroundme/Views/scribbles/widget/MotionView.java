package com.welvivia.aroundme.Views.scribbles.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.welvivia.aroundme.Views.scribbles.widget.entity.MotionEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the movable layers (text and stickers) and draws them in order, the last on top. A touch
 * selects the top layer under it; one finger moves the selection, two fingers scale and rotate
 * it. A tap on nothing clears the selection, and a double tap on the selected layer asks the
 * callback to remove it.
 */
public class MotionView extends View {

    public interface MotionViewCallback {

        /**
         * entity is null when the selection is cleared.
         */
        void onEntitySelected(MotionEntity entity);

        void onEntityRemoveRequested(MotionEntity entity);
    }

    protected final List<MotionEntity> entities = new ArrayList<>();
    protected MotionEntity selectedEntity;
    private MotionViewCallback motionViewCallback;
    private final Paint selectedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY, lastAngle;
    private boolean resync;

    public MotionView(Context context) {
        this(context, null);
    }

    public MotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedBorderPaint.setColor(Color.WHITE);
        selectedBorderPaint.setStyle(Paint.Style.STROKE);
        selectedBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (findEntityAt(e.getX(), e.getY()) == null) selectEntity(null, true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                MotionEntity entity = findEntityAt(e.getX(), e.getY());
                if (entity != null && entity == selectedEntity && motionViewCallback != null)
                    motionViewCallback.onEntityRemoveRequested(entity);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (selectedEntity != null) {
                    selectedEntity.getScribble().postScale(detector.getScaleFactor());
                    invalidate();
                }
                return true;
            }
        });
    }

    public void setMotionViewCallback(MotionViewCallback callback) {
        this.motionViewCallback = callback;
    }

    /**
     * The new layer is centred in the canvas and selected.
     */
    public void addEntity(MotionEntity entity) {
        if (entity == null) return;
        entity.setBorderPaint(selectedBorderPaint);
        entity.centerInCanvas();
        entities.add(entity);
        selectEntity(entity, true);
    }

    protected void removeEntity(MotionEntity entity) {
        entities.remove(entity);
        if (entity == selectedEntity) selectEntity(null, true);
        invalidate();
    }

    public MotionEntity getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * The callback hears of the change only when notify is true and the selection changed.
     */
    protected void selectEntity(MotionEntity entity, boolean notify) {
        if (selectedEntity != null) selectedEntity.setSelected(false);
        boolean changed = entity != selectedEntity;
        selectedEntity = entity;
        if (entity != null) entity.setSelected(true);
        invalidate();
        if (notify && changed && motionViewCallback != null)
            motionViewCallback.onEntitySelected(entity);
    }

    /**
     * The top layer containing the point, or null.
     */
    protected MotionEntity findEntityAt(float x, float y) {
        PointF point = new PointF(x, y);
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).contains(point)) return entities.get(i);
        }
        return null;
    }

    protected void drawEntities(Canvas canvas) {
        for (MotionEntity entity : entities) {
            entity.draw(canvas, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawEntities(canvas);
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                MotionEntity hit = findEntityAt(event.getX(), event.getY());
                if (hit != null) selectEntity(hit, true);
                lastX = event.getX();
                lastY = event.getY();
                resync = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) lastAngle = angle(event);
                resync = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger's position is taken at the next move, so the layer does not
                // jump to it.
                resync = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedEntity != null && getWidth() > 0 && getHeight() > 0) {
                    if (event.getPointerCount() >= 2) {
                        float angle = angle(event);
                        selectedEntity.getScribble().postRotate(angle - lastAngle);
                        lastAngle = angle;
                    } else if (!resync) {
                        selectedEntity.getScribble().postTranslate((event.getX() - lastX) / getWidth(),
                                (event.getY() - lastY) / getHeight());
                    }
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                resync = event.getPointerCount() >= 2;
                break;
            default:
                break;
        }
        return true;
    }
}
