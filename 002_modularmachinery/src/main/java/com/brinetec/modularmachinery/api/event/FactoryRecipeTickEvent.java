/*
 * Carries one tick of a factory recipe thread, tagged START or END through Phase, on top of the
 * thread data held by FactoryRecipeEvent. Because it is marked cancelable, listeners may set it
 * canceled during dispatch.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired on ticks of a factory recipe thread. {@link #phase()} is either {@code START} or {@code END}.
 * This event is cancelable.
 */
@Cancelable
public final class FactoryRecipeTickEvent extends FactoryRecipeEvent {
    /**
     * Null only for instances built with the no-arg constructor, because the full constructor
     * rejects a null phase.
     */
    private final Phase phase;

    public FactoryRecipeTickEvent() {
        // With this form phase() returns null, and the inherited fields keep their defaults: null
        // recipe and controller, zero counts and ordinal -1.
        this.phase = null;
    }

    public FactoryRecipeTickEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            int threadOrdinal,
            Phase phase) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism, threadOrdinal);
        // Fails fast with a NullPointerException naming "phase", so a fully built event never
        // reports a null phase.
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public Phase phase() {
        return phase;
    }
}
