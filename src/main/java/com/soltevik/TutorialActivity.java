/*
 * Shows a three-page tutorial whose pages depend on the current user's type and records that it
 * was seen when the user leaves with the button. The adapter builds TutorialFragment pages:
 * customer pages for "customer", vendor pages for "vendor", and otherwise the first customer page
 * at every position. A page listener relabels the button to OK on the last page. Back steps to the
 * previous page and exits only from the first.
 */
package com.soltevik;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

public class TutorialActivity extends BaseActivity {

    private ViewPager viewPager;

    /**
     * Page count, used by getCount and by the last-page check, which compares against 2.
     */
    private final int NUM_OF_SCREENS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        CustomPagerAdapter customPagerAdapter = new CustomPagerAdapter(getFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(customPagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The second argument makes the tabs rebuild whenever the pager's adapter changes.
        tabLayout.setupWithViewPager(viewPager, true);

        final Button skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes tutorialSeen = true to the "icpPreferences" file before closing, so code
                // reading that flag can skip the tutorial later. Leaving with Back from the first
                // page does not write it.
                SharedPreferences sharedPreferences = getSharedPreferences("icpPreferences", MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("tutorialSeen", true).apply();

                finish();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With 3 screens the last position is 2, so only that page shows OK; selecting any
                // earlier page restores the skip label.
                if(position == NUM_OF_SCREENS - 1){
                    skipButton.setText(MyApplication.getContext().getResources().getString(R.string.OK));
                } else {
                    skipButton.setText(MyApplication.getContext().getResources().getString(R.string.Skip_Tutorial));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back moves one page to the left and leaves the activity only from page 0.
        if(viewPager.getCurrentItem() == 0){
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    private class CustomPagerAdapter extends FragmentPagerAdapter {

        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Returns the matching page only when currentUser and its type are non-null and the
            // type is "customer" or "vendor". Every other case falls through to the return below.
            if(currentUser != null){
                if(currentUser.getUserType() != null){
                    if(currentUser.getUserType().equals("customer")){
                        switch(pos) {
                            case 0:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.Search), MyApplication.getContext().getResources().getString(R.string.use_the_map_or_list_to_find_vendors_nearby), R.drawable.c1);
                            case 1:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.Connect), MyApplication.getContext().getResources().getString(R.string.request_a_visit_and_send_messages), R.drawable.c2);
                            case 2:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.You), MyApplication.getContext().getResources().getString(R.string.change_settings_and_manage_your_profile), R.drawable.c3);
                        }
                    } else if(currentUser.getUserType().equals("vendor")){
                        switch(pos) {
                            case 0:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.customers), MyApplication.getContext().getResources().getString(R.string.get_requests_and_alert_customers_when_nearby), R.drawable.v1);
                            case 1:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.messages), MyApplication.getContext().getResources().getString(R.string.message_customers_to_confirm_details_and_make_things_easy), R.drawable.v2);
                            case 2:
                                return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.profile), MyApplication.getContext().getResources().getString(R.string.change_menu_002c_schedule_and_settings), R.drawable.v3);
                        }
                    }
                }
            }

            // The fallback is the first customer page, so an unknown or null user type shows this
            // same page at all three positions.
            return TutorialFragment.newInstance(MyApplication.getContext().getResources().getString(R.string.Search), MyApplication.getContext().getResources().getString(R.string.use_the_map_or_list_to_find_vendors_nearby), R.drawable.c1);
        }

        @Override
        public int getCount() {
            return NUM_OF_SCREENS;
        }
    }
}
