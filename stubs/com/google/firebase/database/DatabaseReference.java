// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// of LocalDatabase, with its writes (each returns a Task of play-services-tasks).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(LocalDatabase database, String path) {
        super(database, path, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, LocalDatabase.join(path, pathString));
    }

    /** A child under a new key: unique, time-ordered, 20 characters like Firebase's. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return database.write(this, Collections.singletonMap(path, value), null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(this, Collections.singletonMap(path, value), listener);
    }

    /** Writes every value at its path under this location ("a/b" keys, a leading "/" allowed) at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.write(this, paths(update), null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.write(this, paths(update), listener);
    }

    private Map<String, Object> paths(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(LocalDatabase.join(path, entry.getKey()), entry.getValue());
        }
        return values;
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        database.transaction(this, handler);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
