/*
 * Tracks one Firebase upload: its UploadTask, a ChatListener, an ObjectListener, the upload URL, a
 * progress value starting at 0, and an uploadId that stays null until assigned.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import com.google.firebase.storage.UploadTask;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

public class DownloadUploadData {
    public UploadTask task;
    public ChatListener fileListener;
    public int progress = 0;
    public ObjectListener uploadListener;
    public String uploadUrl;
    public String uploadId = null;
}
