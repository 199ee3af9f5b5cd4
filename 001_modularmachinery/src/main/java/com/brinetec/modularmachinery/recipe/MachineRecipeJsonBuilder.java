/*
 * Collects the settings, console commands and requirement objects of one machine recipe in mutable
 * fields, then emits them as a single Gson JsonObject from build. Recipe-level setters validate
 * their input and store plain values. Requirement helpers each create a fresh object carrying a
 * type and lower-cased io-type and append it to one shared array. Later helpers edit objects
 * already in that array: requirementOption edits the last entry, and the catalyst helpers edit the
 * object held in lastCatalyst. build deep-copies everything it emits, so the builder can be
 * extended or built again without changing JSON already returned.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fluent helper that assembles a machine recipe JSON object without
 * hand-building {@link JsonObject}s and {@link IOType} names:
 *
 * <pre>{@code
 * JsonObject recipe = new MachineRecipeJsonBuilder()
 *         .registryName("smelt_iron")
 *         .itemInput("minecraft:iron_ore", 1)
 *         .time(200).parallelism(4).priority(5)
 *         .catalyst("mymod:fluxite", 1, 0.1F)
 *             .catalystModifier("speed", "output", 1, 0.5F)
 *             .catalystTooltip(".tip.myrecipe.fluxite")
 *         .catalyst("mymod:heat_stone", 1)
 *         .itemOutput("minecraft:iron_ingot", 1)
 *             .requirementOption("lang", new JsonPrimitive("en_US"))
 *         .build("mymod:industrial_furnace");
 * }</pre>
 */
public final class MachineRecipeJsonBuilder {

    /**
     * Written by build whenever time() is never called, since recipeTime is always emitted.
     */
    private static final int DEFAULT_RECIPE_TIME = 100;

    /**
     * Owns every requirement object in insertion order; entries stay mutable until build copies
     * them, which is what lets requirementOption and the catalyst helpers change them after they
     * are added.
     */
    private final JsonArray requirements = new JsonArray();
    /**
     * An empty list means build writes its own argument as a single machine string instead of an
     * array.
     */
    private final List<String> machines = new ArrayList<>();
    /**
     * Each phase array holds either plain command strings or {command, interval} objects, as
     * produced by commandJson.
     */
    private final JsonArray startCommands = new JsonArray();
    private final JsonArray processingCommands = new JsonArray();
    private final JsonArray finishCommands = new JsonArray();

    private int recipeTime = DEFAULT_RECIPE_TIME;
    /**
     * Zero means unset and keeps max-parallelism out of the JSON; parallelism() only ever stores
     * values of 1 or more.
     */
    private int maxParallelism;
    /**
     * Zero is treated as the default and left out by build, so priority(0) is indistinguishable
     * from never calling it.
     */
    private int priority;
    private boolean cancelIfPerTickFails;
    /**
     * Null until registryName() is called, and then omitted from the output.
     */
    private String registryName;

    /** Most recently added catalyst requirement, for catalyst-only helpers. */
    private JsonObject lastCatalyst;
    /** Extra recipe-level fields that have no dedicated helper — escape hatch. */
    private final JsonObject extra = new JsonObject();

    // ---------------------------------------------------------------------
    // Recipe-level options
    // ---------------------------------------------------------------------

    /**
     * @return the index of the most recently added requirement in the
     *         {@code requirements} array.
     */
    public int lastRequirementIndex() {
        // Guards every helper that edits "the last requirement", so calling them before any
        // requirement fails fast instead of indexing -1.
        if (requirements.isEmpty()) {
            throw new IllegalStateException("Add a requirement first");
        }
        return requirements.size() - 1;
    }

    /**
     * Sets one raw field on the most recently added requirement object.
     */
    public MachineRecipeJsonBuilder requirementOption(String name, JsonElement value) {
        // The value is deep-copied so later changes to the caller's element don't leak in;
        // JsonObject.add replaces an existing member of the same name, so this can overwrite
        // generated keys such as amount.
        requirements.get(lastRequirementIndex()).getAsJsonObject().add(name, value.deepCopy());
        return this;
    }

