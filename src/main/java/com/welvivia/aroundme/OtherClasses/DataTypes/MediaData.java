/*
 * Serializable media record where rowId defaults to -1, text to an empty string, and privacy and
 * tagType to 0.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import java.io.Serializable;

public class MediaData implements Serializable {
    public long rowId = -1, mediaSize;
    public String uri, localUri, globalUri, folderName, mimeType, metaData, localLiteUri, globalLiteUri, text="", location=null;
    public int type, privacy = 0, tagType = 0;
}
