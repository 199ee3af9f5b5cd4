/*
 * Carries a recipe check for one phase to handlers, which may change the requested parallelism or
 * fail the check. Failing records a reason and cancels the event, so the cancel flag carries the
 * failure. resolvedParallelism combines the handlers' value with the machine's computed one.
 * forThread tags the event with an ordinal (-1 means untagged) and returns the event for chaining.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Recipe check for a given {@link Phase}. Handlers can change
 * {@link #setParallelism} or fail the check, which cancels the event.
 */
@Cancelable
public final class RecipeCheckEvent extends RecipeEvent {
    private final Phase phase;
    /**
     * Starts equal to the parallelism passed to the superclass. setParallelism changes only this
     * field.
     */
    private int parallelism;
    private int threadOrdinal = -1;

    public int threadOrdinal() { return threadOrdinal; }
    public RecipeCheckEvent forThread(int ordinal) { this.threadOrdinal = ordinal; return this; }
    @Nullable
    private String failureReason;

    /** No-arg constructor: null phase, parallelism 0. */
    public RecipeCheckEvent() {
        super();
        this.phase = null;
        this.parallelism = 0;
    }

    public RecipeCheckEvent(MachineControllerBlockEntity controller,
                            @Nullable ResourceLocation machineId,
                            Phase phase,
                            MachineRecipe recipe,
                            int progress,
                            int maxProgress,
                            int parallelism) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        // A null phase fails at once with a NullPointerException naming "phase".
        this.phase = Objects.requireNonNull(phase, "phase");
        this.parallelism = parallelism;
    }

    public Phase phase() { return phase; }

    public int requestedParallelism() { return parallelism; }
    public void setParallelism(int parallelism) { this.parallelism = parallelism; }

    public void setFailed(@Nullable String reason) {
        this.failureReason = reason;
        this.setCanceled(true);
    }

    @Nullable
    public String failureReason() { return failureReason; }

    /** Clamps computed parallelism to at least 1 and at most the requested value. */
    public int resolvedParallelism(int computed) {
        // With a requested value of 4, a computed 8 gives 4 and a computed 0 gives 1. A requested
        // value of 0 or less always gives 1.
        return Math.max(1, Math.min(computed, parallelism));
    }
}
