// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Unlike the SDK's factory, this works before any map has initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        if (resourceId == 0) throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new IllegalArgumentException("Bitmap must not be null");
        return new BitmapDescriptor(0, bitmap);
    }
}
