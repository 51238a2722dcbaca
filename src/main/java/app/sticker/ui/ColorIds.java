package app.sticker.ui;

// Color resource ids used as tab bar defaults
public final class ColorIds {
    public final static int defaultBackground = 2131099787;
    public final static int defaultSeparator = 2131099789;
    public final static int defaultTint = 2131099793;
}
