// Stand-in for the legacy Places SDK autocomplete screen: an address field and a button. The typed address is
// returned as the place, placed at the centre of the bounds bias (no geocoding); an empty field is an error.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PlaceAutocompleteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText addressET = new EditText(this);
        addressET.setHint(android.R.string.search_go);
        Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        layout.addView(addressET);
        layout.addView(okButton);
        setContentView(layout);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressET.getText().toString().trim();
                if (address.isEmpty()) {
                    setResult(PlaceAutocomplete.RESULT_ERROR, PlaceAutocomplete.errorIntent("No address entered"));
                } else {
                    setResult(RESULT_OK, PlaceAutocomplete.resultIntent("place:" + Integer.toHexString(address.hashCode()), address,
                            getIntent().getDoubleExtra(PlaceAutocomplete.EXTRA_BIAS_LAT, 0),
                            getIntent().getDoubleExtra(PlaceAutocomplete.EXTRA_BIAS_LNG, 0)));
                }
                finish();
            }
        });
    }
}
