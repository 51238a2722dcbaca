package com.welvivia.aroundme.Views.scribbles.model;

/**
 * Colour and size of a text's letters. size is a fraction of the canvas width: 0.075 on a 1080 px
 * canvas gives 81 px.
 */
public class StrokeStyle {

    private int color;
    private float size;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
