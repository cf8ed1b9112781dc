// Stand-in for Firebase Auth: a plain sign-in service kept in memory for this process. It keeps
// the accounts (anonymous or e-mail/password) and the signed-in user; each call's Task completes
// on the main looper, as Firebase's do. markEmailVerified is the host's part: the user clicked
// the link of the verification e-mail.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseAuth instance;

    /** Accounts with an e-mail, by lower-cased e-mail. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;
    private final SecureRandom random = new SecureRandom();

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(newUid(), null, null);
        return complete(RESULT, null);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(key(email))) return complete(null, emailInUse());
        FirebaseUser user = new FirebaseUser(newUid(), email, password);
        accounts.put(key(email), user);
        currentUser = user;
        return complete(RESULT, null);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(key(email));
        if (user == null) return complete(null, noUser());
        if (user.password == null || !user.password.equals(password)) return complete(null, wrongPassword());
        currentUser = user;
        return complete(RESULT, null);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        return complete(null, accounts.containsKey(key(email)) ? null : noUser());
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** The host's part: the owner of this e-mail opened the link of the verification e-mail. */
    public synchronized void markEmailVerified(String email) {
        FirebaseUser user = accounts.get(key(email));
        if (user != null) user.emailVerified = true;
    }

    /** For tests: forgets every account and signs out. */
    public static synchronized void resetForTests() {
        getInstance().accounts.clear();
        getInstance().currentUser = null;
    }

    /*----------------------------------- helpers -----------------------------------------------*/

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private String newUid() {
        char[] uid = new char[28];
        for (int i = 0; i < uid.length; i++) uid[i] = UID_CHARS.charAt(random.nextInt(UID_CHARS.length()));
        return new String(uid);
    }

    static final AuthResult RESULT = new AuthResult() {
    };

    static FirebaseAuthException noUser() {
        return new FirebaseAuthInvalidUserException("No account has this e-mail address.");
    }

    static FirebaseAuthException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("The password does not match this account.");
    }

    static FirebaseAuthException emailInUse() {
        return new FirebaseAuthException("This e-mail address already has an account.");
    }

    /** A task that succeeds with the result, or fails with the exception, on the main looper. */
    static <T> Task<T> complete(final T result, final Exception exception) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    source.setException(exception);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
