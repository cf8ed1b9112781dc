package com.soltevik;

import android.app.Application;
import android.content.Context;

import com.soltevik.util.User;

/**
 * Holds the application context for resource lookups and the one User object that all screens
 * share. The sign-in handler fills that object in place, so references held elsewhere stay current.
 */
public class MyApplication extends Application {

    private static Context context;

    private final User currentUser = new User();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public User getCurrentUser() {
        return currentUser;
    }
}
