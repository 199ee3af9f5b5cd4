/*
 * Declares the magic hatch settings on a Forge config builder and reads them back. define has to
 * run while ModConfig.SPEC is built; until its values exist and the spec is loaded, each getter
 * returns its default.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.config.ModConfig;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MagicConfig {
    private static ForgeConfigSpec.IntValue manaCapacity, airVolume;
    private static ForgeConfigSpec.DoubleValue emberCapacity;

    public static void define(ForgeConfigSpec.Builder builder) {
        // Mana may be 0, while air volume must be at least 1.
        manaCapacity = builder.comment("Mana capacity per magic hatch; zero disables storage. Reload the chunk after changing.")
                .defineInRange(List.of("mods.botania", "Mana Capacity"), 100_000, 0, Integer.MAX_VALUE);
        airVolume = builder.comment("Base volume in mL for the tier-two PneumaticCraft hatch. Reload the block entity after changing.")
                .defineInRange(List.of("mods.pneumaticcraft", "Air Volume"), 16_000, 1, 1_000_000);
        emberCapacity = builder.comment("Ember capacity per Embers Rekindled hatch. Reload the block entity after changing.")
                .defineInRange(List.of("mods.embers", "Ember Capacity"), 256_000.0, 0.0, 1_000_000_000.0);
    }

    /**
     * The fallbacks equal the defineInRange defaults, so a getter gives the same number before and
     * after a default config loads.
     */
    public static int manaCapacity() { return manaCapacity != null && ModConfig.SPEC.isLoaded() ? manaCapacity.get() : 100_000; }

    public static int airVolume() { return airVolume != null && ModConfig.SPEC.isLoaded() ? airVolume.get() : 16_000; }

    public static double emberCapacity() { return emberCapacity != null && ModConfig.SPEC.isLoaded() ? emberCapacity.get() : 256_000.0; }

    private MagicConfig() {}
}
