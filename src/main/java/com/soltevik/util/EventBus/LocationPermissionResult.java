/*
 * Carries whether location permission was granted; MainActivity posts it.
 */
package com.soltevik.util.EventBus;

public class LocationPermissionResult {
    public boolean isGranted;

    public LocationPermissionResult(boolean isGranted) {
        this.isGranted = isGranted;
    }
}
