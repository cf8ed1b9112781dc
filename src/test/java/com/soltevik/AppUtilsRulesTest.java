/*
 * Checks three app helpers on their own: a price input filter fed one key at a time, an animated
 * check box that reports state changes to its listener, and how a vendor's weekly schedule turns
 * into closed calendar days.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import com.soltevik.util.User;
import com.soltevik.util.appUtils.AnimCheckBox;
import com.soltevik.util.appUtils.PriceInputFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AppUtilsRulesTest extends AppTestBase {

    /**
     * Appends one character at a time, so each keystroke passes through the filter against the
     * text already there, as typing would.
     */
    private String typePrice(String keys) {
        EditText price = new EditText(app);
        price.setFilters(new InputFilter[]{new PriceInputFilter(10, 2)});
        for (char key : keys.toCharArray()) {
            price.getText().append(key);
        }
        return price.getText().toString();
    }

    @Test
    public void priceKeepsTenDigitsBeforeAndTwoAfterOnePoint() {
        assertEquals("1234567890.99", typePrice("1234567890.99"));
        // With ten digits already before the point, the eleventh is refused.
        assertEquals("1234567890", typePrice("12345678901"));
        // A third decimal is refused, and so is a second point, so "3..25" ends as "3.25".
        assertEquals("3.25", typePrice("3.257"));
        assertEquals("3.25", typePrice("3..25"));
        assertEquals(".5", typePrice(".5"));
    }

    @Test
    public void checkBoxTellsItsListenerOfTogglesOnly() {
        AnimCheckBox checkBox = new AnimCheckBox(app);
        final List<Boolean> heard = new ArrayList<>();
        checkBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox view, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        // A state set from code is not reported; the click then turns the box off and toggle turns
        // it back on, and each is heard once.
        checkBox.setChecked(true, false);
        assertTrue(heard.isEmpty());
        checkBox.performClick();
        checkBox.toggle();
        assertEquals(Arrays.asList(false, true), heard);
        assertTrue(checkBox.isChecked());
    }

    @Test
    public void closedDaysAreTheCalendarDaysOfTheDaysNotOpen() {
        User vendor = new User();
        // The schedules with false as their first value are Sunday and Saturday, so only those two
        // come back, in list order.
        vendor.setVendorScheduleList(Arrays.asList(new User.VendorSchedule(false, 9, 17, Calendar.SUNDAY),
                new User.VendorSchedule(true, 9, 17, Calendar.MONDAY), new User.VendorSchedule(false, 9, 17, Calendar.SATURDAY)));
        assertEquals(Arrays.asList(Calendar.SUNDAY, Calendar.SATURDAY), vendor.getCalendarClosedDays());
    }
}
