// Stand-in for the legacy Places SDK type com.google.android.gms.location.places.Place: a picked place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A concrete class here; the legacy SDK's Place is an interface.
 */
public class Place {

    private final String id;
    private final CharSequence address;
    private final LatLng latLng;

    public Place(String id, CharSequence address, LatLng latLng) {
        this.id = id;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
