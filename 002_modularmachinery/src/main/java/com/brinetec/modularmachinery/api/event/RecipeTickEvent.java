package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired on ticks spent processing a recipe. {@link #phase()} is either {@code START} or {@code END}.
 */
public final class RecipeTickEvent extends RecipeEvent {
    private final Phase phase;
    /**
     * Once set, this stays true; no method clears it within one event.
     */
    private boolean preventProgressing;
    /**
     * Initialised here so preventReason() never returns null, even on the no-arg path.
     */
    private String preventReason = "";

    /**
     * No-arg form for the event bus. Phase is null only on this path.
     */
    public RecipeTickEvent() {
        this.phase = null;
    }

    public RecipeTickEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            Phase phase,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public Phase phase() {
        return phase;
    }

    /**
     * Requests that progress stop, recording the given reason; a null reason is stored as an empty string.
     */
	public void preventProgressing(String reason) {
		this.preventProgressing = true;
		// Each call overwrites the reason, so with several listeners the last one's reason is
		// kept.
		this.preventReason = reason == null ? "" : reason;
	}

	public boolean isPreventProgressing() {
		return preventProgressing;
	}

    /** Last reason supplied via {@link #preventProgressing(String)}, or empty string if none. */
    public String preventReason() {
        return preventReason;
    }
}
