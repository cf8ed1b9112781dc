package com.soltevik.util.appUtils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.soltevik.R;
import com.soltevik.util.Listeners.OnDistTimeListener;

import java.util.Locale;

/**
 * Distance and travel time between two places, worked out on the device: the straight-line
 * distance in miles and the time it takes at an average town driving speed.
 */
public class DistanceTime {

    private static final double METERS_PER_MILE = 1609.344;
    private static final double AVERAGE_DRIVING_SPEED_MPH = 30;

    private final Context mContext;

    public DistanceTime(Context context) {
        this.mContext = context;
    }

    /**
     * Hands e.g. "2.4 mi" and "5 min" to the listener on the main thread.
     */
    public void calculateDistanceTime(Location origin, Location dest, final OnDistTimeListener listener) {
        double miles = origin.distanceTo(dest) / METERS_PER_MILE;
        long minutes = Math.max(1, Math.round(miles / AVERAGE_DRIVING_SPEED_MPH * 60));

        final String distanceText = String.format(Locale.getDefault(), "%.1f", miles) + " " + mContext.getString(R.string.mi);
        final String timeText = minutes + " " + mContext.getString(R.string.min);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.completed(distanceText, timeText);
            }
        });
    }
}
