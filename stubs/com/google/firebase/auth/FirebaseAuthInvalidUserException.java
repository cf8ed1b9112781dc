// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: no account has this e-mail, or the account does not match.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
