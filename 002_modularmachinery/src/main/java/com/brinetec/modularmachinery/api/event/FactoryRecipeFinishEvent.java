/*
 * Signals that a factory recipe thread finished its recipe. It carries the machine, recipe,
 * progress figures and thread ordinal through FactoryRecipeEvent and adds no state of its own.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a factory recipe thread completes a recipe.
 */
public final class FactoryRecipeFinishEvent extends FactoryRecipeEvent {

    /**
     * Leaves every inherited field at its default: null controller and recipe, zero progress
     * figures and a thread ordinal of -1.
     */
    public FactoryRecipeFinishEvent() {}

    public FactoryRecipeFinishEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            int threadOrdinal) {
        // Passes everything up; the parent constructors throw NullPointerException for a null
        // controller or recipe, while a null machine id is accepted.
        super(controller, machineId, recipe, progress, maxProgress, parallelism, threadOrdinal);
    }
}
