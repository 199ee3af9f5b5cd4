package com.brinetec.modularmachinery.recipe.adapter;

import com.mojang.logging.LogUtils;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Adapter expansion phase of the recipe reload.
 *
 * <p>This listener reads all current recipes, strips the adapter declarations out of the list,
 * generates new recipes from them via {@link RecipeAdapterRegistry}, and replaces the whole set with
 * the combined result. Declarations are dropped from the final set because they are placeholders with
 * no execution semantics of their own.
 */
public final class RecipeAdapterLoader extends SimplePreparableReloadListener<Void> {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final RecipeManager recipes;
    private final RegistryAccess registryAccess;

    public RecipeAdapterLoader(RecipeManager recipes, RegistryAccess registryAccess) {
        this.recipes = recipes;
        this.registryAccess = registryAccess;
    }

    /**
     * Nothing is prepared off-thread; all of the work happens in the apply step.
     */
    @Override
    protected Void m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        return null;
    }

    @Override
    protected void m_5787_(Void nothing, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Copied because declarations are removed from this list while the recipe manager itself
        // stays untouched until the final replacement.
        List<Recipe<?>> all = new ArrayList<>(recipes.m_44051_());
        List<MachineRecipe> declarations = new ArrayList<>();
        Iterator<Recipe<?>> iterator = all.iterator();
        while (iterator.hasNext()) {
            Recipe<?> recipe = iterator.next();
            // Only MachineRecipe declarations are removed; every other recipe is kept as is.
            if (recipe instanceof MachineRecipe machineRecipe && machineRecipe.isAdapterDeclaration()) {
                declarations.add(machineRecipe);
                // Removal goes through the iterator; removing from the list directly during this
                // loop would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        // With no declarations, the recipe set is left exactly as it was loaded.
        if (declarations.isEmpty()) {
            return;
        }

        // Runs against the manager before replacement, so adapters see only the loaded recipes,
        // never each other's output.
        List<MachineRecipe> generated = RecipeAdapterRegistry.generateAll(declarations, recipes, registryAccess);
        LOGGER.info("[{}] Recipe adapters: {} declaration(s) generated {} recipe(s); placeholder(s) removed",
                "modular_machinery_reborn", declarations.size(), generated.size());

        List<Recipe<?>> combined = new ArrayList<>(all.size() + generated.size());
        combined.addAll(all);
        combined.addAll(generated);
        // Replaces the whole recipe set: original non-declaration recipes first, then the
        // generated ones.
        recipes.m_44024_(combined);
    }
}
