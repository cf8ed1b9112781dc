// Stand-in for Firebase Realtime Database's Query: a location with an order (by key or by a
// child's value) and an optional range; its listeners see only that range, in that order.
package com.google.firebase.database;

public class Query {

    final LocalDatabase database;
    final String path;
    /** The child whose value orders the children; null orders them by key. */
    final String orderPath;
    /** The range's bounds; null where the range is open. */
    final String start;
    final String end;

    Query(LocalDatabase database, String path, String orderPath, String start, String end) {
        this.database = database;
        this.path = path;
        this.orderPath = orderPath;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, LocalDatabase.join("", path), start, end);
    }

    public Query orderByKey() {
        return new Query(database, path, null, start, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderPath, value, end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderPath, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addSingleListener(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }
}
