/*
 * Debug logging for the Mekanism ports, switched on by a system property that is read once. Output
 * is rate-limited: each kind of event has its own counter, only the first LIMIT events of a kind
 * are logged, and map and insert add a one-time notice at the next event.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.ModularMachineryReborn;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debug logging for the Mekanism integration, gated by
 * {@code -Dmodular_machinery_reborn.compat.debug=true}.
 */
final class MekanismProbe {

    /**
     * Boolean.getBoolean reads the system property when the class initialises, so the flag has to
     * be set at JVM start; changing it later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("modular_machinery_reborn.compat.debug");

    /** Lines logged per counter before further ones are suppressed. */
    private static final int LIMIT = 20;
    /**
     * Atomic so that concurrent calls each get a distinct number and only one call sees exactly
     * LIMIT + 1; the counters are never reset.
     */
    private static final AtomicInteger MAPPED = new AtomicInteger();
    private static final AtomicInteger NOT_MINE = new AtomicInteger();
    private static final AtomicInteger INSERTED = new AtomicInteger();
    private static final AtomicInteger HANDLERS = new AtomicInteger();

    private MekanismProbe() {
    }

    static boolean enabled() {
        return ENABLED;
    }

    /** Logs the outcome of a capability query, counted separately for "mine" and other outcomes. */
    static void map(String outcome, Object entity) {
        if (!ENABLED) {
            return;
        }
        // "mine" counts in MAPPED; every other outcome shares NOT_MINE, so twenty non-matching
        // queries of any kind use up that allowance together.
        int n = "mine".equals(outcome)
                ? MAPPED.incrementAndGet() : NOT_MINE.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] capability query on {} -> {}",
                    entity == null ? "null" : entity.getClass().getSimpleName(), outcome);
        } else if (n == LIMIT + 1) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {} capability queries of this kind so far; further ones are suppressed", n);
        }
    }

    static void handlers(Object entity, int count) {
        if (!ENABLED) {
            return;
        }
        // Unlike the other counters, this one stops after LIMIT lines without a suppression
        // notice.
        int n = HANDLERS.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] port collection on {} -> {} handler(s)",
                    entity == null ? "null" : entity.getClass().getSimpleName(), count);
        }
    }

    static void insert(String detail) {
        if (!ENABLED) {
            return;
        }
        int n = INSERTED.incrementAndGet();
        if (n <= LIMIT) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] insertChemical {}", detail);
        } else if (n == LIMIT + 1) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {} insertChemical calls so far; further ones are suppressed", n);
        }
    }

    static void startup(String message) {
        if (ENABLED) {
            ModularMachineryReborn.LOGGER.info("[compat/mekanism] {}", message);
        }
    }
}
