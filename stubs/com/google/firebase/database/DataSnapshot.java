// Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging view of a node of the
// in-memory tree (children in the order of the query that read it).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final Query query;

    DataSnapshot(DatabaseReference ref, Object node, Query query) {
        this.ref = ref;
        this.node = node;
        this.query = query;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Boolean, Long, Double, Map<String, Object>, List<Object> or null. */
    public Object getValue() {
        return ValueMapper.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(ValueMapper.toJava(node), valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), LocalDatabase.nodeAt(node, path), null);
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : LocalDatabase.orderedKeys(node, query)) {
            children.add(new DataSnapshot(ref.child(key), ((Map<?, ?>) node).get(key), null));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
