// Stand-in for Firebase Realtime Database's DatabaseException: thrown for values that cannot be
// written or read into the asked type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
