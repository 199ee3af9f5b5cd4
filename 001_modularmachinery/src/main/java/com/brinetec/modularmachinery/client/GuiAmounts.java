/*
 * Turns long amounts into display text, either compact with a metric suffix or exact with grouping
 * commas, and converts an amount of a capacity into gauge pixels; all methods are static and
 * independent.
 */
package com.brinetec.modularmachinery.client;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Presentation-only compact/exact formatting and fractional-fill math. */
public final class GuiAmounts {
    private GuiAmounts() {}

    private static final String[] SUFFIXES = {"", "k", "M", "G", "T", "P", "E"};

    /** Three-digit compact scale with metric suffixes. */
    public static String compact(long amount) {
        // Negative amounts print as 0.
        if (amount < 1_000L) return Long.toString(Math.max(0L, amount));
        BigDecimal value = BigDecimal.valueOf(amount);
        int unit = 0;
        // Stops at "E", the largest suffix a long can reach.
        while (value.compareTo(BigDecimal.valueOf(1_000L)) >= 0 && unit < SUFFIXES.length - 1) {
            value = value.movePointLeft(3);
            unit++;
        }
        // One decimal only below 10, truncated: 1_250 gives "1.2k", 15_999 gives "15k", and 1_000
        // strips to "1k".
        int scale = value.compareTo(BigDecimal.TEN) < 0 ? 1 : 0;
        return value.setScale(scale, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + SUFFIXES[unit];
    }

    public static String exact(long amount) {
        // Locale.ROOT keeps commas: 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", amount);
    }

    /**
     * Pixel height of the fill for amount out of capacity, capped at height. Any nonzero fill is
     * at least one pixel; zero always draws none.
     */
    public static int filledPixels(long amount, long capacity, int height) {
        if (amount <= 0L || capacity <= 0L || height <= 0) return 0;
        double fraction = Math.min(1.0D, (double) amount / (double) capacity);
        // 1 of 1000 in 50 px floors to 0, then rises to 1; amounts over capacity fill the whole
        // height.
        return Math.max(1, (int) Math.floor(fraction * height));
    }
}
