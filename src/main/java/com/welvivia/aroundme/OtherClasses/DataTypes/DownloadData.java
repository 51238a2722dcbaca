/*
 * Ties a download URL to its running Firebase FileDownloadTask and the IntStringListener to
 * notify.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.google.firebase.storage.FileDownloadTask;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;

public class DownloadData {
    public String downloadUrl;
    public FileDownloadTask task;
    public IntStringListener listener;
}
