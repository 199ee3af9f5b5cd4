package com.brinetec.modularmachinery.config;

import java.text.DecimalFormat;

/**
 * Shared number formatting for user-facing text, so a quantity reads the same
 * everywhere it shows up.
 */
public final class DisplayNumbers {

    /**
     * Static so every caller shares one pattern instead of building it per call.
     */
    private static final DecimalFormat GROUPED = new DecimalFormat("#,###");

    /**
     * Formats a value too large to read in full with a magnitude suffix: exact
     * below 1000, then K, M, G, T, P and E.
     */
    public static String abbreviated(long amount) {
        //Below a thousand the value is shown in full
        if (amount < 1000L)
            return String.valueOf(amount);
            //K: thousands
        else if (amount < 1000000L)
            return Math.round((double) amount) / 1000d + "K";
            //M: millions
        else if (amount < 1000000000L)
            return Math.round((double) (amount / 1000L)) / 1000d + "M";
        //G: giga
        else if (amount < 1000000000000L)
            return Math.round((double) (amount / 1000000L)) / 1000d + "G";
        //T: tera
        else if (amount < 1000000000000000L)
            return Math.round((double) (amount / 1000000000L)) / 1000d + "T";
        //P: peta
        else if (amount < 1000000000000000000L)
            return Math.round((double) (amount / 1000000000000L)) / 1000d + "P";
        //E: exa
        else
            return Math.round((double) (amount / 1000000000000000L)) / 1000d + "E";
    }

    /** Integer with thousands grouping: {@code 1,240}, {@code 48,000}. Exact, not abbreviated. */
    public static String grouped(double amount) {
        return GROUPED.format(amount);
    }

    private DisplayNumbers() {}
}
