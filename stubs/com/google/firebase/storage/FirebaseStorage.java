// Stand-in for Firebase Storage's FirebaseStorage: files kept under one local folder instead of a storage bucket.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    /** The folder that holds the stored files; null means "firebase_storage" in the app's files dir. */
    public static File localFolder;

    static final String BUCKET = "local";
    static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    File folder() {
        File f = localFolder != null ? localFolder : new File(ActivityThread.currentApplication().getFilesDir(), "firebase_storage");
        f.mkdirs();
        return f;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes gs://bucket/path and the https download URLs that getDownloadUrl gives. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("gs".equals(uri.getScheme())) return getReference().child(uri.getPath() == null ? "" : uri.getPath());
        if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
            java.util.List<String> seg = uri.getPathSegments();
            int o = seg.indexOf("o");
            if (o > 0 && o + 1 < seg.size() && seg.contains("b")) return getReference().child(seg.get(o + 1));
        }
        throw new IllegalArgumentException("The storage Uri could not be parsed.");
    }
}
