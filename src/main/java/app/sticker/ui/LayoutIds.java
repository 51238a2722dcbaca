package app.sticker.ui;

// Layout resource ids for the tab bar and its buttons
public final class LayoutIds {
    public final static int tabBar = R.layout.sticker_tab_bar;
    public final static int tabButton = R.layout.sticker_tab_button;
}
