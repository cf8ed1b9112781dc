/*
 * Callback run when the current user's data has been updated.
 */
package com.soltevik.util.Listeners;

public interface OnCurrentUserReadyListener {
    void currentUserUpdated();
}
