/*
 * Limits typed text to a decimal amount. The digit limits are compiled once into a pattern. Each
 * edit is applied to a copy of the field's text, and the edit is kept only if the whole result
 * matches that pattern.
 */
package com.dorteren.gift.secret;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitInputFilter implements InputFilter {

    Pattern pattern;
    int maxDigits = 8;
    int digitsBefore = 0;

    public DecimalDigitInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        digitsBefore = digitsBeforeZero;
        pattern = Pattern.compile("\\$?(([1-9]{1},?[0-9]{0," + (digitsBeforeZero - 1) + "})?||[0]{1})((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Drops the range [dstart, dend) that the edit replaces, keeping the text on both sides.
        String subS = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
        // For example, with limits 3 and 2, dest "12.3" plus "4" inserted at 4 gives "12.34",
        // which matches; "12.345" or "1234" would not.
        String np = subS.substring(0, dstart) + source.toString() + subS.substring(dstart, subS.length());
        Matcher matcher = pattern.matcher(np);
        // Returning null keeps the edit as typed, while an empty string discards the inserted
        // text.
        if (matcher.matches())
            return null;
        return "";
    }

}
