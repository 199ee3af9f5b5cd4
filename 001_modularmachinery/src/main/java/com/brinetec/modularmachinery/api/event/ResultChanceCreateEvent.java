/*
 * Hands the random source for recipe result chances to handlers, which may swap in another one.
 * random() returns whichever source was set last. forThread tags the event with an ordinal (-1
 * means untagged) and returns the event for chaining.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Supplies the {@link RandomSource} used for recipe result chances; handlers
 * may replace it.
 */
public final class ResultChanceCreateEvent extends RecipeEvent {
    private int threadOrdinal = -1;

    public int threadOrdinal() { return threadOrdinal; }
    public ResultChanceCreateEvent forThread(int ordinal) { this.threadOrdinal = ordinal; return this; }
    /**
     * Not final, so setRandom can replace it after construction.
     */
    private RandomSource random;

    /** No-arg constructor: {@link #random} stays null. */
    public ResultChanceCreateEvent() {
        super();
    }

    public ResultChanceCreateEvent(MachineControllerBlockEntity controller,
                                   @Nullable ResourceLocation machineId,
                                   MachineRecipe recipe,
                                   int progress,
                                   int maxProgress,
                                   int parallelism,
                                   RandomSource random) {
        super(controller, machineId, recipe, progress, maxProgress, parallelism);
        // Both this constructor and setRandom reject null, so an event built this way never
        // returns null from random(). Only the no-arg form leaves it null.
        this.random = Objects.requireNonNull(random, "random");
    }

    public RandomSource random() {
        return random;
    }

    public void setRandom(RandomSource random) {
        this.random = Objects.requireNonNull(random, "random");
    }
}
