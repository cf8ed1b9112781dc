// Stand-in for the legacy Places SDK class com.google.android.gms.location.places.ui.PlaceAutocomplete: the
// intent opens PlaceAutocompleteActivity (this stand-in's screen), and the pick comes back in its result Intent.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_BIAS_LAT = "place_bias_lat";
    static final String EXTRA_BIAS_LNG = "place_bias_lng";
    private static final String EXTRA_ID = "place_id";
    private static final String EXTRA_ADDRESS = "place_address";
    private static final String EXTRA_LAT = "place_lat";
    private static final String EXTRA_LNG = "place_lng";
    private static final String EXTRA_STATUS = "place_status";

    public static Place getPlace(Context context, Intent intent) {
        return new Place(intent.getStringExtra(EXTRA_ID), intent.getCharSequenceExtra(EXTRA_ADDRESS),
                new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0)));
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    // The result Intent of a pick (RESULT_OK), as the user's choice comes back.
    public static Intent resultIntent(String id, String address, double lat, double lng) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ADDRESS, address)
                .putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LNG, lng);
    }

    // The result Intent of a failed pick (RESULT_ERROR).
    public static Intent errorIntent(String message) {
        return new Intent().putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, message));
    }

    public static class IntentBuilder {

        private LatLngBounds boundsBias;

        /**
         * The mode is ignored; this stub opens the same screen for any mode.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder setBoundsBias(LatLngBounds boundsBias) {
            this.boundsBias = boundsBias;
            return this;
        }

        /**
         * Never throws the declared Play services exceptions, and only the centre of the bounds
         * bias reaches the screen, not the bounds themselves.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(activity, PlaceAutocompleteActivity.class);
            if (boundsBias != null) {
                intent.putExtra(EXTRA_BIAS_LAT, boundsBias.getCenter().latitude);
                intent.putExtra(EXTRA_BIAS_LNG, boundsBias.getCenter().longitude);
            }
            return intent;
        }
    }
}
