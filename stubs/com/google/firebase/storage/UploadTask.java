// Stand-in for Firebase Storage's UploadTask: copies bytes or a file into the stand-in's local folder.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final StorageReference ref;
    private final Callable<InputStream> source;

    public class TaskSnapshot extends StorageTask<UploadTask.TaskSnapshot>.SnapshotBase {
    }

    UploadTask(StorageReference ref, Callable<InputStream> source, long size) {
        this.ref = ref;
        this.source = source;
        this.total = size;
        start();
    }

    @Override
    void transfer() throws Exception {
        File target = ref.file(), part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = source.call(); FileOutputStream out = new FileOutputStream(part)) {
            if (total < 0) total = in.available() > 0 ? in.available() : -1;
            copy(in, out, this);
        } catch (Exception e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(target)) throw new StorageException("Could not store " + target);
        total = transferred;
    }

    @Override
    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot();
    }
}
