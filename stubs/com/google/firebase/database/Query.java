// Stand-in for Firebase Realtime Database's Query: ordering, bounds and limits over the in-memory tree, and its listeners.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;

public class Query {
    final String path;
    String orderBy;
    Object start, end;
    boolean hasStart, hasEnd;
    int limitFirst, limitLast;

    Query(String path) {
        this.path = path;
    }

    /** The tree of the running app, looked up at each use. */
    static FirebaseDatabase db() {
        return FirebaseDatabase.getInstance();
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy;
        q.start = start;
        q.end = end;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    public Query orderByChild(String path) {
        Query q = copy();
        q.orderBy = path;
        return q;
    }

    public Query startAt(String value) {
        return startAt((Object) value);
    }

    public Query startAt(double value) {
        return startAt((Object) value);
    }

    private Query startAt(Object value) {
        Query q = copy();
        q.start = value;
        q.hasStart = true;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.end = value;
        q.hasEnd = true;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db().listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db().listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db().listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db().unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db().unlisten(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    boolean isFiltered() {
        return orderBy != null || hasStart || hasEnd || limitFirst > 0 || limitLast > 0;
    }

    /** The value a child is ordered by: the value at orderBy inside it. */
    Object sortValue(Object node) {
        for (String key : Tree.split(orderBy)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node instanceof Map ? new Object() : node;
    }

    /** Removing from the unfiltered location removes the listener from every query there. */
    boolean sameAs(Query q) {
        return path.equals(q.path) && (!q.isFiltered() || (Objects.equals(orderBy, q.orderBy) && Objects.equals(start, q.start)
                && Objects.equals(end, q.end) && hasStart == q.hasStart && hasEnd == q.hasEnd
                && limitFirst == q.limitFirst && limitLast == q.limitLast));
    }
}
