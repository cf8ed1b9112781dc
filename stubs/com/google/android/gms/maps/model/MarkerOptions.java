// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK's class, this keeps only position, icon and z-index, with no title or anchor.
 */
public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;
    private float zIndex;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }
}
