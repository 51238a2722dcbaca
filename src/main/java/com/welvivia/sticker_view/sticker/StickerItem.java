/*
 * Plain holder for one sticker row, filled from the database by StickerManager.StickerCursor or
 * built by hand before insertion.
 */
package com.welvivia.sticker_view.sticker;

public class StickerItem
{
    public long packId;
    public long authorityStickerId;
    /**
     * 0 means not a favourite; the dialog toggles 0 to 1 and any other value to 0.
     */
    public int favourite = 0;
    public long id;
    public String emoji;
    public String filePath;
    public String name;

    public StickerItem(){};
    public StickerItem(long packId, long authorityStickerId, long id, int favourite, String emoji, String filePath, String name)
    {
        this.packId = packId;
        this.authorityStickerId =  authorityStickerId;
        this.favourite = favourite;
        this.id = id;
        this.emoji = emoji;
        this.filePath = filePath;
        this.name = name;
    }
}
