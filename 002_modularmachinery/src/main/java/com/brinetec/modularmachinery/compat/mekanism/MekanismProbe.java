package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.ModularMachineryReborn;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Console evidence for the Mekanism glue, enabled with
 * {@code -Dmodular_machinery_reborn.compat.debug=true}. Each kind of line is capped.
 */
final class MekanismProbe {

    /**
     * This is read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("modular_machinery_reborn.compat.debug");

    /** Enough to see, not enough to fill a log. */
    private static final int LIMIT = 20;

    private static final AtomicInteger MAPPED = new AtomicInteger();
    private static final AtomicInteger NOT_MINE = new AtomicInteger();
    private static final AtomicInteger INSERTED = new AtomicInteger();
    private static final AtomicInteger HANDLERS = new AtomicInteger();

    private MekanismProbe() {
    }

    static boolean enabled() {
        return ENABLED;
    }

    /**
     * A capability query the gas module answered, counted in one of two buckets; after the cap a
     * single line says further ones are suppressed.
     */
    static void map(String outcome, Object entity) {
        if (!ENABLED) {
            return;
        }
        // Only the exact text "mine" counts toward MAPPED. Every other outcome, including those
        // that start with "mine", shares the NOT_MINE count and its cap.
        int n = "mine".equals(outcome) ? MAPPED.incrementAndGet() : NOT_MINE.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] capability query on {} -> {}",
                    entity == null ? "null" : entity.getClass().getSimpleName(), outcome);
        } else if (n == LIMIT + 1) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {} capability queries of this kind so far;"
                    + " further ones are suppressed", n);
        }
    }

    /** How many gas handlers a port collection found on an entity. */
    static void handlers(Object entity, int count) {
        if (!ENABLED) {
            return;
        }
        // Unlike map and insert, this stops silently after 20 lines with no suppression notice.
        int n = HANDLERS.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] port collection on {} -> {} handler(s)",
                    entity == null ? "null" : entity.getClass().getSimpleName(), count);
        }
    }

    /** One {@code insertChemical} call. */
    static void insert(String detail) {
        if (!ENABLED) {
            return;
        }
        int n = INSERTED.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] insertChemical {}", detail);
        } else if (n == LIMIT + 1) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {} insertChemical calls so far;"
                    + " further ones are suppressed", n);
        }
    }

    /** A one-off startup line. */
    static void startup(String message) {
        if (ENABLED) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {}", message);
        }
    }
}
