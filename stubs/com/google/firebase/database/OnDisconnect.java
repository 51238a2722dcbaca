// Stand-in for Firebase Realtime Database's OnDisconnect: writes kept until FirebaseDatabase.goOffline() runs them.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    private Task<Void> queue(Runnable op) {
        synchronized (Query.db()) {
            Query.db().disconnectOps.add(new Op(ref.path, op));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setValue(Object value) {
        return queue(() -> ref.setValue(value));
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return queue(() -> ref.updateChildren(update));
    }

    public Task<Void> removeValue() {
        return queue(() -> ref.removeValue());
    }

    /** Drops the writes queued at this location and below. */
    public Task<Void> cancel() {
        synchronized (Query.db()) {
            Query.db().disconnectOps.removeIf(op -> op instanceof Op && (ref.path.isEmpty() || (((Op) op).path + "/").startsWith(ref.path + "/")));
        }
        return Tasks.forResult(null);
    }

    private static final class Op implements Runnable {
        final String path;
        final Runnable write;

        Op(String path, Runnable write) {
            this.path = path;
            this.write = write;
        }

        @Override
        public void run() {
            write.run();
        }
    }
}
