/*
 * Names the unit that energy amounts are shown in and converts Forge energy into it. Each constant
 * carries a label, a multiplier and an integer divisor. find and parse map config text back to a
 * constant by its name.
 */
package com.brinetec.modularmachinery.config;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

/**
 * Which unit Energy Hatch amounts are shown in.
 *
 * <ul>
 *   <li>{@code FE} and {@code RF} print the same number;</li>
 *   <li>{@code IC2_EU} and {@code GT_EU} both print EU at a 4:1 ratio.</li>
 * </ul>
 */
public enum EnergyDisplay implements StringRepresentable {

    FE("FE", 1.0D, 1L),
    RF("RF", 1.0D, 1L),
    /** EU, at 4 FE per EU. */
    IC2_EU("EU", 0.25D, 4L),
    /**
     * Shares its label and factors with IC2_EU, so the two differ only in their name and language
     * key.
     */
    GT_EU("EU", 0.25D, 4L);

    /** {@code name()}, as used in the config. */
    private final String configName;
    private final String label;
    /** Multiply an amount in Forge energy by this to display it. */
    private final double multiplier;
    /** Forge energy per displayed unit; 1 means "divide by nothing". */
    private final long divisor;

    EnergyDisplay(String label, double multiplier, long divisor) {
        // configName is the constant's name, so find matches "IC2_EU" but never the label "EU".
        this.configName = name();
        this.label = label;
        this.multiplier = multiplier;
        this.divisor = divisor;
    }

    /** The value the config speaks. */
    @Override
    public String m_7912_() {
        return this.configName;
    }

    /** The unit shown next to an amount, as plain text. */
    public String label() {
        return label;
    }

    /** The language-file key for the unit, so a translation can say it. */
    public String labelKey() {
        // Uses the lowercased name, for example "...type.ic2_eu", so IC2_EU and GT_EU get separate
        // keys despite both showing "EU".
        return "tooltip.modular_machinery_reborn.machine.energy.type." + configName.toLowerCase(java.util.Locale.ROOT);
    }

    public Component labelComponent() {
        return Component.m_237115_(labelKey());
    }

    /** Multiplied into a Forge-energy amount. */
    public double multiplier() {
        return multiplier;
    }

    /** The amount to show, in this unit's units. */
    public long display(long forgeEnergy) {
        // Math.floorDiv rounds toward negative infinity: 10 FE shows as 2 EU, and -1 FE as -1 EU,
        // not 0.
        return divisor == 1L ? forgeEnergy : Math.floorDiv(forgeEnergy, divisor);
    }

    /**
     * Never null: a value that names no unit falls back to FE.
     */
    public static EnergyDisplay parse(@Nullable String raw) {
        EnergyDisplay result = find(raw);
        return result == null ? FE : result;
    }

    /** {@code null} for a value that is not a unit. */
    @Nullable
    public static EnergyDisplay find(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        // Case and surrounding spaces are ignored, so " gt_eu" finds GT_EU.
        String wanted = raw.trim().toUpperCase(java.util.Locale.ROOT);
        for (EnergyDisplay candidate : values()) {
            if (candidate.configName.equals(wanted)) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean isValid(@Nullable String raw) {
        return find(raw) != null;
    }

    /** Every accepted value, quoted, for an error that has to name them. */
    public static String vocabulary() {
        StringBuilder out = new StringBuilder();
        for (EnergyDisplay value : values()) {
            // The separator goes before every value but the first, giving 'FE', 'RF', 'IC2_EU',
            // 'GT_EU'.
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append('\'').append(value.configName).append('\'');
        }
        return out.toString();
    }
}
