package com.brinetec.modularmachinery.recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Canonical ordering for a machine's recipes.
 *
 * <p>{@link #COMPARATOR} sorts by {@link MachineRecipe#priority()} ascending, then
 * {@link MachineRecipe#buildWeight()} ascending.
 */
public final class RecipeOrder {

    /** Lower {@link MachineRecipe#priority()} first, then lower {@link MachineRecipe#buildWeight()} first. */
    public static final Comparator<MachineRecipe> COMPARATOR =
            Comparator.comparingInt(MachineRecipe::priority).thenComparingInt(MachineRecipe::buildWeight);

    private RecipeOrder() {
    }

    /** The recipes belonging to {@code machine}, sorted. */
    public static List<MachineRecipe> forMachine(Iterable<MachineRecipe> recipes, ResourceLocation machine) {
        // A new mutable list is built on every call; callers may change it without affecting the
        // source.
        List<MachineRecipe> out = new ArrayList<>();
        for (MachineRecipe recipe : recipes) {
            if (recipe.belongsTo(machine)) {
                out.add(recipe);
            }
        }
        // List.sort is stable, so recipes equal in priority and buildWeight keep the order the
        // iterable gave them.
        out.sort(COMPARATOR);
        return out;
    }

    /** Sorts an arbitrary collection of recipes without filtering by machine. */
    public static List<MachineRecipe> sorted(Iterable<MachineRecipe> recipes) {
        List<MachineRecipe> out = new ArrayList<>();
        for (MachineRecipe recipe : recipes) {
            out.add(recipe);
        }
        // Stable, as in forMachine: ties keep their iteration order.
        out.sort(COMPARATOR);
        return out;
    }
}
