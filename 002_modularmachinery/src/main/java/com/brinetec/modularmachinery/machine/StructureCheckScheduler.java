/*
 * Decides when a machine re-checks its structure, backing off by 5 ticks per failure and capping
 * the wait. Settings normalizes the configured delay and cap. shouldCheck checks at once on the
 * first call or when a formed machine's area changed. Otherwise it checks when the tick count is a
 * multiple of the interval for the current state.
 */
package com.brinetec.modularmachinery.machine;

public final class StructureCheckScheduler {
    public static final int DEFAULT_DELAY = 30;
    public static final int DEFAULT_MAX_DELAY = 100;
    public static final boolean DEFAULT_DELAYED = true;
    public static final int MAX_RECIPE_SEARCH_DELAY = 100;
    public static final int BASE_RECIPE_SEARCH_DELAY = 20;

    private StructureCheckScheduler() {
    }

    /**
     * A delay below 1 becomes 30, a cap below 2 becomes 100, and if the delay is not below the
     * cap, both are reset; (50, true, 40) becomes (30, true, 100). Thus delay is always at least
     * 1, so the modulo in shouldCheck never divides by zero.
     */
    public record Settings(int delay, boolean delayed, int maxDelay) {
        public Settings {
            if (delay < 1) {
                delay = DEFAULT_DELAY;
            }
            if (maxDelay < 2) {
                maxDelay = DEFAULT_MAX_DELAY;
            }
            if (delay >= maxDelay) {
                delay = DEFAULT_DELAY;
                maxDelay = DEFAULT_MAX_DELAY;
            }
        }

        public static Settings of(int delay, boolean delayed, int maxDelay) {
            return new Settings(delay, delayed, maxDelay);
        }
    }

    public static Settings of(int delay, boolean delayed, int maxDelay) {
        return Settings.of(delay, delayed, maxDelay);
    }

    public static int recipeSearchDelay(int recipeSearchFailures) {
        int failures = Math.max(0, recipeSearchFailures);
        // A negative failure count counts as zero, and the long math cannot overflow; 3 failures
        // give 20 + 15 = 35, and 16 or more reach the cap of 100.
        long value = BASE_RECIPE_SEARCH_DELAY + failures * 5L;
        return (int) Math.min(value, MAX_RECIPE_SEARCH_DELAY);
    }

    public static int unformedInterval(int structureFailures, Settings settings) {
        int failures = Math.max(0, structureFailures);
        // With delay 30 and cap 100, 4 failures give 50, and 14 or more reach 100.
        long value = settings.delay() + failures * 5L;
        return (int) Math.min(value, settings.maxDelay());
    }

    public static int formedInterval(int recipeSearchFailures, Settings settings) {
        // The wait adds the recipe search delay to the base delay; with delay 30 and no failures
        // it is 50, and with 10 failures 30 + 70 = 100, the default cap.
        long value = (long) settings.delay() + recipeSearchDelay(recipeSearchFailures);
        return (int) Math.min(value, settings.maxDelay());
    }

    public static boolean shouldCheck(long ticksExisted,
                                      int lastStructureCheckTick,
                                      boolean formed,
                                      boolean areaChanged,
                                      int failures,
                                      Settings settings) {
        // A negative last check tick marks a machine never checked yet, so it checks now.
        if (lastStructureCheckTick < 0) {
            return true;
        }
        if (!settings.delayed()) {
            // In non-delayed mode the period is fixed at the delay, and failures and area changes
            // are ignored.
            return ticksExisted % settings.delay() == 0L;
        }
        if (formed) {
            if (areaChanged) {
                return true;
            }
            return ticksExisted % formedInterval(failures, settings) == 0L;
        }
        return ticksExisted % unformedInterval(failures, settings) == 0L;
    }
}
