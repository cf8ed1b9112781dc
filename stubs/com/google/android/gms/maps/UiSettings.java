// Stand-in for the Google Maps SDK class com.google.android.gms.maps.UiSettings. The stand-in map has no
// my-location button and no rotate or tilt gestures, so there is nothing for these settings to turn off.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
