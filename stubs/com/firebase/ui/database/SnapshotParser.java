// Stand-in for FirebaseUI Database's SnapshotParser: turns a child of the query into an item.
package com.firebase.ui.database;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {

    @NonNull
    T parseSnapshot(@NonNull DataSnapshot snapshot);
}
