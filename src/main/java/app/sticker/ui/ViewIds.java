package app.sticker.ui;

// View and tag ids inside the tab bar layout
public final class ViewIds {
    public final static int pager = R.id.sticker_pager;
    public final static int separator = R.id.sticker_separator;
    public final static int buttonContainer = R.id.sticker_button_container;
    public final static int customIconTag = R.id.sticker_custom_icon_tag;
}
