package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Parent for all recipe-level events: recipe checks ({@link RecipeCheckEvent}), recipe progress
 * ({@link RecipeTickEvent}), recipe lifecycle ({@link RecipeStartEvent}, {@link RecipeFinishEvent},
 * {@link RecipeFailureEvent}), creation of the result chance random ({@link ResultChanceCreateEvent}),
 * and factory thread events ({@link FactoryRecipeEvent}).
 */
public abstract class RecipeEvent extends MachineEvent {
    private final MachineRecipe recipe;
    private final int progress;
    private final int maxProgress;
    private final int parallelism;

    /**
     * No-arg form for the event bus. recipe stays null, so recipe() can return null only on this
     * path.
     */
    protected RecipeEvent() {
        this.recipe = null;
        this.progress = 0;
        this.maxProgress = 0;
        this.parallelism = 0;
    }

    protected RecipeEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism) {
        super(controller, machineId);
        // Recipe is required on the full constructor. Progress values are not checked against each
        // other, so progress may exceed maxProgress.
        this.recipe = Objects.requireNonNull(recipe, "recipe");
        this.progress = progress;
        this.maxProgress = maxProgress;
        // Fixed at post time. RecipeCheckEvent keeps its own mutable copy for listener changes.
        this.parallelism = parallelism;
    }

    public MachineRecipe recipe() {
        return recipe;
    }

    /** Progress at the time the event was posted. */
    public int progress() {
        return progress;
    }

    /** Max progress for this recipe. */
    public int maxProgress() {
        return maxProgress;
    }

    /** Parallelism at the time the event was posted. */
    public int parallelism() {
        return parallelism;
    }
}
