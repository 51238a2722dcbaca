package com.welvivia.aroundme.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.c;
import com.google.android.gms.tasks.e_2;
import com.google.android.gms.tasks.f_2;
import com.google.android.gms.tasks.g_2;
import com.google.android.gms.tasks.j_2;
import com.google.firebase.storage.a0;
import com.google.firebase.storage.b0;
import com.google.firebase.storage.d0;
import com.google.firebase.storage.j0;
import com.google.firebase.storage.v;
import com.google.firebase.storage.w;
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

/**
 * Tracks downloads in static ArrayLists with no locking of their own. One URL can have several
 * entries in activeDownloads: the first holds the storage task, and later ones join it with no
 * task and are notified when it succeeds.
 */
public class DownloadManager {

    static final ArrayList<DownloadListData> downloadListQueue = new ArrayList<>();
    static final ArrayList<DownloadData> activeDownloads = new ArrayList<>();

    /**
     * Multiplies before dividing, in double. For b() 512 and c() 2048 this gives 25.0; when c() is
     * 0 the result is Infinity or NaN.
     */
    static double computeProgress(v.a taskSnapshot) {
        return (double) taskSnapshot.b() * 100.0 / (double) taskSnapshot.c();
    }

    /**
     * Returns null when joining a running task or when the file is already stored locally. Only a
     * newly started task is returned, and download stops on null.
     */
    public static v startDownload(Context context, final DownloadData data,
                                  d0 reference, File file) {
        // A running task for the same URL only reports its progress to the new listener
        for (int i = 0; i < activeDownloads.size(); i++) {
            if (activeDownloads.get(i).downloadUrl.equals(data.downloadUrl)) {
                if (activeDownloads.get(i).task != null) {
                    v.a taskSnapshot = activeDownloads.get(i).task.P();
                    double progress = computeProgress(taskSnapshot);
                    // A joining listener gets progress once, at the moment it joins.
                    data.listener.onIndexSelected((int) progress);
                    activeDownloads.add(data);
                    return null;
                }
            }
        }
        MediaData mediaData = MediaUtils.getMediaByUrl(context, data.downloadUrl, null);
        // A local URI starting with "null" counts as missing and triggers a fresh download.
        if (mediaData == null || mediaData.localUri == null || mediaData.localUri.startsWith("null")) {
            data.task = reference.n(file);
            activeDownloads.add(data);
        } else {
            // Cached files are reported after 2000 ms on the main thread, and this entry is never
            // added to activeDownloads.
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
     * Cancels and removes every entry for the URL, so joined listeners get no success call
     * afterwards. Walks backwards so removals don't shift unvisited indexes. Returns true if
     * anything was removed.
     */
    public static boolean cancelDownload(String downloadUrl) {

        boolean removed = false;
        for (int i = activeDownloads.size() - 1; i >= 0; i--) {
            if (activeDownloads.get(i).downloadUrl.equals(downloadUrl)) {
                if (activeDownloads.get(i).task != null) {
                    activeDownloads.get(i).task.G();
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

        // Rejected URLs are reported as the literal string "null".
        if (downloadUrl == null || downloadUrl.equals("null") || !LinkHelper.isHttpsUrl(downloadUrl)) {
            listener.onTextChanged("null");
            return;
        }
        if (downloadUrl != null && LinkHelper.isHttpsUrl(downloadUrl)) {
            // Tenor links, and type 11 in chat layout, are handed back as the remote URL without
            // downloading.
            if (LinkHelper.isTenorUrl(downloadUrl)
                    || (type != null && isChatLayout && type == 11)) {
                listener.onTextChanged(downloadUrl);
                return;
            }
        }
        final d0 reference = w.f().n(downloadUrl);
        DownloadData data = new DownloadData();
        data.listener = listener;
        data.downloadUrl = downloadUrl;
        File parentFile = null;
        if (isChatLayout) {
            if (directoryType == 0)
                parentFile = new File(AppStorage.chatCacheDir(context));
            else
                parentFile = new File(AppStorage.postCacheDir(context));
        } else {
            if (directoryType == 0) {
                // type is unboxed here, so it must be non-null outside chat layout with
                // directoryType 0. Outside chat layout, parentFile stays null for directoryType
                // values other than 0 to 3.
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
        // Profile files keep the storage name as is and skip resolveFileName.
        if (directoryType == 2)
            name = reference.p();
        else {
            if (type == null || type == 6)
                name = MediaUtils.resolveFileName(parentFile, reference.p());
            else {
                name = reference.p();
                // Takes everything after the last dot: "clip.mp4" gives "mp4". A name with no dot,
                // such as "clip", is taken whole as the extension.
                String extension = name.substring(name.lastIndexOf('.') + 1);
                name = MessageFormatter.createMediaFileName(type) + "." + extension;
                name = MediaUtils.resolveFileName(parentFile, name);
            }
        }
        File image_file = null;
        try {
            // A null parentFile throws here; the exception is caught and image_file stays null.
            image_file = new File(parentFile.getAbsolutePath(), name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the caller that started a new task registers listeners.
        if (startDownload(context, data, reference, image_file) == null) return;

        final File finalImage_file1 = image_file;
        // On success every entry for the URL, joined ones included, gets the content URI of this
        // one file, and then all of them are removed.
        data.task.E(new g_2<v.a>() {
            @Override
            public void a(v.a taskSnapshot) {
                DownloadListData listData = peekDownloadList(downloadUrl);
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

        data.task.D(new b0<v.a>() {
            @Override
            public void a(v.a taskSnapshot) {
                double progress = computeProgress(taskSnapshot);
            }
        });

        // Failure reaches only this caller's listener; joined entries get no call.
        data.task.A(new f_2() {
            @Override
            public void c(Exception e) {
                if (listener != null)
                    listener.onIndexRemoved(0);
            }
        });

        data.task.C(new a0<v.a>() {
            @Override
            public void a(v.a taskSnapshot) {
                DownloadListData listData = peekDownloadList(downloadUrl);
            }
        });
    }

    /**
     * Returns null on an empty queue.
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
     * Removes every entry sharing the URL, not only the one passed in.
     */
    public static void removeDownload(DownloadData data) {
        String url = data.downloadUrl;
        for (int i = activeDownloads.size() - 1; i >= 0; i--) {
            if (activeDownloads.get(i).downloadUrl.equals(data.downloadUrl)) {
                activeDownloads.remove(i);
            }
        }
    }

    public static void uploadFile(Context context, d0 storageRef, Uri uri,
                                  ExtendedStringListener listener) {
        // With no URI nothing is uploaded, and the listener gets the literal "null".
        if (uri == null) {
            listener.onStringSelected("null");
            return;
        }
        storageRef.x(uri)
                .l(new c<j0.b, j_2<Uri>>() {
                    @Override
                    public j_2<Uri> then(j_2<j0.b> task)
                            throws Exception {
                        if (!task.s()) {
                        }
                        return storageRef.l();
                    }
                }).d(new e_2<Uri>() {
            @Override
            public void onComplete(j_2<Uri> task) {
                // On success the listener gets the URI string from the chained task. The progress
                // dialog is dismissed only on failure.
                if (task.s()) {
                    Uri downloadUri = task.o();
                    if (listener != null)
                        listener.onStringSelected(downloadUri.toString());
                }
            }
        }).f(
                new f_2() {
                    @Override
                    public void c(Exception e) {
                        if (listener != null)
                            listener.onStringChanged("Failed to upload File");
                        FeedDialogs.dismissProgress();
                    }
                });
    }

}
