/*
 * Three size dimensions are held here as fixed integer resource constants.
 */
package app.sticker.ui;

// Dimension resource ids
public final class DimenIds {
    public final static int smallSize = 2131165595;
    public final static int mediumSize = 2131165596;
    public final static int largeSize = 2131165597;
}
