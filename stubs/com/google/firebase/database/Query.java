// Stand-in for Firebase Realtime Database's Query: a location with an order (by key or by a
// child's value) and an optional range; its listeners see only that range, in that order.
package com.google.firebase.database;

public class Query {

    static final int ORDER_BY_KEY = 0;
    static final int ORDER_BY_CHILD = 1;

    final LocalDatabase database;
    final String path;
    final int orderBy;
    final String orderPath;
    final boolean hasStart;
    final Object start;
    final boolean hasEnd;
    final Object end;

    Query(LocalDatabase database, String path, int orderBy, String orderPath, boolean hasStart, Object start, boolean hasEnd, Object end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.orderPath = orderPath;
        this.hasStart = hasStart;
        this.start = start;
        this.hasEnd = hasEnd;
        this.end = end;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, ORDER_BY_CHILD, LocalDatabase.join("", path), hasStart, start, hasEnd, end);
    }

    public Query orderByKey() {
        return new Query(database, path, ORDER_BY_KEY, null, hasStart, start, hasEnd, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, orderPath, true, value, hasEnd, end);
    }

    public Query startAt(double value) {
        checkNotByKey();
        return new Query(database, path, orderBy, orderPath, true, value, hasEnd, end);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, orderPath, hasStart, start, true, value);
    }

    public Query endAt(double value) {
        checkNotByKey();
        return new Query(database, path, orderBy, orderPath, hasStart, start, true, value);
    }

    private void checkNotByKey() {
        if (orderBy == ORDER_BY_KEY) {
            throw new IllegalArgumentException("You must use startAt(String value) or endAt(String value) in combination with orderByKey().");
        }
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
