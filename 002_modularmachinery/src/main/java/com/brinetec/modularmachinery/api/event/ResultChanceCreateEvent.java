package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Fired when the random source for a recipe's result chance rolls is created. Listeners may replace it
 * via {@link #setRandom(RandomSource)}.
 */
public final class ResultChanceCreateEvent extends RecipeEvent {
    private RandomSource random;

    /**
     * No-arg form for the event bus. random stays null here, so random() can return null despite
     * setRandom rejecting null.
     */
    public ResultChanceCreateEvent() {}

    public ResultChanceCreateEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            MachineRecipe recipe,
            int progress,
            int maxProgress,
            int parallelism,
            RandomSource random) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        // Random source required on the full constructor. A null fails fast with the name
        // "random".
        this.random = Objects.requireNonNull(random, "random");
    }

    public RandomSource random() {
        return random;
    }

    /** Replaces the random source used for result chance rolls. Never null. */
    public void setRandom(RandomSource random) {
        // Null replacement is rejected, so after a full construction random() always returns a
        // source.
        this.random = Objects.requireNonNull(random, "random");
    }
}
