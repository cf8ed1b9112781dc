// Stand-in for GeoFire's GeoLocation: a latitude and longitude in degrees.
package com.firebase.geofire;

/**
 * Unlike GeoFire's class, this stub overrides equals but not hashCode.
 */
public final class GeoLocation {

    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            throw new IllegalArgumentException("Not a valid geo location: " + latitude + ", " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GeoLocation && ((GeoLocation) other).latitude == latitude && ((GeoLocation) other).longitude == longitude;
    }
}
