/*
 * The loaded upgrade types and item mappings (UpgradeLoader publishes them whole). Each set is an
 * immutable snapshot swapped in one step, so readers on other threads see either the old or the new
 * set.
 */
package com.brinetec.modularmachinery.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class UpgradeRegistry {
    private record Snapshot(Map<ResourceLocation, UpgradeType> types,
                            Map<ResourceLocation, UpgradeTarget.Targets> byItem) {}

    private static volatile Snapshot current = new Snapshot(Map.of(), Map.of());

    private UpgradeRegistry() {}

    /** Replaces every type and mapping; mappings are grouped by item in the order given. */
    public static void replace(Map<ResourceLocation, UpgradeType> types, List<UpgradeTarget> mappings) {
        Map<ResourceLocation, List<UpgradeTarget>> grouped = new LinkedHashMap<>();
        for (UpgradeTarget target : mappings) grouped.computeIfAbsent(target.item(), item -> new ArrayList<>()).add(target);
        Map<ResourceLocation, UpgradeTarget.Targets> byItem = new LinkedHashMap<>();
        grouped.forEach((item, targets) -> byItem.put(item, new UpgradeTarget.Targets(targets)));
        current = new Snapshot(Collections.unmodifiableMap(new LinkedHashMap<>(types)),
                Collections.unmodifiableMap(byItem));
    }

    /** The upgrades the stack's item stands for; EMPTY for an empty stack or an item mapped to none. */
    public static UpgradeTarget.Targets targetsFor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return UpgradeTarget.Targets.EMPTY;
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (item == null) return UpgradeTarget.Targets.EMPTY;
        return current.byItem().getOrDefault(item, UpgradeTarget.Targets.EMPTY);
    }

    public static boolean isUpgrade(ItemStack stack) {
        return !targetsFor(stack).isEmpty();
    }

    public static Optional<UpgradeType> byId(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(current.types().get(id));
    }

    public static Collection<UpgradeType> all() {
        return current.types().values();
    }

    /** Every mapping, per item. */
    public static Map<ResourceLocation, UpgradeTarget.Targets> mappings() {
        return current.byItem();
    }
}
