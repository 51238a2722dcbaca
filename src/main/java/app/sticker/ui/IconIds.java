package app.sticker.ui;

// Drawable resource ids for the tab bar buttons
public final class IconIds {
    public final static int placeholderIcon = 2131230969;
    public final static int addIcon = 2131230983;
    public final static int storeIcon = 2131231062;
    public final static int editIcon = 2131231139;
}
