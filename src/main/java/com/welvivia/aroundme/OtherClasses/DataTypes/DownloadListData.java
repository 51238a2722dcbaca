/*
 * Collects the IntStringListener objects registered for one download URL; the list starts empty.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;

import java.util.ArrayList;

public class DownloadListData {
    public String downloadUrl;
    public ArrayList<IntStringListener> listener = new ArrayList<>();
}
