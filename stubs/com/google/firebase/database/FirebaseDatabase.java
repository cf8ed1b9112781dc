// Stand-in for Firebase Realtime Database's FirebaseDatabase: the one in-memory database of this
// process (see LocalDatabase).
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final LocalDatabase database = new LocalDatabase();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(database, "");
    }

    /** For tests: empties the tree and drops every listener (references already held stay valid). */
    public static void resetForTests() {
        getInstance().database.reset();
    }
}
