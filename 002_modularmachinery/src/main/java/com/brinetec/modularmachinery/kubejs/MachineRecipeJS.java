package com.brinetec.modularmachinery.kubejs;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.recipe.MachineRecipeJsonBuilder;

import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.RecipeKey;

/**
 * The KubeJS recipe JS handler for {@code modular_machinery_reborn:machine}
 * recipes.
 *
 * Two ways to author a recipe:
 *
 * - <b>Typed builder API</b>: pass the machine id alone, then chain the
 *   builder methods to compose the JSON via {@link MachineRecipeJsonBuilder}.
 *
 * - <b>Raw JSON API</b>: pass a JSON object in the {@code machine} key. The
 *   builder is skipped and that JSON is used directly.
 */
public final class MachineRecipeJS extends RecipeJS {
    /**
     * The {@code machine} key. Its {@link MachineTargetComponent} accepts a
     * machine id (typed) or a JSON object (raw).
     */
    public static final RecipeKey<Object> MACHINE = new RecipeKey<>(new MachineTargetComponent(), "machine");

    /** The recipe-type id these recipes serialize to. */
    private static final String RECIPE_TYPE = "modular_machinery_reborn:machine";

    /** The builder that composes the JSON for a typed recipe. */
    private final MachineRecipeJsonBuilder builder = new MachineRecipeJsonBuilder();

    /** Nothing to read back; the JSON is produced in {@link #serialize()}. */
    @Override
    public void deserialize(boolean merge) {
    }

    /**
     * Writes the final JSON. The {@code machine} key is either a machine id
     * (typed — emit the composed builder JSON) or a JSON object (raw — pass
     * through unchanged); which one was declared decides the shape.
     */
    @Override
    public void serialize() {
        // The branches run in priority order: existing JSON with requirements first, then a
        // machine id, then a raw object.
        JsonObject out;
        // deserialize leaves the builder empty, so a recipe whose JSON already carries
        // requirements is kept as it is. Any builder calls made on such a recipe are ignored.
        if (json != null && json.has("requirements")) {
            // The existing JSON already is a full recipe payload; keep it.
            out = json.deepCopy();
        } else {
            // Holds what MachineTargetComponent.read stored: a trimmed id string or a copied
            // JsonObject.
            Object target = getValue(MACHINE);
            if (target instanceof CharSequence machine) {
                // Uses everything the facade methods below have put into the builder up to this
                // point.
                out = builder.build(machine.toString());
            } else if (target instanceof JsonObject raw) {
                // Copied so that later changes to json do not reach the value stored under the
                // key.
                out = raw.deepCopy();
            } else {
                // This fails at serialisation time, not when the recipe is declared.
                throw new IllegalStateException("A modular_machinery_reborn:machine recipe needs either a machine id (typed API) or a recipe JSON object (raw API).");
            }
        }
        // Filled in only when missing, so a raw object that names its own type keeps it.
        if (!out.has("type")) {
            out.addProperty("type", RECIPE_TYPE);
        }
        // After this, a repeat serialize() keeps the result as it is whenever the result contains
        // requirements.
        json = out;
    }

    // ---- Typed builder facades (delegate into the composable builder) ------

    /** Sets the recipe duration in ticks. */
    public MachineRecipeJS time(int ticks) {
        // Every facade only mutates the builder and returns this for chaining. None of them
        // reaches the output when the key holds a JSON object or the JSON already has
        // requirements.
        builder.time(ticks);
        return this;
    }

    /** Sets the maximum parallelism. */
    public MachineRecipeJS parallelism(int max) {
        builder.parallelism(max);
        return this;
    }

    /** Adds the machine ids this recipe applies to. */
    public MachineRecipeJS machines(String... machineIds) {
        builder.machines(machineIds);
        return this;
    }

    /** Appends a start command. */
    public MachineRecipeJS startCommand(String command) {
        builder.startCommand(command);
        return this;
    }

    /** Appends a start command with an interval. */
    public MachineRecipeJS startCommand(String command, int interval) {
        builder.startCommand(command, interval);
        return this;
    }

    /** Appends a processing command. */
    public MachineRecipeJS processingCommand(String command) {
        builder.processingCommand(command);
        return this;
    }

