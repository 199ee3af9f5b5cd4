package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Parent for all thread-level recipe events.
 */
public abstract class FactoryRecipeEvent extends RecipeEvent {
    private final int threadOrdinal;

    /**
     * No-arg form for the Forge event bus. Such an instance has no controller or recipe, and
     * threadOrdinal is -1.
     */
    protected FactoryRecipeEvent() {
        this.threadOrdinal = -1;
    }

    protected FactoryRecipeEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            int threadOrdinal) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        // Stored unchecked. Only the no-arg path sets the -1 sentinel, so a caller passing -1 here
        // cannot be told apart from it.
        this.threadOrdinal = threadOrdinal;
    }

    /**
     * Ordinal of the recipe thread that produced this event, or {@code -1} when constructed via the
     * no-arg constructor.
     */
    public int threadOrdinal() {
        return threadOrdinal;
    }
}
