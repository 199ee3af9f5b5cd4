/*
 * Signals that a recipe started processing, carrying the recipe together with progress, max
 * progress and parallelism as they stood when posted. It adds no state to RecipeEvent.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a recipe starts processing.
 */
public final class RecipeStartEvent extends RecipeEvent {

    /**
     * Leaves the recipe and controller null and all three counts at zero.
     */
    public RecipeStartEvent() {}

    public RecipeStartEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism) {
        // A null controller or recipe throws NullPointerException here; the counts are stored
        // unchecked.
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
    }
}
