package app.sticker.ui;

// String resource ids used by the tab bar
public final class StringIds {
    public final static int storeUrl = R.string.sticker_store_url;
}
