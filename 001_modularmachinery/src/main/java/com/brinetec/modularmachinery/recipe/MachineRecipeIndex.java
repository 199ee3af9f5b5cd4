/*
 * Groups MACHINE-type recipes by every machine id each one lists, sorts each group with
 * RecipeOrder.COMPARATOR, and caches the groups per RecipeManager. Each cache entry remembers the
 * manager's internal recipe table object, read by reflection. When a later call finds a different
 * table object, the groups are rebuilt. If the field cannot be read, every call falls back to an
 * uncached RecipeOrder.forMachine.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.ModularMachineryReborn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Per-machine recipe lookup with immutable ordering and automatic reload invalidation.
 */
public final class MachineRecipeIndex {
    /**
     * version weakly holds the table object seen at build time, so the cache does not keep a
     * replaced table alive.
     */
    private record Index(WeakReference<Object> version, Map<ResourceLocation, List<MachineRecipe>> byMachine) {}

    private static final Map<RecipeManager, Index> INDEXES = new WeakHashMap<>();
    private static final java.lang.reflect.Field RECIPES = recipeTableField();

    private MachineRecipeIndex() {}

    /**
     * Tries the two names in order and returns the first field that can be made accessible. Null
     * turns caching off for the process.
     */
    private static java.lang.reflect.Field recipeTableField() {
        for (String name : new String[]{"recipes", "f_44007_"}) {
            try {
                java.lang.reflect.Field field = RecipeManager.class.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name.
            }
        }
        ModularMachineryReborn.LOGGER.warn("Recipe table access unavailable; using uncached recipe order");
        return null;
    }

    /**
     * Synchronized because INDEXES is a plain WeakHashMap shared by all callers.
     */
    public static synchronized List<MachineRecipe> forMachine(RecipeManager manager, ResourceLocation machine) {
        Object version;
        try {
            version = RECIPES == null ? null : RECIPES.get(manager);
        } catch (IllegalAccessException | RuntimeException ignored) {
            version = null;
        }
        if (version == null) return RecipeOrder.forMachine(manager.m_44013_(ModRecipeTypes.MACHINE.get()), machine);
        Index index = INDEXES.get(manager);
        // This is an identity comparison. A cleared weak reference yields null, which never equals
        // the non-null version, so it also forces a rebuild.
        if (index == null || index.version().get() != version) {
            Map<ResourceLocation, List<MachineRecipe>> grouped = new HashMap<>();
            for (MachineRecipe recipe : manager.m_44013_(ModRecipeTypes.MACHINE.get())) {
                // The LinkedHashSet drops repeated ids, so a recipe that lists a machine twice
                // appears only once in that machine's group.
                for (ResourceLocation id : new LinkedHashSet<>(recipe.machineIds())) {
                    grouped.computeIfAbsent(id, ignored -> new ArrayList<>()).add(recipe);
                }
            }
            // Each group is sorted and then copied immutably, and the map is copied as well, so
            // callers cannot change the cached order.
            grouped.replaceAll((id, recipes) -> {
                recipes.sort(RecipeOrder.COMPARATOR);
                return List.copyOf(recipes);
            });
            index = new Index(new WeakReference<>(version), Map.copyOf(grouped));
            INDEXES.put(manager, index);
        }
        // A machine with no recipes gets an empty immutable list, never null.
        return index.byMachine().getOrDefault(machine, List.of());
    }
}
