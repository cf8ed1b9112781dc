// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the e-mail is already in use by another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
