package com.soltevik.util.Listeners;

public interface OnSubsVerifiedListener {
    /**
     * subsType is "regular" or "premium", or null without a subscription.
     */
    void completed(boolean isSuccessful, String subsType);
}
