// Stand-in for Firebase Instance ID: this install's push token, random and fixed for the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String TOKEN_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
    private static FirebaseInstanceId instance;

    private final String token;

    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 152; i++) {
            if (i == 11) out.append(':');
            out.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
        }
        token = out.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /**
     * A token is always there at once, while Firebase's getToken() can return null until one is
     * fetched.
     */
    public String getToken() {
        return token;
    }
}
