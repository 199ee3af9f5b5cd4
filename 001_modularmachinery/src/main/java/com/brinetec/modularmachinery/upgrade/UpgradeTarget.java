/*
 * One item-to-upgrade mapping: the item (by registry id) acts as the upgrade type. An item may map
 * to several types; Targets holds all of one item's mappings, in the order they were loaded.
 */
package com.brinetec.modularmachinery.upgrade;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record UpgradeTarget(UpgradeType upgrade, ResourceLocation item) {

    public UpgradeTarget {
        if (upgrade == null || item == null) throw new IllegalArgumentException("An upgrade mapping needs an upgrade and an item");
    }

    /** The upgrades one item stands for. */
    public record Targets(List<UpgradeTarget> targets) {
        public static final Targets EMPTY = new Targets(List.of());

        public Targets {
            targets = List.copyOf(targets);
        }

        public boolean isEmpty() {
            return targets.isEmpty();
        }
    }
}
