/*
 * Callback reporting whether an operation finished successfully or not.
 */
package com.soltevik.util.Listeners;

public interface OnCompletedListener {
    void completed(boolean isSuccessful);
}
