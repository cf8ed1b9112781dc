// Stand-in for GeoFire: keeps each key's position under a root of the Firebase Realtime Database
// stand-in as {g: geohash, l: [lat, lng]} and answers radius queries over them (see GeoQuery).
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final double EARTH_RADIUS_KM = 6371.0088;

    final DatabaseReference databaseReference;

    public GeoFire(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> node = new HashMap<>();
        node.put("g", geoHash(location, 10));
        node.put("l", Arrays.asList(location.latitude, location.longitude));
        databaseReference.child(key).setValue(node);
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(this, center, radius);
    }

    /** The position stored in a node written by setLocation, or null when it holds none. */
    static GeoLocation locationOf(DataSnapshot snapshot) {
        Object l = snapshot.child("l").getValue();
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object latitude = ((List<?>) l).get(0), longitude = ((List<?>) l).get(1);
        if (!(latitude instanceof Number) || !(longitude instanceof Number)) return null;
        return new GeoLocation(((Number) latitude).doubleValue(), ((Number) longitude).doubleValue());
    }

    /** The standard base32 geohash of a position, of the given number of characters. */
    static String geoHash(GeoLocation location, int precision) {
        double[] latitudeRange = {-90, 90}, longitudeRange = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0, value = 0;
        while (hash.length() < precision) {
            double[] range = even ? longitudeRange : latitudeRange;
            double coordinate = even ? location.longitude : location.latitude;
            double middle = (range[0] + range[1]) / 2;
            value <<= 1;
            if (coordinate >= middle) {
                value |= 1;
                range[0] = middle;
            } else {
                range[1] = middle;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }

    /** The great-circle distance in kilometres (haversine formula). */
    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLatitude = Math.toRadians(b.latitude - a.latitude);
        double dLongitude = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLatitude / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
