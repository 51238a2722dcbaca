/*
 * Collects the ChatListener objects for one upload URL; the list starts empty.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;

import java.util.ArrayList;

public class DownloadUploadListData {
    public String uploadUrl;
    public ArrayList<ChatListener> listener = new ArrayList<>();
}