    /**
     * Sets one raw field on the most recently added requirement object
     * <b>only when it isn't already set</b>.
     */
    public MachineRecipeJsonBuilder requirementOptionIfAbsent(String name, JsonElement value) {
        // The name is checked on the same last requirement that requirementOption then writes to,
        // so both steps target one object.
        if (!requirements.get(lastRequirementIndex()).getAsJsonObject().has(name)) {
            requirementOption(name, value);
        }
        return this;
    }

    /**
     * Escape hatch: adds an arbitrary recipe-level field no dedicated
     * helper covers. A generated field with the same name takes precedence.
     */
    public MachineRecipeJsonBuilder field(String name, JsonElement value) {
        // build starts from a copy of this object and then adds generated keys, so a generated
        // name like recipeTime overwrites a value set here.
        extra.add(name, value.deepCopy());
        return this;
    }

    /**
     * Restricts the recipe to these machine controllers (replacing any
     * earlier call's list), written as a {@code "machine"} JSON array.
     * Empty leaves {@link #build(String)}'s argument as a single-machine
     * {@code "machine"} string instead.
     */
    public MachineRecipeJsonBuilder machines(String... machineIds) {
        // Clearing first gives replace semantics: machines() with no arguments or a null array
        // resets to the single-machine form.
        machines.clear();
        if (machineIds != null) {
            for (String machine : machineIds) {
                // Each id is trimmed, and a blank one throws partway through, leaving the list
                // holding only the ids accepted before it.
                machines.add(requireId(machine, "machine"));
            }
        }
        return this;
    }

    /**
     * Adds a console command to the recipe phase whose name matches the
     * method ({@code startCommands}, {@code processingCommands},
     * {@code finishCommands}). The {@code String} shorthand is written as
     * a plain string; the overloads taking an interval write an object with
     * {@code command} and {@code interval}.
     */
    public MachineRecipeJsonBuilder startCommand(String command) {
        // The -1 interval is what makes commandJson emit the plain string form.
        return startCommand(command, -1);
    }

    public MachineRecipeJsonBuilder startCommand(String command, int interval) {
        startCommands.add(commandJson(command, interval));
        return this;
    }

    public MachineRecipeJsonBuilder processingCommand(String command) {
        return processingCommand(command, -1);
    }

    public MachineRecipeJsonBuilder processingCommand(String command, int interval) {
        processingCommands.add(commandJson(command, interval));
        return this;
    }

    public MachineRecipeJsonBuilder finishCommand(String command) {
        return finishCommand(command, -1);
    }

    public MachineRecipeJsonBuilder finishCommand(String command, int interval) {
        finishCommands.add(commandJson(command, interval));
        return this;
    }

    /**
     * Rejects zero and negative tick counts, so recipeTime is always at least 1.
     */
    public MachineRecipeJsonBuilder time(int ticks) {
        if (ticks < 1) {
            throw new IllegalArgumentException("recipe time must be at least 1 tick, got " + ticks);
        }
        this.recipeTime = ticks;
        return this;
    }

    public MachineRecipeJsonBuilder parallelism(int max) {
        if (max < 1) {
            throw new IllegalArgumentException("max parallelism must be at least 1, got " + max);
        }
        this.maxParallelism = max;
        return this;
    }

    public MachineRecipeJsonBuilder cancelIfPerTickFails(boolean cancel) {
        this.cancelIfPerTickFails = cancel;
        return this;
    }

    public MachineRecipeJsonBuilder cancelIfPerTickFails() {
        return cancelIfPerTickFails(true);
    }

    public MachineRecipeJsonBuilder priority(int priority) {
        this.priority = priority;
        return this;
    }

    public MachineRecipeJsonBuilder registryName(String registryName) {
        // Whitespace-only names count as blank, and a valid name is stored trimmed.
        if (registryName == null || registryName.trim().isEmpty()) {
            throw new IllegalArgumentException("registryName must not be blank");
        }
        this.registryName = registryName.trim();
        return this;
    }

    // ---------------------------------------------------------------------
    // Requirements
    // ---------------------------------------------------------------------

    /** Adds a fully-formed requirement object (escape hatch for unknown types). */
    public MachineRecipeJsonBuilder requirement(JsonObject requirement) {
        // The deep copy decouples the builder from the caller's object, and this path does not
        // touch lastCatalyst, so catalyst helpers still target the previous catalyst.
        if (requirement == null) {
            throw new IllegalArgumentException("requirement must not be null");
        }
        requirements.add(requirement.deepCopy());
        return this;
    }

