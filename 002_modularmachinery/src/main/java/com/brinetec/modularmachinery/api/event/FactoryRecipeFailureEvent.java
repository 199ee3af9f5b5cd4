package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a factory recipe thread fails. {@link #cause()} describes the failure and may be null.
 *
 * <p>The {@link #destructRecipe()} flag is mutable and may be changed by listeners during dispatch.</p>
 */
public final class FactoryRecipeFailureEvent extends FactoryRecipeEvent {
    @Nullable
    private final String cause;
    /**
     * Not final: listeners may flip it during dispatch. After post returns, the field holds
     * whatever the last listener wrote.
     */
    private boolean destructRecipe;

    /**
     * No-arg form for the event bus: no cause, and destructRecipe starts false.
     */
    public FactoryRecipeFailureEvent() {
        this.cause = null;
        this.destructRecipe = false;
    }

    public FactoryRecipeFailureEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            int threadOrdinal,
            @Nullable String cause,
            boolean destructRecipe) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism, threadOrdinal);
        this.cause = cause;
        // The caller's initial destructRecipe is only a default. Listeners may override it before
        // the poster reads it back.
        this.destructRecipe = destructRecipe;
    }

    @Nullable
    public String cause() {
        return cause;
    }

    public boolean destructRecipe() {
        return destructRecipe;
    }

    public void setDestructRecipe(boolean destructRecipe) {
        this.destructRecipe = destructRecipe;
    }
}
