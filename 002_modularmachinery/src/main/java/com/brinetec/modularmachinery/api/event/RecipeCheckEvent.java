package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Fired during the recipe check phases, {@link Phase#START} and {@link Phase#END}.
 *
 * <p>This event is {@link Cancelable}; {@link #setFailed(String)} cancels it and records a reason.</p>
 */
@Cancelable
public final class RecipeCheckEvent extends RecipeEvent {
    private final Phase phase;
    /**
     * Separate from the inherited final parallelism. parallelism() keeps the value at post time;
     * requestedParallelism() reflects listener changes.
     */
    private int parallelism;
    @Nullable
    private String failureReason;

    public RecipeCheckEvent() {
        this.phase = null;
        // With requested parallelism 0, resolvedParallelism always returns 1.
        this.parallelism = 0;
    }

    public RecipeCheckEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            Phase phase,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        this.phase = Objects.requireNonNull(phase, "phase");
        this.parallelism = parallelism;
    }

    public Phase phase() {
        return phase;
    }

    /**
     * Parallelism requested for this check. Subscribers may change it via {@link #setParallelism(int)}.
     */
    public int requestedParallelism() {
        return parallelism;
    }

    /**
     * No range check. Zero or negative values are later floored to 1 by resolvedParallelism.
     */
    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    /** Marks the check as failed with the given reason and cancels the event. */
    public void setFailed(@Nullable String reason) {
        // A null reason still cancels the event, so check isCanceled(), not failureReason, to
        // detect failure.
        this.failureReason = reason;
        setCanceled(true);
    }

    @Nullable
    public String failureReason() {
        return failureReason;
    }

    /**
     * Clamps {@code computed} to the requested parallelism, never returning less than 1.
     */
    public int resolvedParallelism(int computed) {
        // Example: computed 8, requested 4 gives 4. Computed 0 or requested -2 gives 1.
        return Math.max(1, Math.min(computed, parallelism));
    }
}
