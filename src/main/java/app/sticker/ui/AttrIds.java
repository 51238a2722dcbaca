package app.sticker.ui;

// Theme attribute ids that override the tab bar colors
public final class AttrIds {
    public final static int background = R.attr.stickerTabBackground;
    public final static int tint = R.attr.stickerTabTint;
    public final static int selectedTint = R.attr.stickerTabSelectedTint;
    public final static int separator = R.attr.stickerTabSeparator;
}
