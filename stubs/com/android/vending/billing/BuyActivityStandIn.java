// Stand-in for Google Play's in-app billing service, its purchase screen: nothing can be bought here, so it
// finishes at once with RESULT_CANCELED and RESPONSE_CODE 4 (the item is not available for purchase).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivityStandIn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", 4);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
