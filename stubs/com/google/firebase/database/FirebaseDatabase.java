// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory JSON tree per process, with listeners called on the main looper.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final String URL = "https://default.firebaseio.com";
    private static FirebaseDatabase instance;
    private static Application app;
    private Map<String, Object> root = new TreeMap<>(Tree.KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    final List<Runnable> disconnectOps = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One tree for each run of the app (a host that starts the app again in the same VM gets a new one). */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || app != ActivityThread.currentApplication()) {
            instance = new FirebaseDatabase();
            app = ActivityThread.currentApplication();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(String.join("/", Tree.split(path)));
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        java.net.URI uri = java.net.URI.create(url);
        if (uri.getScheme() == null || uri.getHost() == null)
            throw new DatabaseException("Invalid URL (" + url + ") passed to getReferenceFromUrl()");
        return getReference(uri.getPath() == null ? "" : uri.getPath());
    }

    /** Going offline runs the writes that were queued with onDisconnect(). */
    public void goOffline() {
        List<Runnable> ops;
        synchronized (this) {
            ops = new ArrayList<>(disconnectOps);
            disconnectOps.clear();
        }
        for (Runnable r : ops) r.run();
    }

    // ---- the tree ----

    synchronized Object read(String path) {
        Object node = root;
        for (String key : Tree.split(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return Tree.copy(node == root && root.isEmpty() ? null : node);
    }

    /** Writes every path in the map (path to value, null deletes), then tells the listeners. */
    Task<Void> write(Map<String, Object> values, DatabaseReference.CompletionListener done, DatabaseReference at) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Object> e : values.entrySet()) put(Tree.split(e.getKey()), Tree.toNode(e.getValue(), now));
            for (Registration r : new ArrayList<>(registrations)) r.update();
        }
        main.post(() -> {
            source.setResult(null);
            if (done != null) done.onComplete(null, at);
        });
        return source.getTask();
    }

    private void put(String[] keys, Object node) {
        if (keys.length == 0) {
            root = node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(Tree.KEY_ORDER);
            return;
        }
        Map<String, Object> parent = root;
        List<Map<String, Object>> chain = new ArrayList<>();
        for (int i = 0; i < keys.length - 1; i++) {
            chain.add(parent);
            Object child = parent.get(keys[i]);
            if (!(child instanceof Map)) {
                if (node == null) return;
                child = new TreeMap<String, Object>(Tree.KEY_ORDER);
                parent.put(keys[i], child);
            }
            parent = (Map<String, Object>) child;
        }
        if (node == null) {
            parent.remove(keys[keys.length - 1]);
            // Empty parents vanish, as in the database.
            for (int i = chain.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                chain.get(i).remove(keys[i]);
                parent = chain.get(i);
            }
        } else {
            parent.put(keys[keys.length - 1], node);
        }
    }

    // ---- listeners ----

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration r = new Registration(query, value, child, once);
        if (!once) registrations.add(r);
        r.update();
    }

    synchronized void unlisten(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if ((r.value == listener || r.child == listener) && r.query.sameAs(query)) {
                r.live = false;
                it.remove();
            }
        }
    }

    private void post(Registration r, Runnable event) {
        main.post(() -> {
            if (r.live || r.once) event.run();
        });
    }

    private class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        boolean live = true, first = true;
        Object last;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        /** Compares what the query sees now with what it last reported, and posts the difference. */
        void update() {
            Object node = read(query.path);
            DatabaseReference ref = query.getRef();
            if (value != null) {
                Object now = query.isFiltered() ? Tree.view(node, query) : node;
                if (query.isFiltered() && ((Map<?, ?>) now).isEmpty()) now = null;
                if (!first && Objects.equals(now, last)) return;
                first = false;
                last = now;
                DataSnapshot snapshot = new DataSnapshot(ref, now);
                post(this, () -> value.onDataChange(snapshot));
                return;
            }
            LinkedHashMap<String, Object> now = Tree.view(node, query);
            LinkedHashMap<String, Object> before = last == null ? new LinkedHashMap<>() : (LinkedHashMap<String, Object>) last;
            last = now;
            for (Map.Entry<String, Object> e : before.entrySet())
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    post(this, () -> child.onChildRemoved(s));
                }
            List<String> oldOrder = new ArrayList<>(), newOrder = new ArrayList<>();
            for (String k : before.keySet()) if (now.containsKey(k)) oldOrder.add(k);
            for (String k : now.keySet()) if (before.containsKey(k)) newOrder.add(k);
            String previous = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String key = e.getKey(), prev = previous;
                DataSnapshot s = new DataSnapshot(ref.child(key), e.getValue());
                if (!before.containsKey(key)) {
                    post(this, () -> child.onChildAdded(s, prev));
                } else {
                    if (Objects.equals(before.get(key), e.getValue())) { previous = key; continue; }
                    post(this, () -> child.onChildChanged(s, prev));
                    // Only a changed child can change its place among the others.
                    int i = newOrder.indexOf(key), j = oldOrder.indexOf(key);
                    if (!Objects.equals(i == 0 ? null : newOrder.get(i - 1), j == 0 ? null : oldOrder.get(j - 1)))
                        post(this, () -> child.onChildMoved(s, prev));
                }
                previous = key;
            }
        }
    }
}
