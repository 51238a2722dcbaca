package com.welvivia.aroundme.Views.scribbles.model;

/**
 * Placement and look of a TextEntity. The stroke is the font the text is rendered with, so
 * getFont and getStroke return the same StrokeStyle.
 */
public class TextEntityStyle extends EntityPaint {

    private String text = "";
    private StrokeStyle stroke = new StrokeStyle();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public StrokeStyle getStroke() {
        return stroke;
    }

    public void setStroke(StrokeStyle stroke) {
        this.stroke = stroke;
    }

    public StrokeStyle getFont() {
        return stroke;
    }
}
