/*
 * One kind of upgrade, as an upgrade definition declares it: its id and display name, the recipe
 * modifiers it brings, how many of it count at most in one bus (maxStackSize), whether its
 * multiplicative modifiers compound per counted item (stackable), whether each item keeps its own
 * NBT instead of merging into one entry (dynamic), and which machines it works in. An empty
 * compatible set means every machine; an incompatible machine is always refused.
 */
package com.brinetec.modularmachinery.upgrade;

import com.brinetec.modularmachinery.recipe.RecipeModifier;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public record UpgradeType(ResourceLocation id, String localizedName, List<RecipeModifier> modifiers,
                          int maxStackSize, boolean stackable, boolean dynamic,
                          Set<ResourceLocation> compatibleMachines, Set<ResourceLocation> incompatibleMachines) {

    public UpgradeType {
        if (id == null) throw new IllegalArgumentException("An upgrade type needs an id");
        if (maxStackSize < 1) throw new IllegalArgumentException("An upgrade's maxStackSize must be at least 1");
        localizedName = localizedName == null ? id.toString() : localizedName;
        modifiers = List.copyOf(modifiers);
        compatibleMachines = Set.copyOf(compatibleMachines);
        incompatibleMachines = Set.copyOf(incompatibleMachines);
    }

    /** Whether the upgrade works in the machine; a controller with no machine only takes unrestricted upgrades. */
    public boolean compatibleWith(@Nullable ResourceLocation machine) {
        if (machine != null && incompatibleMachines.contains(machine)) return false;
        if (compatibleMachines.isEmpty()) return true;
        return machine != null && compatibleMachines.contains(machine);
    }
}
