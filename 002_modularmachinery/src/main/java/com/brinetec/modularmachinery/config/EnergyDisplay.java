package com.brinetec.modularmachinery.config;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;

/**
 * The presentation a player has chosen for FE-denominated numbers.
 *
 * <p>This enum does not change an amount the controller sees. It changes a label
 * and a displayed number only.
 */
public enum EnergyDisplay implements StringRepresentable {
    FE("FE", 1.0),
    RF("RF", 1.0),
    // EU presentations show a quarter of the FE amount
    IC2_EU("EU", 0.25),
    GT_EU("EU", 0.25);

    //The enum constant's name, used as config value and lang key suffix
    private final String configName;
    private final double multiplier;
    private final String label;

    EnergyDisplay(String label, double multiplier) {
        this.label = label;
        this.multiplier = multiplier;
        // Renaming a constant changes both its accepted config value and its lang key.
        this.configName = this.name();
    }

    @Override
    public String m_7912_() {
        return this.configName;
    }

    /**
     * The short unit label, e.g. FE or EU.
     * */
    public String label() {
        return this.label;
    }

    /**
     * Maps it to a lang entry
     * */
    public String labelKey() {
        // Lowercased, so IC2_EU maps to "...energy.type.ic2_eu". IC2_EU and GT_EU share the label
        // "EU" but keep separate keys.
        return "tooltip.modular_machinery_reborn.machine.energy.type." + this.configName.toLowerCase(Locale.ROOT);
    }

    public Component labelComponent() {
        return Component.m_237115_(this.labelKey());
    }

    /** The factor this presentation applies to an amount of FE. */
    public double multiplier() {
        return this.multiplier;
    }

    /**
     * The number to show for {@code stored} units, rounded down. Never the number
     * to store, and never the number to accept or extract.
     */
    public long display(long stored) {
        // Rounds down, so EU never overstates the stored amount. For example, 1001 FE times 0.25
        // is 250.25, shown as 250.
        return (long) Math.floor(stored * this.multiplier);
    }

    /**
     * Reads a config string, naming {@link #FE} when it is absent or unknown. Use
     * {@link #isValid(String)} when the difference between the two matters.
     */
    public static EnergyDisplay parse(@Nullable String name) {
        final EnergyDisplay found = find(name);
        // Both null and unrecognized strings land on FE.
        return found == null ? FE : found;
    }

    /**
     * The member a config string names, or {@code null} for anything that is not
     * in the vocabulary. Matching is case-insensitive and ignores surrounding
     * whitespace.
     */
    public static @Nullable EnergyDisplay find(@Nullable String name) {
        if (name == null) return null;
        // " gt_eu " matches GT_EU.
        final String wanted = name.trim().toUpperCase(Locale.ROOT);
        for (EnergyDisplay value : values())
            if (value.configName.equals(wanted)) return value;
        return null;
    }

    /** True for any string in the vocabulary. */
    public static boolean isValid(@Nullable String name) {
        return find(name) != null;
    }

    /** {@code 'FE', 'RF', 'IC2_EU', 'GT_EU'}, copy-pasteable as input. */
    public static String vocabulary() {
        final StringBuilder out = new StringBuilder();
        for (EnergyDisplay value : values()) {
            // The separator goes only between entries, so the output has no trailing comma.
            if (out.length() > 0) out.append(", ");
            out.append('\'').append(value.configName).append('\'');
        }
        return out.toString();
    }
}
