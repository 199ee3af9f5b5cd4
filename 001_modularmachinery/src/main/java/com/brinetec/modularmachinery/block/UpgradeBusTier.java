/*
 * The tiers of the upgrade bus. ModConfig defines one upgrade-bus.<tierName>.max-upgrade_slot key
 * per tier (at most ModConfig.MAX_UPGRADE_SLOTS_LIMIT), defaulting to defaultMaxUpgradeSlots().
 */
package com.brinetec.modularmachinery.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum UpgradeBusTier implements StringRepresentable {
    NORMAL(2),
    REINFORCED(4),
    ELITE(8),
    ULTIMATE(16);

    private final int defaultMaxUpgradeSlots;

    UpgradeBusTier(int defaultMaxUpgradeSlots) {
        this.defaultMaxUpgradeSlots = defaultMaxUpgradeSlots;
    }

    public int defaultMaxUpgradeSlots() {
        return defaultMaxUpgradeSlots;
    }

    /** The tier's name in config paths. */
    public String tierName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return tierName();
    }
}
