package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a recipe fails. {@link #cause()} carries an optional failure label.
 *
 * <p>The {@link #destructRecipe()} flag is mutable and may be changed by listeners during dispatch.</p>
 */
public final class RecipeFailureEvent extends RecipeEvent {
    @Nullable
    private final String cause;
    /**
     * Not final: listeners may flip it during dispatch. Last write wins.
     */
    private boolean destructRecipe;

    /**
     * No-arg form for the event bus: no cause, and destructRecipe starts false.
     */
    public RecipeFailureEvent() {
        this.cause = null;
        this.destructRecipe = false;
    }

    public RecipeFailureEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            @Nullable String cause,
            boolean destructRecipe) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        this.cause = cause;
        // The caller's initial destructRecipe is only a default. Listeners may override it before
        // the poster reads it back.
        this.destructRecipe = destructRecipe;
    }

    /** Optional failure cause; may be null. */
    @Nullable
    public String cause() {
        return cause;
    }

    /** Whether the recipe should be destroyed on failure. */
    public boolean destructRecipe() {
        return destructRecipe;
    }

    public void setDestructRecipe(boolean destructRecipe) {
        this.destructRecipe = destructRecipe;
    }
}
