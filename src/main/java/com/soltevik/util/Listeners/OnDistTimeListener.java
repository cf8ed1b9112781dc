/*
 * Callback that receives a distance and a time, both as display text.
 */
package com.soltevik.util.Listeners;

public interface OnDistTimeListener {
    void completed(String distanceText, String timeText);
}
