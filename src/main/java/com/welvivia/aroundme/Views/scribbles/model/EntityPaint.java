package com.welvivia.aroundme.Views.scribbles.model;

/**
 * Placement of a MotionEntity: x and y are the top-left of its fitted box as fractions of the
 * canvas size, so a layer keeps its place when drawn onto a canvas of another size. Scale and
 * rotation apply around the box centre; flipped mirrors it horizontally.
 */
public class EntityPaint {

    private static final float MIN_SCALE = 0.1f;
    private static final float MAX_SCALE = 4f;

    private float x;
    private float y;
    private float scale = 1f;
    private float rotationInDegrees;
    private boolean flipped;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getRotationInDegrees() {
        return rotationInDegrees;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void postTranslate(float dx, float dy) {
        x += dx;
        y += dy;
    }

    /**
     * Multiplies the scale, kept within 0.1..4.
     */
    public void postScale(float factor) {
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
    }

    /**
     * Adds degrees, kept within 0..360.
     */
    public void postRotate(float degrees) {
        rotationInDegrees = (rotationInDegrees + degrees) % 360f;
        if (rotationInDegrees < 0) rotationInDegrees += 360f;
    }
}
