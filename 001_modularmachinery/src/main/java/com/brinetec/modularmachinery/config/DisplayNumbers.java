/*
 * Formats numbers for the machine UI, either as a short value with a K to E suffix or as a
 * thousands-grouped whole number.
 */
package com.brinetec.modularmachinery.config;

import java.text.DecimalFormat;

/**
 * Number formatting for the machine UI: abbreviations for compact rows, grouping
 * where the player has to type the number back out.
 */
public final class DisplayNumbers {

    /**
     * The pattern keeps no fraction digits, so grouped(1234.6) prints 1,235 under DecimalFormat's
     * default half-even rounding; the grouping separator follows the default locale.
     */
    private static final DecimalFormat GROUPED = new DecimalFormat("#,###");

    /**
     * {@code 1234} -> {@code "1.234K"}, {@code 5000000} -> {@code "5.0M"}.
     * Values below a thousand come back untouched.
     */
    public static String abbreviated(long value) {
        // Every negative value also takes this branch and is printed as is.
        if (value < 1000L) {
            return String.valueOf(value);
        } else if (value < 1000000L) {
            return Math.round((double) value) / 1000.0D + "K";
        } else if (value < 1000000000L) {
            // Dividing by 1000 first drops the last three digits, and the result is then shown in
            // thousands: 1234567 becomes 1234, then "1.234M". Each larger suffix repeats the
            // pattern with a larger divisor.
            return Math.round((double) (value / 1000L)) / 1000.0D + "M";
        } else if (value < 1000000000000L) {
            return Math.round((double) (value / 1000000L)) / 1000.0D + "G";
        } else if (value < 1000000000000000L) {
            return Math.round((double) (value / 1000000000L)) / 1000.0D + "T";
        } else if (value < 1000000000000000000L) {
            return Math.round((double) (value / 1000000000000L)) / 1000.0D + "P";
        } else {
            return Math.round((double) (value / 1000000000000000L)) / 1000.0D + "E";
        }
    }

    /** Thousands-grouped, without a fraction part. */
    public static String grouped(double value) {
        return GROUPED.format(value);
    }

    public static String grouped(long value) {
        return GROUPED.format(value);
    }

    private DisplayNumbers() {
    }
}
