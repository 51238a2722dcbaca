// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the data at a location, read as plain values or onto the app's classes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        Object n = node;
        for (String key : Tree.split(path)) n = n instanceof Map ? ((Map<?, ?>) n).get(key) : null;
        return new DataSnapshot(ref.child(path), n);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return node != null;
    }

    /** The children in the order of the query that gave the snapshot (by key otherwise). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return out;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Tree.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) Tree.convert(Tree.plain(node), valueType);
    }

    public <T> T getValue(GenericTypeIndicator<T> t) {
        return (T) Tree.convert(Tree.plain(node), t.type());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