    /** Fixed-amount item input. */
    public MachineRecipeJsonBuilder itemInput(String itemId, int amount) {
        // The type and io-type keys come first, then the checked item id and amount.
        JsonObject requirement = requirement(RequirementTypes.ITEM, IOType.INPUT);
        requirement.addProperty("item", requireId(itemId, "item"));
        requirement.addProperty("amount", requirePositive(amount, "item amount"));
        requirements.add(requirement);
        return this;
    }

    /** Fixed-amount item output. */
    public MachineRecipeJsonBuilder itemOutput(String itemId, int amount) {
        JsonObject requirement = requirement(RequirementTypes.ITEM, IOType.OUTPUT);
        requirement.addProperty("item", requireId(itemId, "item"));
        requirement.addProperty("amount", requirePositive(amount, "item amount"));
        requirements.add(requirement);
        return this;
    }

    /**
     * Ranged item output with an amount in {@code [minAmount, maxAmount]}
     * and a chance. {@code amount} is set to {@code minAmount}; a
     * {@code chance} outside {@code [0, 1]} is rejected.
     */
    public MachineRecipeJsonBuilder itemOutput(String itemId, int minAmount, int maxAmount, float chance) {
        // For example itemOutput("x", 2, 5, 0.25F) writes amount 2, minAmount 2, maxAmount 5 and
        // chance 0.25; (0, 3) or (4, 2) throw before anything is added.
        if (minAmount < 1 || maxAmount < minAmount) {
            throw new IllegalArgumentException("item output range must satisfy 1 <= min <= max, got "
                    + minAmount + ".." + maxAmount);
        }
        JsonObject requirement = requirement(RequirementTypes.ITEM, IOType.OUTPUT);
        requirement.addProperty("item", requireId(itemId, "item"));
        // amount mirrors minAmount so readers that ignore the range still see a valid fixed
        // amount.
        requirement.addProperty("amount", minAmount);
        requirement.addProperty("minAmount", minAmount);
        requirement.addProperty("maxAmount", maxAmount);
        // The chance is checked only after the id, so an invalid chance throws before the
        // requirement reaches the array.
        addChance(requirement, chance);
        requirements.add(requirement);
        return this;
    }

    /** Fluid input without the {@code perTick} flag. */
    public MachineRecipeJsonBuilder fluidInput(String fluidId, int amount) {
        return fluidRequirement(IOType.INPUT, fluidId, amount, false);
    }

    public MachineRecipeJsonBuilder fluidInput(String fluidId, int amount, boolean perTick) {
        return fluidRequirement(IOType.INPUT, fluidId, amount, perTick);
    }

    public MachineRecipeJsonBuilder fluidOutput(String fluidId, int amount) {
        return fluidRequirement(IOType.OUTPUT, fluidId, amount, false);
    }

    public MachineRecipeJsonBuilder fluidOutput(String fluidId, int amount, boolean perTick) {
        return fluidRequirement(IOType.OUTPUT, fluidId, amount, perTick);
    }

    private MachineRecipeJsonBuilder fluidRequirement(IOType ioType, String fluidId, int amount, boolean perTick) {
        JsonObject requirement = requirement(RequirementTypes.FLUID, ioType);
        requirement.addProperty("fluid", requireId(fluidId, "fluid"));
        requirement.addProperty("amount", requirePositive(amount, "fluid amount"));
        // perTick is written only when true; false leaves the key out rather than writing false.
        if (perTick) {
            requirement.addProperty("perTick", true);
        }
        requirements.add(requirement);
        return this;
    }

    public MachineRecipeJsonBuilder energyInput(long perTick) {
        return energyRequirement(IOType.INPUT, perTick);
    }

    public MachineRecipeJsonBuilder energyOutput(long perTick) {
        return energyRequirement(IOType.OUTPUT, perTick);
    }

    private MachineRecipeJsonBuilder energyRequirement(IOType ioType, long perTick) {
        // A long is taken, so energy rates beyond int range are kept; zero and negatives are
        // rejected.
        if (perTick < 1) {
            throw new IllegalArgumentException("energy per tick must be at least 1, got " + perTick);
        }
        JsonObject requirement = requirement(RequirementTypes.ENERGY, ioType);
        requirement.addProperty("energyPerTick", perTick);
        requirements.add(requirement);
        return this;
    }