    /** Appends a processing command with an interval. */
    public MachineRecipeJS processingCommand(String command, int interval) {
        builder.processingCommand(command, interval);
        return this;
    }

    /** Appends a finish command. */
    public MachineRecipeJS finishCommand(String command) {
        builder.finishCommand(command);
        return this;
    }

    /** Appends a finish command with an interval. */
    public MachineRecipeJS finishCommand(String command, int interval) {
        builder.finishCommand(command, interval);
        return this;
    }

    /** Sets whether the recipe is cancelled when a per-tick requirement fails. */
    public MachineRecipeJS cancelIfPerTickFails(boolean cancel) {
        builder.cancelIfPerTickFails(cancel);
        return this;
    }

    /** Same as {@code cancelIfPerTickFails(true)}. */
    public MachineRecipeJS cancelIfPerTickFails() {
        return cancelIfPerTickFails(true);
    }

    /** Sets the recipe priority. */
    public MachineRecipeJS priority(int priority) {
        builder.priority(priority);
        return this;
    }

    /** Sets the registry name of the recipe. */
    public MachineRecipeJS registryName(String registryName) {
        builder.registryName(registryName);
        return this;
    }

    /** Escape hatch: append an arbitrary requirement JSON. */
    public MachineRecipeJS requirement(JsonObject requirement) {
        builder.requirement(requirement);
        return this;
    }

    // ---- Flat convenience requirements ----------------------------------

    /** Adds an item input. */
    public MachineRecipeJS itemInput(String id, int amount) {
        builder.itemInput(id, amount);
        return this;
    }

    /** Adds an item output. */
    public MachineRecipeJS itemOutput(String id, int amount) {
        builder.itemOutput(id, amount);
        return this;
    }

    /** Adds an item output with an amount range and a chance. */
    public MachineRecipeJS itemOutput(String id, int min, int max, float chance) {
        builder.itemOutput(id, min, max, chance);
        return this;
    }

    /** Adds a fluid input. */
    public MachineRecipeJS fluidInput(String id, int amount) {
        builder.fluidInput(id, amount);
        return this;
    }

    /** Adds a fluid input, optionally per tick. */
    public MachineRecipeJS fluidInput(String id, int amount, boolean perTick) {
        builder.fluidInput(id, amount, perTick);
        return this;
    }

    /** Adds a fluid output. */
    public MachineRecipeJS fluidOutput(String id, int amount) {
        builder.fluidOutput(id, amount);
        return this;
    }

    /** Adds a fluid output, optionally per tick. */
    public MachineRecipeJS fluidOutput(String id, int amount, boolean perTick) {
        builder.fluidOutput(id, amount, perTick);
        return this;
    }

    /** Adds an energy input per tick. */
    public MachineRecipeJS energyInput(long perTick) {
        // Energy takes a long, unlike the int amounts of items and fluids.
        builder.energyInput(perTick);
        return this;
    }

    /** Adds an energy output per tick. */
    public MachineRecipeJS energyOutput(long perTick) {
        builder.energyOutput(perTick);
        return this;
    }

    // ---- Catalysts ----------------------------------------------------------

    /** Adds a catalyst. */
    public MachineRecipeJS catalyst(String item, int count) {
        builder.catalyst(item, count);
        return this;
    }

    /** Adds a catalyst with an explicit chance. */
    public MachineRecipeJS catalyst(String item, int count, float dropChance) {
        builder.catalyst(item, count, dropChance);
        return this;
    }

    /** Adds a catalyst entry. */
    public MachineRecipeJS catalystEntry(String item, int count) {
        builder.catalystEntry(item, count);
        return this;
    }

    /** Sets the catalyst chance. */
    public MachineRecipeJS catalystChance(float dropChance) {
        builder.catalystChance(dropChance);
        return this;
    }

    /** Adds a catalyst modifier with the given target, io, operation and multiplier. */
    public MachineRecipeJS catalystModifier(String target, String io, int operation, float multiplier) {
        builder.catalystModifier(target, io, operation, multiplier);
        return this;
    }

    /** Sets the catalyst tooltip. */
    public MachineRecipeJS catalystTooltip(String tooltip) {
        builder.catalystTooltip(tooltip);
        return this;
    }
}
