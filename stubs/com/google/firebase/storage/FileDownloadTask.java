// Stand-in for Firebase Storage's FileDownloadTask: copies a stored file from the stand-in's local folder to a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final File destination;

    public class TaskSnapshot extends StorageTask<FileDownloadTask.TaskSnapshot>.SnapshotBase {
    }

    FileDownloadTask(StorageReference ref, File destination) {
        this.ref = ref;
        this.destination = destination;
        start();
    }

    @Override
    void transfer() throws Exception {
        File stored = ref.existing();
        total = stored.length();
        if (destination.getParentFile() != null) destination.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(stored); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out, this);
        } catch (Exception e) {
            destination.delete();
            throw e;
        }
    }

    @Override
    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot();
    }
}
