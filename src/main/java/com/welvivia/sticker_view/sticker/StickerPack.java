package com.welvivia.sticker_view.sticker;

public class StickerPack
{
    public String authority;
    public String title;
    public String author;
    public String description;
    public String websiteUrl;
    public String privacyUrl;
    public String iconUri;
    public String filePath;
    public long localId = -1;
    public long authorityStickerId;
    public int version;
    public int count;

    /**
     * Joins the fields with cs in the order parse reads them; n and em are the sticker's name and
     * emoji. A field that contains cs shifts every later field on parse, and a null field is
     * written as the text "null".
     */
    public String serialize(String cs, String n, String em)
    {
        return title + cs + author + cs + authorityStickerId + cs + authority + cs + version  + cs + privacyUrl + cs + websiteUrl
                + cs + n + cs + em;
    }

    /** Parses a serialized identifier into a sticker pack and a sticker.
     *
     * @param cs The separator pattern between the fields.
     * @param serialized The serialized string identifying a sticker pack.
     * @return An array holding the sticker pack and the sticker, or null if serialized is null.
     */
    public static Object[] parse(String cs, String serialized)
    {
        if (serialized == null) return null;
        StickerPack pack = new StickerPack();
        // split treats cs as a regular expression and drops trailing empty strings, so an empty
        // emoji leaves fewer than 9 fields. Malformed number fields throw NumberFormatException.
        String[] fields = serialized.split(cs);
        pack.title = fields[0];
        pack.author = fields[1];
        pack.authorityStickerId = Long.parseLong(fields[2]);
        pack.authority = fields[3];
        pack.version = Integer.parseInt(fields[4]);
        pack.privacyUrl = fields[5];
        pack.websiteUrl = fields[6];
        StickerItem item = new StickerItem();
        item.name = fields[7];
        item.emoji = fields[8];
        return new Object[]{pack, item};
    }
}
