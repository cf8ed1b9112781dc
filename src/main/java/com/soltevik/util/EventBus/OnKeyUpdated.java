package com.soltevik.util.EventBus;

/**
 * A near user entered the query or was read again.
 */
public class OnKeyUpdated {
    public String uidUpdated;

    public OnKeyUpdated(String uidUpdated) {
        this.uidUpdated = uidUpdated;
    }
}
