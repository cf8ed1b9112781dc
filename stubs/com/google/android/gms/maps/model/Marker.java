// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.Marker: a marker kept in its
// map's list; changing or removing it redraws the map view.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private final View mapView;
    private LatLng position;
    /**
     * The icon and z-index are fixed at creation in this stub, unlike the SDK's Marker, which can
     * change them later through setters.
     */
    private final BitmapDescriptor icon;
    private final float zIndex;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> markers, View mapView) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position in marker options");
        this.markers = markers;
        this.mapView = mapView;
        position = options.getPosition();
        icon = options.getIcon();
        zIndex = options.getZIndex();
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }
}
