package com.soltevik.util.EventBus;

import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.Marker;

/**
 * A near user's marker and the location it moved to.
 */
public class OnKeyMoved {
    public Marker marker;
    public GeoLocation location;

    public OnKeyMoved(Marker marker, GeoLocation location) {
        this.marker = marker;
        this.location = location;
    }
}
