// Stand-in for the Google Maps SDK class com.google.android.gms.maps.MapView: a plain view with no tiles. It
// draws a flat background and the markers (their icon, or a dot) in a Mercator projection around the camera,
// and turns a tap into a marker or map click and a drag into a camera move.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MapView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<Integer, Bitmap> icons = new HashMap<>();
    private final GestureDetector gestureDetector;
    private final float density;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        map = new GoogleMap(this, handler);
        // Only taps and one-finger drags are handled in this stub, unlike the SDK's MapView, where
        // pinch and double-tap zoom gestures also move the camera.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragging = false;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    map.cancelAnimation();
                    if (map.onCameraMoveStartedListener != null)
                        map.onCameraMoveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                map.moveCamera(new CameraPosition(fromScreen(centerX() + distanceX, centerY() + distanceY), map.getCameraPosition().zoom));
                return true;
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * These lifecycle methods do nothing in this stub, unlike the SDK's MapView, which needs each
     * of them forwarded from the host for the map to load and show.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
        icons.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        List<Marker> markers = sortedMarkers();
        Collections.reverse(markers);
        for (Marker marker : markers) {
            if (markerBounds(marker).contains(x, y)) {
                // If no listener consumes the click, this stub only recenters the camera on the
                // marker, unlike the SDK, which also opens the marker's info window if it has one.
                if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker))
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), map.getCameraPosition().zoom)));
                return;
            }
        }
        if (map.onMapClickListener != null) map.onMapClickListener.onMapClick(fromScreen(x, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        paint.setColor(0xFFC62828);
        for (Marker marker : sortedMarkers()) {
            RectF bounds = markerBounds(marker);
            Bitmap icon = icon(marker.getIcon());
            if (icon != null) canvas.drawBitmap(icon, null, bounds, null);
            else canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, paint);
        }
    }

    private List<Marker> sortedMarkers() {
        List<Marker> markers = new ArrayList<>(map.getMarkers());
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return markers;
    }

    // An icon stands on its point; a marker without a drawable icon is a dot 16 dp wide.
    private RectF markerBounds(Marker marker) {
        PointF p = toScreen(marker.getPosition());
        Bitmap icon = icon(marker.getIcon());
        if (icon == null) return new RectF(p.x - 8 * density, p.y - 8 * density, p.x + 8 * density, p.y + 8 * density);
        return new RectF(p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), p.x + icon.getWidth() / 2f, p.y);
    }

    private Bitmap icon(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        if (descriptor.bitmap != null) return descriptor.bitmap;
        if (!icons.containsKey(descriptor.resourceId))
            icons.put(descriptor.resourceId, BitmapFactory.decodeResource(getResources(), descriptor.resourceId));
        return icons.get(descriptor.resourceId);
    }

    // pixels per degree of longitude: the world is 256 dp wide at zoom 0
    private float scale() {
        return 256 * density * (float) Math.pow(2, map.getCameraPosition().zoom) / 360f;
    }

    private float centerX() {
        return map.paddingLeft + (getWidth() - map.paddingLeft - map.paddingRight) / 2f;
    }

    private float centerY() {
        return map.paddingTop + (getHeight() - map.paddingTop - map.paddingBottom) / 2f;
    }

    private static double mercator(double latitude) {
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    private PointF toScreen(LatLng position) {
        LatLng target = map.getCameraPosition().target;
        return new PointF(centerX() + (float) ((position.longitude - target.longitude) * scale()),
                centerY() - (float) ((mercator(position.latitude) - mercator(target.latitude)) * scale()));
    }

    private LatLng fromScreen(float x, float y) {
        LatLng target = map.getCameraPosition().target;
        double longitude = target.longitude + (x - centerX()) / scale();
        double y0 = mercator(target.latitude) - (y - centerY()) / scale();
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(y0))) - Math.PI / 2), longitude);
    }
}
