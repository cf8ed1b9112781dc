// Stand-in for GeoFire's GeoQueryEventListener (see GeoQuery).
package com.firebase.geofire;

public interface GeoQueryEventListener {

    void onKeyEntered(String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(String key, GeoLocation location);

    void onGeoQueryReady();
}
