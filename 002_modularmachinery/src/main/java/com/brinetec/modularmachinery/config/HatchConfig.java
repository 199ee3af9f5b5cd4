/*
 * Declares per-tier integer config keys on a Forge config builder and reads them back with a
 * built-in fallback. define must run on the builder that produces ModConfig.SPEC. It fills three
 * tier-keyed maps, with each entry stored under its root key and the tier name. The fluid key
 * covers FLUID_LADDER tiers, and both energy keys cover ENERGY_LADDER tiers. The getters return
 * the configured number only once SPEC reports loaded. Otherwise they return the same tier default
 * that define registered, so an unedited config reads the same before and after loading.
 */
package com.brinetec.modularmachinery.config;

import com.brinetec.modularmachinery.block.HatchTier;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Per-tier config keys for fluid hatch tank sizes ({@code fluidhatch.size}),
 * energy hatch storage ({@code energyhatch.size}) and energy hatch transfer
 * ({@code energyhatch.limit}).
 *
 * <p>Until the spec is loaded, each value falls back to the tier's built-in default.
 */
public final class HatchConfig {

    private static final String FLUID_SIZE_ROOT = "fluidhatch.size";
    private static final String ENERGY_SIZE_ROOT = "energyhatch.size";
    private static final String ENERGY_LIMIT_ROOT = "energyhatch.limit";

    /**
     * Only define fills these maps. A tier outside the matching ladder has no entry, so get
     * returns null and read falls back to the tier's default.
     */
    private static final Map<HatchTier, ForgeConfigSpec.IntValue> FLUID_CAPACITY =
        new EnumMap<>(HatchTier.class);
    private static final Map<HatchTier, ForgeConfigSpec.IntValue> ENERGY_CAPACITY =
        new EnumMap<>(HatchTier.class);
    private static final Map<HatchTier, ForgeConfigSpec.IntValue> ENERGY_TRANSFER =
        new EnumMap<>(HatchTier.class);

    private HatchConfig() {}

    public static void define(ForgeConfigSpec.Builder builder) {
        builder.comment(
            "Defines the tank size for each fluid hatch tier (the original's fluidhatch.size).",
            "Range 1 .. 2147483647 mB. A value above 2147483647 is rejected by this range: the tank itself is",
            "an int-backed Forge FluidTank, so accepting a larger number would only mean clamping it silently.",
            "Gas hatches share this tank, as in the original; there is no separate gas key."
        );
        for (HatchTier tier : HatchTier.FLUID_LADDER) {
            // Each key becomes a nested path such as fluidhatch.size followed by the tier name,
            // with the tier's own capacity as the default and bounds of 1 to Integer.MAX_VALUE.
            FLUID_CAPACITY.put(tier, builder.defineInRange(
                List.of(FLUID_SIZE_ROOT, tier.name()),
                tier.fluidCapacity(), 1, Integer.MAX_VALUE));
        }

        builder.comment(
            "Defines the stored FE of each energy hatch tier (the original's energyhatch.size).",
            "Range 1 .. 2147483647. The original accepted up to 9223372036854775807, but its 1.20.1",
            "counterpart, Forge EnergyStorage, stores an int; values above 2147483647 are rejected here",
            "rather than clamped silently. Lifting this is item F7, not a hidden feature of this key."
        );
        for (HatchTier tier : HatchTier.ENERGY_LADDER) {
            // The tier default is cast to int because this defineInRange overload takes int bounds
            // and an int default.
            ENERGY_CAPACITY.put(tier, builder.defineInRange(
                List.of(ENERGY_SIZE_ROOT, tier.name()),
                (int) tier.energyCapacity(), 1, Integer.MAX_VALUE));
        }

        builder.comment(
            "Defines the FE per tick of each energy hatch tier (the original's energyhatch.limit).",
            "Range 1 .. 2147483647, for the same int-backed reason as energyhatch.size. The original used",
            "the same number for accepting and emitting; this port does too (see MachineHatchBlockEntity)."
        );
        for (HatchTier tier : HatchTier.ENERGY_LADDER) {
            ENERGY_TRANSFER.put(tier, builder.defineInRange(
                List.of(ENERGY_LIMIT_ROOT, tier.name()),
                (int) tier.energyTransfer(), 1, Integer.MAX_VALUE));
        }
    }

    public static int fluidHatchCapacity(HatchTier tier) {
        return read(FLUID_CAPACITY.get(tier), tier.fluidCapacity());
    }

    public static int energyHatchCapacity(HatchTier tier) {
        return read(ENERGY_CAPACITY.get(tier), (int) tier.energyCapacity());
    }

    public static int energyHatchTransfer(HatchTier tier) {
        return read(ENERGY_TRANSFER.get(tier), (int) tier.energyTransfer());
    }

    /**
     * Both checks must pass to use the stored value. A missing map entry or an unloaded spec
     * returns the fallback.
     */
    private static int read(@Nullable ForgeConfigSpec.IntValue value, int fallback) {
        return value != null && ModConfig.SPEC.isLoaded() ? value.get() : fallback;
    }
}
