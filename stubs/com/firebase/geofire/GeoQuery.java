// Stand-in for GeoFire's GeoQuery: the keys under the GeoFire root whose stored position lies
// within the radius (km) of the center, followed live through a child listener on the database
// stand-in. Entered, exited and moved events; ready once the stored keys are loaded, and again
// after each change of center.
package com.firebase.geofire;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeoQuery {

    private final GeoFire geoFire;
    private GeoLocation center;
    private final double radius;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    /** Every position stored under the root, and the keys of those within the radius. */
    private final Map<String, GeoLocation> locations = new HashMap<>();
    private final Set<String> inside = new HashSet<>();
    private boolean ready;
    private ChildEventListener childListener;

    GeoQuery(GeoFire geoFire, GeoLocation center, double radius) {
        this.geoFire = geoFire;
        this.center = center;
        this.radius = radius;
    }

    /**
     * Unlike GeoFire, a listener added while the query already runs is not told of the keys
     * already inside or of readiness, and adding the same listener twice does not throw.
     */
    public synchronized void addGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.add(listener);
        if (childListener == null) {
            startListening();
        }
    }

    public synchronized void setCenter(GeoLocation center) {
        this.center = center;
        criteriaChanged();
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
        if (childListener != null) geoFire.databaseReference.removeEventListener(childListener);
        childListener = null;
        locations.clear();
        inside.clear();
        ready = false;
    }

    /**
     * Listens to every child of the root and measures each one's distance, where GeoFire queries
     * only the geohash ranges that cover the circle.
     */
    private void startListening() {
        final ChildEventListener listener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                update(this, snapshot.getKey(), GeoFire.locationOf(snapshot));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                update(this, snapshot.getKey(), GeoFire.locationOf(snapshot));
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                update(this, snapshot.getKey(), null);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        childListener = listener;
        geoFire.databaseReference.addChildEventListener(listener);
        // Posted after the initial child events, so ready follows the keys already stored.
        geoFire.databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                synchronized (GeoQuery.this) {
                    if (childListener != listener) return;
                    ready = true;
                }
                for (GeoQueryEventListener each : listeners()) each.onGeoQueryReady();
            }

            // Empty in this stub, whereas GeoFire passes a failed load to each listener's
            // onGeoQueryError.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void criteriaChanged() {
        if (childListener == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                boolean wasReady;
                synchronized (GeoQuery.this) {
                    for (Map.Entry<String, GeoLocation> entry : new HashMap<>(locations).entrySet()) {
                        update(childListener, entry.getKey(), entry.getValue());
                    }
                    wasReady = ready;
                }
                if (wasReady) for (GeoQueryEventListener each : listeners()) each.onGeoQueryReady();
            }
        });
    }

    /** Takes a key's new position (null: gone) and tells the listeners whether it entered, moved or exited. */
    private void update(ChildEventListener source, String key, GeoLocation location) {
        boolean wasInside, isInside, moved;
        synchronized (this) {
            if (source != childListener) return;
            GeoLocation before = location == null ? locations.remove(key) : locations.put(key, location);
            wasInside = inside.contains(key);
            isInside = location != null && GeoFire.distanceKm(location, center) <= radius;
            moved = before != null && !before.equals(location);
            if (isInside) {
                inside.add(key);
            } else {
                inside.remove(key);
            }
        }
        for (GeoQueryEventListener each : listeners()) {
            if (isInside && !wasInside) {
                each.onKeyEntered(key, location);
            } else if (!isInside && wasInside) {
                each.onKeyExited(key);
            } else if (isInside && moved) {
                each.onKeyMoved(key, location);
            }
        }
    }

    private synchronized List<GeoQueryEventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
