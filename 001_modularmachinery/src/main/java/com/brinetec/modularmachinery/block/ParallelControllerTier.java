/*
 * The tiers of the parallel controller. ModConfig defines one
 * parallel-controller.<tierName>.max-parallelism key per tier, defaulting to
 * defaultMaxParallelism(); the tier is also the TYPE state of the parallel controller block.
 */
package com.brinetec.modularmachinery.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum ParallelControllerTier implements StringRepresentable {
    NORMAL(8),
    REINFORCED(32),
    ELITE(128),
    ULTIMATE(512);

    private final int defaultMaxParallelism;

    ParallelControllerTier(int defaultMaxParallelism) {
        this.defaultMaxParallelism = defaultMaxParallelism;
    }

    public int defaultMaxParallelism() {
        return defaultMaxParallelism;
    }

    /** The tier's name in config paths and block states. */
    public String tierName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return tierName();
    }
}
