/*
 * The sizes a hatch comes in. Each tier carries its built-in item slot count, tank size (mB),
 * stored energy (FE) and energy transfer per operation (FE); HatchConfig reads the fluid and
 * energy values as the defaults of the fluidhatch.size / energyhatch.size / energyhatch.limit
 * keys and the hatches take their sizes from HatchConfig. The ladders list the tiers a kind of
 * hatch is offered in, smallest first; the two ME tiers stand alone, one per ME bus kind.
 */
package com.brinetec.modularmachinery.block;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum HatchTier implements StringRepresentable {
    TINY(1, 1_000, 4_000L, 128L),
    SMALL(4, 4_000, 16_000L, 512L),
    NORMAL(6, 8_000, 64_000L, 2_048L),
    REINFORCED(9, 16_000, 256_000L, 8_192L),
    BIG(12, 32_000, 1_000_000L, 32_768L),
    HUGE(16, 64_000, 4_000_000L, 131_072L),
    LUDICROUS(32, 128_000, 16_000_000L, 524_288L),
    ULTIMATE(36, 256_000, 64_000_000L, 2_097_152L),
    /** The ME input bus: one internal slot per row of its 16-row configuration grid. */
    ME_INPUT(16, 16_000, 0L, 0L),
    /** The ME output bus: one slot per cell of its screen's 9×4 grid. */
    ME_OUTPUT(36, 16_000, 0L, 0L);

    /** Item hatch sizes. */
    public static final List<HatchTier> ITEM_LADDER =
            List.of(TINY, SMALL, NORMAL, REINFORCED, BIG, HUGE, LUDICROUS);
    /** Fluid hatch sizes; one config key each under fluidhatch.size. */
    public static final List<HatchTier> FLUID_LADDER =
            List.of(TINY, SMALL, NORMAL, REINFORCED, BIG, HUGE, LUDICROUS, ULTIMATE);
    /** Energy hatch sizes; one config key each under energyhatch.size and energyhatch.limit. */
    public static final List<HatchTier> ENERGY_LADDER =
            List.of(TINY, SMALL, NORMAL, REINFORCED, BIG, HUGE, LUDICROUS, ULTIMATE);

    private final int itemSlots;
    private final int fluidCapacity;
    private final long energyCapacity;
    private final long energyTransfer;

    HatchTier(int itemSlots, int fluidCapacity, long energyCapacity, long energyTransfer) {
        this.itemSlots = itemSlots;
        this.fluidCapacity = fluidCapacity;
        this.energyCapacity = energyCapacity;
        this.energyTransfer = energyTransfer;
    }

    /** Slots of an item hatch of this tier. */
    public int itemSlots() {
        return itemSlots;
    }

    /** Default tank size in mB (config: fluidhatch.size.&lt;tier&gt;). */
    public int fluidCapacity() {
        return fluidCapacity;
    }

    /** Default stored FE (config: energyhatch.size.&lt;tier&gt;). */
    public long energyCapacity() {
        return energyCapacity;
    }

    /** Default FE per operation and per output tick (config: energyhatch.limit.&lt;tier&gt;). */
    public long energyTransfer() {
        return energyTransfer;
    }

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
