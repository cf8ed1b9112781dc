package com.soltevik.util.appUtils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps a price to at most digitsBeforePoint digits before and digitsAfterPoint digits after the
 * decimal point, e.g. (10, 2) accepts "1234567890.99" and refuses a third decimal.
 */
public class PriceInputFilter implements InputFilter {

    private final Pattern pattern;

    public PriceInputFilter(int digitsBeforePoint, int digitsAfterPoint) {
        pattern = Pattern.compile("[0-9]{0," + digitsBeforePoint + "}(\\.[0-9]{0," + digitsAfterPoint + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (pattern.matcher(result).matches()) {
            return null;
        }
        // Refused: the replaced part stays as it was.
        return dest.subSequence(dstart, dend);
    }
}
