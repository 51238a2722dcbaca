// Stand-in for Firebase Storage's StorageReference: a path to a file under the stand-in's local folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder b = new StringBuilder(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(s);
        return new StorageReference(storage, b.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    File file() {
        return new File(storage.folder(), path);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, () -> new ByteArrayInputStream(bytes), bytes.length);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, () -> ActivityThread.currentApplication().getContentResolver().openInputStream(uri), -1);
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(this, destination);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        return run(() -> {
            File f = existing();
            if (f.length() > maxDownloadSizeBytes)
                throw new StorageException("the maximum allowed size was exceeded.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(f)) {
                StorageTask.copy(in, out, null);
            }
            return out.toByteArray();
        });
    }

    /** An https URL that names the file; getReferenceFromUrl turns it back into this reference. */
    public Task<Uri> getDownloadUrl() {
        return run(() -> {
            existing();
            return new Uri.Builder().scheme("https").authority("firebasestorage.googleapis.com")
                    .appendPath("v0").appendPath("b").appendPath(FirebaseStorage.BUCKET).appendPath("o").appendPath(path)
                    .appendQueryParameter("alt", "media").build();
        });
    }

    public Task<StorageMetadata> getMetadata() {
        return run(() -> {
            existing();
            return new StorageMetadata();
        });
    }

    public Task<Void> delete() {
        return run(() -> {
            if (!existing().delete()) throw new StorageException("Could not delete " + path);
            return null;
        });
    }

    File existing() throws StorageException {
        File f = file();
        if (!f.isFile()) throw new StorageException("Object does not exist at location.");
        return f;
    }

    private static <T> Task<T> run(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        FirebaseStorage.WORKER.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + "/" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
