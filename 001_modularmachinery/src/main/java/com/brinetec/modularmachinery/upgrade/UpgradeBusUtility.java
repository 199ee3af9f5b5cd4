/*
 * A block in a machine's structure that holds upgrades (the upgrade bus). The controller lists the
 * ones in its structure (upgradeBuses) and turns each one's upgrades into recipe modifiers with
 * modifiers(machineId), which is UpgradeEffects.of over upgrades().
 */
package com.brinetec.modularmachinery.upgrade;

import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public interface UpgradeBusUtility {
    /** The upgrades installed now. */
    UpgradeStack.Bag upgrades();

    /** The recipe modifiers these upgrades give the machine (only the compatible ones). */
    default RecipeModifiers modifiers(@Nullable ResourceLocation machine) {
        return UpgradeEffects.of(upgrades(), machine);
    }
}