    /**
     * Catalyst input requirement with a single item entry and chance 1.0;
     * chain {@link #catalystEntry}/{@link #catalystChance} for more
     * entries or another chance.
     */
    public MachineRecipeJsonBuilder catalyst(String item, int amount) {
        return catalyst(item, amount, 1.0F);
    }

    public MachineRecipeJsonBuilder catalyst(String item, int amount, float chance) {
        // The same object is appended and kept in lastCatalyst, so later catalyst helpers edit the
        // stored requirement directly rather than a copy.
        JsonObject requirement = requirement(RequirementTypes.CATALYST, IOType.INPUT);
        JsonArray items = new JsonArray();
        // Starts the items array with one entry; catalystEntry appends further entries to this
        // same array.
        items.add(catalystEntryJson(item, amount));
        requirement.add("items", items);
        // With the default chance 1.0 no chance key is written.
        addChance(requirement, chance);
        requirements.add(requirement);
        lastCatalyst = requirement;
        return this;
    }

    /**
     * Adds another catalyst item entry to the most recently added catalyst
     * requirement.
     */
    public MachineRecipeJsonBuilder catalystEntry(String item, int amount) {
        // Throws IllegalStateException if no catalyst was added; any non-catalyst requirements
        // added since then don't change which object is targeted.
        JsonObject catalyst = requireCatalyst("catalystEntry");
        catalyst.getAsJsonArray("items").add(catalystEntryJson(item, amount));
        return this;
    }

    /** Overrides the most recently added catalyst requirement's chance. */
    public MachineRecipeJsonBuilder catalystChance(float chance) {
        // Passing 1.0 removes an earlier chance, for example one set by catalyst(item, 1, 0.1F).
        addChance(requireCatalyst("catalystChance"), chance);
        return this;
    }

    /**
     * Adds a modifier to the most recently added catalyst requirement.
     * {@code operation} is 0 (add) or 1 (multiply).
     */
    public MachineRecipeJsonBuilder catalystModifier(String target, String io, int operation, float multiplier) {
        // The catalyst check runs before operation is validated, so a missing catalyst is reported
        // first.
        JsonObject catalyst = requireCatalyst("catalystModifier");
        if (operation != 0 && operation != 1) {
            throw new IllegalArgumentException(
                    "modifier operation must be 0 (add) or 1 (multiply), got " + operation);
        }
        JsonObject modifier = new JsonObject();
        modifier.addProperty("target", requireId(target, "modifier target"));
        modifier.addProperty("io", requireId(io, "modifier io"));
        modifier.addProperty("operation", operation);
        modifier.addProperty("multiplier", multiplier);
        // The modifiers array is created on first use and reused afterwards, so several modifier
        // calls accumulate in call order.
        JsonArray modifiers = catalyst.getAsJsonArray("modifiers");
        if (modifiers == null) {
            modifiers = new JsonArray();
            catalyst.add("modifiers", modifiers);
        }
        modifiers.add(modifier);
        return this;
    }

    /**
     * Appends a tooltip line to the most recently added catalyst
     * requirement's {@code tooltip} array.
     */
    public MachineRecipeJsonBuilder catalystTooltip(String translationKey) {
        JsonObject catalyst = requireCatalyst("catalystTooltip");
        // The key is only checked for null or empty, and it is stored untrimmed.
        if (translationKey == null || translationKey.isEmpty()) {
            throw new IllegalArgumentException("catalyst tooltip must not be empty");
        }
        // Like modifiers, the tooltip array is created lazily and appended to on later calls.
        JsonArray tooltips = catalyst.getAsJsonArray("tooltip");
        if (tooltips == null) {
            tooltips = new JsonArray();
            catalyst.add("tooltip", tooltips);
        }
        tooltips.add(translationKey);
        return this;
    }

    // ---------------------------------------------------------------------
    // Build
    // ---------------------------------------------------------------------

