// Stand-in for Firebase Storage's StorageException: a failed call of the store of bytes.
package com.google.firebase.storage;

public class StorageException extends Exception {

    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
