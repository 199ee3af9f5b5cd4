/*
 * Runs as a resource reload listener that takes adapter declaration placeholders out of the recipe
 * manager and replaces them with the recipes they expand to. The prepare step does nothing; all
 * work happens in apply on the main reload thread. Declarations are pulled out of a copy of the
 * manager's recipes and expanded through RecipeAdapterRegistry. The manager is replaced in one
 * call only when every declaration succeeds, so it always holds either the old set or the full new
 * one.
 */
package com.brinetec.modularmachinery.recipe.adapter;

import com.mojang.logging.LogUtils;
import com.brinetec.modularmachinery.machine.ReloadCycle;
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
 * Reload listener that removes adapter declarations from the
 * {@link RecipeManager} and adds the recipes they expand to.
 */
public final class RecipeAdapterLoader extends SimplePreparableReloadListener<Void> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final RecipeManager recipes;
    private final RegistryAccess registryAccess;

    public RecipeAdapterLoader(RecipeManager recipes, RegistryAccess registryAccess) {
        this.recipes = recipes;
        this.registryAccess = registryAccess;
    }

    @Override
    protected Void m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
        // There is nothing to read from resources, since expansion depends only on recipes that
        // are already loaded.
        return null;
    }

    @Override
    protected void m_5787_(Void nothing, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Declarations are removed from a copy, not from the manager, so the adapters below still
        // see the full loaded set, and an early return leaves the manager untouched.
        List<Recipe<?>> recipes = new ArrayList<>(this.recipes.m_44051_());
        List<MachineRecipe> declarations = new ArrayList<>();
        Iterator<Recipe<?>> iterator = recipes.iterator();
        while (iterator.hasNext()) {
            Recipe<?> recipe = iterator.next();
            if (recipe instanceof MachineRecipe machineRecipe && machineRecipe.isAdapterDeclaration()) {
                declarations.add(machineRecipe);
                iterator.remove();
            }
        }
        // With no declarations there is nothing to expand and nothing to remove, so the manager is
        // left as is.
        if (declarations.isEmpty()) {
            return;
        }
        List<MachineRecipe> generated;
        try {
            generated = RecipeAdapterRegistry.generateAll(declarations, this.recipes,
                    this.registryAccess, ReloadCycle::machineExists);
        } catch (IllegalArgumentException conflict) {
            // Adapter expansion eliminates placeholders as one transaction.
            // Any declaration rejection must keep the already-loaded manager
            // unchanged rather than publishing a partially expanded recipe set.
            LOGGER.error("[{}] Recipe adapters rejected; original RecipeManager retained: {}",
                    "modular_machinery_reborn", conflict.getMessage());
            return;
        }
        LOGGER.info("[{}] Recipe adapters: {} declaration(s) generated {} recipe(s); placeholder(s) removed",
                "modular_machinery_reborn", declarations.size(), generated.size());
        // Every original recipe except the declarations comes first, followed by the generated
        // ones. This merged list then replaces the manager's contents, so the declarations leave
        // the manager at the same time as their expansions arrive.
        List<Recipe<?>> merged = new ArrayList<>(recipes.size() + generated.size());
        merged.addAll(recipes);
        merged.addAll(generated);
        this.recipes.m_44024_(merged);
    }
}
