// Stand-in for Firebase Auth's FirebaseUser: an account of the in-memory sign-in service of
// FirebaseAuth (anonymous until an e-mail and password are linked).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private String email;
    String password;
    boolean emailVerified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.complete(null, email == null ? FirebaseAuth.noUser() : null);
    }

    /** An anonymous user keeps its uid and gains the credential's e-mail and password. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        synchronized (auth) {
            if (email != null) {
                return FirebaseAuth.complete(null, new FirebaseAuthException("User has already been linked to the given provider."));
            }
            if (auth.accounts.containsKey(FirebaseAuth.key(credential.email))) {
                return FirebaseAuth.complete(null, FirebaseAuth.emailInUse());
            }
            email = credential.email;
            password = credential.password;
            auth.accounts.put(FirebaseAuth.key(email), this);
            return FirebaseAuth.complete(FirebaseAuth.RESULT, null);
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (email == null || !FirebaseAuth.key(email).equals(FirebaseAuth.key(credential.email))) {
            return FirebaseAuth.complete(null, new FirebaseAuthInvalidUserException("The supplied credentials do not correspond to the previously signed in user."));
        }
        return FirebaseAuth.complete(null, password != null && password.equals(credential.password) ? null : FirebaseAuth.wrongPassword());
    }

    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        synchronized (auth) {
            // This stub does not check the address's form or how recent the sign-in is, unlike
            // Firebase, which refuses a badly formed e-mail.
            FirebaseUser holder = auth.accounts.get(FirebaseAuth.key(newEmail));
            if (holder != null && holder != this) return FirebaseAuth.complete(null, FirebaseAuth.emailInUse());
            if (email != null) auth.accounts.remove(FirebaseAuth.key(email));
            email = newEmail;
            emailVerified = false;
            auth.accounts.put(FirebaseAuth.key(email), this);
            return FirebaseAuth.complete(null, null);
        }
    }

    public Task<Void> updatePassword(String newPassword) {
        // This stub takes any password at once, even a short one, unlike Firebase, which refuses
        // weak passwords and can require a recent sign-in.
        password = newPassword;
        return FirebaseAuth.complete(null, null);
    }
}
