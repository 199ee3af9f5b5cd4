/*
 * Holds per-tier fluid and energy hatch sizes. define registers one config value per tier of the
 * fluid and energy ladders and stores it in three EnumMaps. The getters read that value once the
 * spec is loaded and otherwise fall back to the HatchTier default, so they return a size even
 * before define or loading.
 */
package com.brinetec.modularmachinery.config;

import com.brinetec.modularmachinery.block.HatchTier;
import com.brinetec.modularmachinery.energy.EnergyAccess;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Per-tier fluid and energy hatch sizing: defaults from {@link HatchTier}, overridden
 * by the config once {@link ModConfig} is loaded.
 */
public final class HatchConfig {

    private static final String FLUID_SIZE_ROOT = "fluidhatch.size";
    private static final String ENERGY_SIZE_ROOT = "energyhatch.size";
    private static final String ENERGY_LIMIT_ROOT = "energyhatch.limit";

    /**
     * Filled only by define and keyed by tier; a tier outside the matching ladder has no entry and
     * always gets its default.
     */
    private static final Map<HatchTier, ForgeConfigSpec.IntValue> FLUID_CAPACITY =
            new EnumMap<>(HatchTier.class);
    private static final Map<HatchTier, ForgeConfigSpec.LongValue> ENERGY_CAPACITY =
            new EnumMap<>(HatchTier.class);
    private static final Map<HatchTier, ForgeConfigSpec.LongValue> ENERGY_TRANSFER =
            new EnumMap<>(HatchTier.class);

    private HatchConfig() {
    }

    /** Defines every capacity key. */
    public static void define(ForgeConfigSpec.Builder builder) {
        // The builder attaches this comment to the next value defined, the first fluid tier's
        // entry.
        builder.comment(
                "Defines the tank size for each fluid hatch tier (the original's fluidhatch.size).",
                "Range 1 .. 2147483647 mB. A value above 2147483647 is rejected by this range: the tank itself is",
                "an int-backed Forge FluidTank, so accepting a larger number would only mean clamping it silently.",
                "Gas hatches share this tank, as in the original; there is no separate gas key.");
        // Calling define again overwrites each entry with the value from the newer builder.
        for (HatchTier tier : HatchTier.FLUID_LADDER) {
            // Each key is a two-part path, fluidhatch.size followed by the tier name, with the
            // tier's fluid capacity as default and 1..Integer.MAX_VALUE as range.
            FLUID_CAPACITY.put(tier, builder.defineInRange(
                    List.of(FLUID_SIZE_ROOT, tier.name()),
                    tier.fluidCapacity(), 1, Integer.MAX_VALUE));
        }
        builder.comment(
                "Stored FE per hatch tier. Range 1 .. 9223372036854775807; backed by long storage.");
        for (HatchTier tier : HatchTier.ENERGY_LADDER) {
            ENERGY_CAPACITY.put(tier, builder.defineInRange(
                    List.of(ENERGY_SIZE_ROOT, tier.name()),
                    tier.energyCapacity(), 1L, Long.MAX_VALUE));
        }
        builder.comment("FE per operation and output tick. Range 1 .. 9223372036854775806.");
        for (HatchTier tier : HatchTier.ENERGY_LADDER) {
            ENERGY_TRANSFER.put(tier, builder.defineInRange(
                    List.of(ENERGY_LIMIT_ROOT, tier.name()),
                    tier.energyTransfer(), 1L, Long.MAX_VALUE - 1));
        }
    }

    /** Fluid capacity in mB. */
    public static int fluidHatchCapacity(HatchTier tier) {
        // The map lookup gives null when define has not stored this tier, and read then treats it
        // like an unloaded config.
        return read(FLUID_CAPACITY.get(tier), tier.fluidCapacity());
    }

    /** Stored FE, clamped into int. */
    public static int energyHatchCapacity(HatchTier tier) {
        // The long getter is the single source, so the int form always follows the same config
        // value or default.
        return EnergyAccess.asInt(energyHatchCapacityLong(tier));
    }

    /** FE in or out per operation and per output tick, clamped into int. */
    public static int energyHatchTransfer(HatchTier tier) {
        return EnergyAccess.asInt(energyHatchTransferLong(tier));
    }

    /** Stored FE as a long. */
    public static long energyHatchCapacityLong(HatchTier tier) {
        return read(ENERGY_CAPACITY.get(tier), tier.energyCapacity());
    }

    /** FE per operation and per output tick as a long. */
    public static long energyHatchTransferLong(HatchTier tier) {
        return read(ENERGY_TRANSFER.get(tier), tier.energyTransfer());
    }

    /** Config value if loaded, else the tier default. */
    private static long read(@Nullable ForgeConfigSpec.LongValue value, long fallback) {
        // Both conditions guard the read: the map must hold a value and ModConfig.SPEC must report
        // itself loaded before get() is called; if either fails, the tier default is returned.
        return value != null && ModConfig.SPEC.isLoaded() ? value.get() : fallback;
    }

    private static int read(@Nullable ForgeConfigSpec.IntValue value, int fallback) {
        return value != null && ModConfig.SPEC.isLoaded() ? value.get() : fallback;
    }
}
