package com.soltevik;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.soltevik.fragmentsStartActivity.LanguageFragment;

/**
 * Hosts the start flow, beginning with the language picker. The extras SplashActivity passes on
 * stay on this activity's intent, where the start-flow fragments read them.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_start);
        setSupportActionBar(toolbar);

        if (savedInstanceState == null) {
            switchFragment(new LanguageFragment(), false);
        }
    }
}
