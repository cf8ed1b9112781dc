// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory database does not fail, so
// it hands none out (a completion hears null); the type is there for the app's onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    private String message;

    public String getMessage() {
        return message;
    }
}
