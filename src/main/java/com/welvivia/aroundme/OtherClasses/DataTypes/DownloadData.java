package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.google.firebase.storage.v;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;

/**
 * One download: its URL, the running task and the listener to notify.
 */
public class DownloadData {
    public String downloadUrl;
    public v task;
    public IntStringListener listener;
}
