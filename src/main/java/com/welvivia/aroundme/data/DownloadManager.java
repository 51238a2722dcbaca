/*
 * Downloads files from Firebase Storage into app folders and uploads local files, reporting
 * results through listener callbacks. download checks the URL, picks a target folder and file
 * name, then calls startDownload. startDownload does one of three things: it joins a task already
 * running for the same URL, hands back a stored local URI after a delay, or starts a new getFile
 * task and records it in activeDownloads. The success and failure listeners on that task notify
 * the callers and then clear every activeDownloads entry for the URL. activeDownloads is static
 * state keyed by downloadUrl, and cancelDownload also clears it. uploadFile chains putFile into
 * getDownloadUrl.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadData;
import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadListData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.FileProviderHelper;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.MessageFormatter.LinkHelper;

import java.io.File;
import java.util.ArrayList;

public class DownloadManager {

    /**
     * peekDownloadList returns the first element of this queue.
     */
    static final ArrayList<DownloadListData> downloadListQueue = new ArrayList<>();
    /**
     * Holds every caller waiting on a URL, so one URL can have several entries. Entries added by
     * the joining branch of startDownload get no task assigned there.
     */
    static final ArrayList<DownloadData> activeDownloads = new ArrayList<>();

    /**
     * Multiplies before dividing, in double. For 512 of 2048 bytes this gives 25.0; when the total is
     * 0 the result is Infinity or NaN.
     */
    static double computeProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
        return (double) taskSnapshot.getBytesTransferred() * 100.0 / (double) taskSnapshot.getTotalByteCount();
    }

    /**
     * Returns null when it joins a running task, and download takes that as the signal to attach
     * no listeners. In the local-copy branch no task is started and nothing is recorded.
     */
    public static FileDownloadTask startDownload(Context context, final DownloadData data,
                                  StorageReference reference, File file) {
        // A running task for the same URL only reports its progress to the new listener
        for (int i = 0; i < activeDownloads.size(); i++) {
            if (activeDownloads.get(i).downloadUrl.equals(data.downloadUrl)) {
                if (activeDownloads.get(i).task != null) {
                    FileDownloadTask.TaskSnapshot taskSnapshot = activeDownloads.get(i).task.getSnapshot();
                    double progress = computeProgress(taskSnapshot);
                    // The joining caller first gets the current progress truncated to an int, so
                    // 25.6 becomes 25. A NaN progress casts to 0.
                    data.listener.onIndexSelected((int) progress);
                    // Adding the entry lets the running task's success callback, which scans by
                    // URL, notify this listener as well.
                    activeDownloads.add(data);
                    return null;
                }
            }
        }
        MediaData mediaData = MediaUtils.findMediaByAnyUri(context, data.downloadUrl, null);
        // A download is needed when there is no media record, no local URI, or a local URI whose
        // text begins with "null".
        if (mediaData == null || mediaData.localUri == null || mediaData.localUri.startsWith("null")) {
            data.task = reference.getFile(file);
            activeDownloads.add(data);
        } else {
            // The stored local URI is delivered on the main thread after a 2000 ms delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    data.listener.onTextChanged(mediaData.localUri);
                }
            }, 2000);
        }
        return data.task;
    }


    /**
     * Cancels and removes every entry for the URL. It walks backward so removals do not shift
     * indices it has not yet visited. Returns true if at least one entry was removed.
     */
    public static boolean cancelDownload(String downloadUrl) {

        boolean removed = false;
        for (int i = activeDownloads.size() - 1; i >= 0; i--) {
            if (activeDownloads.get(i).downloadUrl.equals(downloadUrl)) {
                if (activeDownloads.get(i).task != null) {
                    activeDownloads.get(i).task.cancel();
                }
                activeDownloads.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public static void download(Context context, String downloadUrl, boolean isChatLayout,
                                final int directoryType, Integer type,
                                final IntStringListener listener) {

        // A null URL, the literal "null" or a non-https URL is answered with the string "null" and
        // nothing is downloaded.
        if (downloadUrl == null || downloadUrl.equals("null") || !LinkHelper.isHttpsUrl(downloadUrl)) {
            listener.onTextChanged("null");
            return;
        }
        if (downloadUrl != null && LinkHelper.isHttpsUrl(downloadUrl)) {
            // Tenor URLs, and type 11 in a chat layout, go straight back to the caller as the URL
            // itself.
            if (LinkHelper.isTenorUrl(downloadUrl)
                    || (type != null && isChatLayout && type == 11)) {
                listener.onTextChanged(downloadUrl);
                return;
            }
        }
        final StorageReference reference = FirebaseStorage.getInstance().getReferenceFromUrl(downloadUrl);
        DownloadData data = new DownloadData();
        data.listener = listener;
        data.downloadUrl = downloadUrl;
        File parentFile = null;
        // Chat layouts use the chat cache for directoryType 0 and the post cache for anything
        // else. Other layouts choose by directoryType 0 to 3, and directoryType 0 is further split
        // by media type 6, 2 or 11.
        if (isChatLayout) {
            if (directoryType == 0)
                parentFile = new File(AppStorage.chatCacheDir(context));
            else
                parentFile = new File(AppStorage.postCacheDir(context));
        } else {
            if (directoryType == 0) {
                if (type == 6)
                    parentFile = new File(AppStorage.documentMediaDir(context));
                else if (type == 2)
                    parentFile = new File(AppStorage.audioMediaDir(context));
                else if (type == 11)
                    parentFile = new File(AppStorage.othersStickersDir(context));
                else parentFile = new File(AppStorage.chatMediaDir(context));
            } else if (directoryType == 1) {
                parentFile = new File(AppStorage.postDataDir(context));
            } else if (directoryType == 2) {
                parentFile = new File(AppStorage.profileDir(context));
            } else if (directoryType == 3) {
                parentFile = new File(AppStorage.othersFilesDir(context));
            }
        }

        String name = "";
        // Profile files keep the storage name as is and skip makeUniqueName.
        if (directoryType == 2)
            name = reference.getName();
        else {
            // Untyped and type-6 files keep the storage name, made unique within parentFile. Other
            // types get a generated name plus the original extension. For example, "clip.mp4"
            // yields extension "mp4". A name with no dot gives lastIndexOf −1, so the whole name
            // becomes the extension.
            if (type == null || type == 6)
                name = MediaUtils.makeUniqueName(parentFile, reference.getName());
            else {
                name = reference.getName();
                String extension = name.substring(name.lastIndexOf('.') + 1);
                name = MessageFormatter.createMediaFileName(type) + "." + extension;
                name = MediaUtils.makeUniqueName(parentFile, name);
            }
        }
        File image_file = null;
        // If building the path throws, the exception is printed and image_file stays null.
        try {
            image_file = new File(parentFile.getAbsolutePath(), name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null return means the caller joined a running task or was served a local copy.
        if (startDownload(context, data, reference, image_file) == null) return;

        final File finalImage_file1 = image_file;
        data.task.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                DownloadListData listData = peekDownloadList(downloadUrl);
                // Every listener registered under this URL, including joined ones, receives the
                // same FileProvider content URI. removeDownload then drops all of those entries.
                for (int i = 0; i < activeDownloads.size(); i++) {
                    if (activeDownloads.get(i).downloadUrl.equals(downloadUrl)) {
                        activeDownloads.get(i).
                                listener.onTextChanged(FileProviderHelper.getUriForFile(context,
                                        finalImage_file1).toString());
                    }
                }
                removeDownload(data);
            }
        });

        data.task.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                double progress = computeProgress(taskSnapshot);
            }
        });

        data.task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure all entries for the URL are removed, but only this call's listener
                // gets onIndexRemoved(0).
                removeDownload(data);
                if (listener != null)
                    listener.onIndexRemoved(0);
            }
        });

        data.task.addOnPausedListener(new OnPausedListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onPaused(FileDownloadTask.TaskSnapshot taskSnapshot) {
                DownloadListData listData = peekDownloadList(downloadUrl);
            }
        });
    }

    /**
     * Returns the queue's first element, or null when the queue is empty.
     */
    static DownloadListData peekDownloadList(String downloadUrl) {
        DownloadListData data;
        if (downloadListQueue.size() > 0) {
            data = downloadListQueue.get(0);
            data.downloadUrl.equals(downloadUrl);
            return data;
        }
        return null;
    }

    /**
     * Removes every entry with a matching URL, not just the given object. It walks backward so
     * removals do not shift unvisited indices.
     */
    public static void removeDownload(DownloadData data) {
        String url = data.downloadUrl;
        for (int i = activeDownloads.size() - 1; i >= 0; i--) {
            if (activeDownloads.get(i).downloadUrl.equals(data.downloadUrl)) {
                activeDownloads.remove(i);
            }
        }
    }

    public static void uploadFile(Context context, StorageReference storageRef, Uri uri,
                                  ExtendedStringListener listener) {
        // A null uri is answered with "null" without starting an upload.
        if (uri == null) {
            listener.onStringSelected("null");
            return;
        }
        storageRef.putFile(uri)
                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task)
                            throws Exception {
                        if (!task.isSuccessful()) {
                            // Rethrowing makes the chained task fail with the upload's own
                            // exception. The complete listener then skips the result, and the
                            // failure listener runs.
                            throw task.getException();
                        }
                        return storageRef.getDownloadUrl();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(Task<Uri> task) {
                // On success the public download URL goes to onStringSelected.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (listener != null)
                        listener.onStringSelected(downloadUri.toString());
                }
            }
        }).addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the listener gets a fixed message and the progress dialog is
                        // dismissed.
                        if (listener != null)
                            listener.onStringChanged("Failed to upload File");
                        FeedDialogs.dismissProgress();
                    }
                });
    }

}