    /** Builds the recipe JSON for the given machine controller id. */
    public JsonObject build(String machineId) {
        // Starting from a copy of extra lets every generated key below override an extra field of
        // the same name.
        JsonObject json = extra.deepCopy();
        if (machines.isEmpty()) {
            // machineId is only read and validated in this branch; when machines() set a list, the
            // argument is ignored and may even be null.
            json.addProperty("machine", requireId(machineId, "machine"));
        } else {
            JsonArray array = new JsonArray();
            for (String machine : machines) {
                array.add(machine);
            }
            json.add("machine", array);
        }
        if (registryName != null) {
            json.addProperty("registryName", registryName);
        }
        json.addProperty("recipeTime", recipeTime);
        // Omitted unless parallelism() was called, because the field stays 0 otherwise.
        if (maxParallelism > 0) {
            json.addProperty("max-parallelism", maxParallelism);
        }
        if (priority != 0) {
            json.addProperty("priority", priority);
        }
        if (cancelIfPerTickFails) {
            json.addProperty("cancelIfPerTickFails", true);
        }
        if (!startCommands.isEmpty()) {
            // Empty command phases are left out entirely, and non-empty ones are copied so later
            // builder calls can't alter the returned JSON.
            json.add("startCommands", startCommands.deepCopy());
        }
        if (!processingCommands.isEmpty()) {
            json.add("processingCommands", processingCommands.deepCopy());
        }
        if (!finishCommands.isEmpty()) {
            json.add("finishCommands", finishCommands.deepCopy());
        }
        // requirements is always written, even as an empty array when nothing was added.
        json.add("requirements", requirements.deepCopy());
        return json;
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private static JsonElement commandJson(String command, int interval) {
        if (command == null) {
            throw new IllegalArgumentException("command must not be null");
        }
        // A negative interval selects the plain string form.
        if (interval < 0) {
            // For example startCommand("say hi") passes -1 and yields the string "say hi", while
            // an interval of 0 or more yields an object such as {command: "say hi", interval: 20}.
            return new JsonPrimitive(command);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("command", command);
        entry.addProperty("interval", interval);
        return entry;
    }

    private JsonObject requireCatalyst(String helper) {
        // Fails with the calling helper's name so the message points at the misplaced call.
        if (lastCatalyst == null) {
            throw new IllegalStateException(helper + "() needs a preceding catalyst(...) call");
        }
        return lastCatalyst;
    }

    private static JsonObject requirement(RequirementType type, IOType ioType) {
        JsonObject requirement = new JsonObject();
        // The id's toString form is written as the type string.
        requirement.addProperty("type", type.id().toString());
        // Lower-casing with Locale.ROOT keeps the io-type string the same whatever the default
        // locale is.
        requirement.addProperty("io-type", ioType.name().toLowerCase(Locale.ROOT));
        return requirement;
    }

    private static JsonObject catalystEntryJson(String item, int amount) {
        JsonObject entry = new JsonObject();
        // Catalyst item ids go through the same blank check and trimming as other ids.
        entry.addProperty("item", requireId(item, "catalyst item"));
        entry.addProperty("amount", requirePositive(amount, "catalyst amount"));
        return entry;
    }

    private static void addChance(JsonObject requirement, float chance) {
        // The finiteness check comes first because NaN fails both comparisons below and would
        // otherwise pass the range check.
        if (!Float.isFinite(chance)) {
            throw new IllegalArgumentException("chance must be a finite number between 0 and 1, got " + chance);
        }
        if (chance < 0.0F || chance > 1.0F) {
            throw new IllegalArgumentException("chance must be between 0 and 1, got " + chance);
        }
        // A chance of 1 is the default and is left out.
        if (chance < 1.0F) {
            // For example 0.5 is written as 0.5, while 1.0 deletes any chance key already present
            // so an override back to certain stays consistent.
            requirement.addProperty("chance", chance);
        } else {
            requirement.remove("chance");
        }
    }

    private static String requireId(String value, String field) {
        // null, "" and "   " are rejected; "  minecraft:stone " is returned as "minecraft:stone",
        // and no id format is checked beyond that.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }

    private static int requirePositive(int value, String field) {
        // Zero and negative amounts throw with the field label; valid values are returned
        // unchanged so calls can be nested inside addProperty.
        if (value < 1) {
            throw new IllegalArgumentException(field + " must be at least 1, got " + value);
        }
        return value;
    }
}
