// Stand-in for Firebase Storage's StorageTask: a file copy on a worker thread that reports progress, can pause, resume and cancel, and completes as a Task.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What a snapshot of a transfer tells: bytes done and bytes in all (-1 while unknown). */
    public class SnapshotBase {
        final long transferred = StorageTask.this.transferred, total = StorageTask.this.total;

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    private final CancellationTokenSource cancel = new CancellationTokenSource();
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>(cancel.getToken());
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();
    private final List<OnPausedListener<? super ResultT>> pausedListeners = new CopyOnWriteArrayList<>();
    volatile long transferred, total = -1;
    private volatile boolean paused, canceled, started;

    /** The copy itself, run on a worker thread; it calls copy() for the bytes. */
    abstract void transfer() throws Exception;

    public abstract ResultT getSnapshot();

    void start() {
        FirebaseStorage.WORKER.execute(() -> {
            started = true;
            try {
                transfer();
                if (!canceled) source.setResult(getSnapshot());
            } catch (Exception e) {
                if (!canceled) source.setException(e);
            }
        });
    }

    static void copy(InputStream in, OutputStream out, StorageTask<?> task) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            if (task != null && !task.step()) throw new IOException("canceled");
            out.write(buffer, 0, n);
            if (task != null) {
                task.transferred += n;
                task.postProgress();
            }
        }
    }

    /** Waits while paused; false once canceled. */
    private synchronized boolean step() {
        while (paused && !canceled) {
            try {
                wait();
            } catch (InterruptedException e) {
                return false;
            }
        }
        return !canceled;
    }

    private void postProgress() {
        ResultT s = getSnapshot();
        MAIN.post(() -> {
            for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(s);
        });
    }

    public synchronized boolean pause() {
        if (paused || isComplete()) return false;
        paused = true;
        ResultT s = getSnapshot();
        MAIN.post(() -> {
            for (OnPausedListener<? super ResultT> l : pausedListeners) l.onPaused(s);
        });
        return true;
    }

    public synchronized boolean resume() {
        if (!paused) return false;
        paused = false;
        notifyAll();
        return true;
    }

    public synchronized boolean cancel() {
        if (isComplete()) return false;
        canceled = true;
        notifyAll();
        cancel.cancel();
        return true;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        if (started && !isComplete()) {
            ResultT s = getSnapshot();
            MAIN.post(() -> listener.onProgress(s));
        }
        return this;
    }

    public StorageTask<ResultT> addOnPausedListener(OnPausedListener<? super ResultT> listener) {
        pausedListeners.add(listener);
        return this;
    }

    // ---- Task, handed to the completion source's task ----

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public ResultT getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor executor, OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity activity, OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener listener) {
        task.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        task.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        task.addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<ResultT, R> continuation) {
        return task.continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<ResultT, R> continuation) {
        return task.continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<ResultT, Task<R>> continuation) {
        return task.continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> continuation) {
        return task.onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<ResultT, R> continuation) {
        return task.onSuccessTask(executor, continuation);
    }
}
