package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fluent builder for machine-recipe JSON.
 * <p>
 * Requirements are written in the flat {@code requirements} array form, each
 * with its own {@code type} and {@code io-type}.
 */
public final class MachineRecipeJsonBuilder {
    /**
     * Default for {@code recipeTime} in ticks.
     */
    private static final int DEFAULT_RECIPE_TIME = 100;

    /**
     * Requirements appear in the output in the order their methods were called. A catalyst
     * requirement stays editable through lastCatalyst after it is added.
     */
    private final JsonArray requirements = new JsonArray();

    /**
     * When this list is empty, build() writes its argument as a single string instead.
     */
    private final List<String> machines = new ArrayList<>();
    private final JsonArray startCommands = new JsonArray();
    private final JsonArray processingCommands = new JsonArray();
    private final JsonArray finishCommands = new JsonArray();

    /**
     * recipeTime is always written, so this default reaches the JSON whenever time() is never
     * called.
     */
    private int recipeTime = DEFAULT_RECIPE_TIME;
    /**
     * Zero stands for unset. parallelism() rejects values below 1, and build() leaves
     * max-parallelism out while this is 0.
     */
    private int maxParallelism;
    private int priority;
    private boolean cancelIfPerTickFails;
    private String registryName;

    /**
     * Backs {@link #catalystEntry}/{@link #catalystChance}/
     * {@link #catalystModifier}/{@link #catalystTooltip}, which continue the
     * <em>last</em> {@link #catalyst} requirement instead of starting a new
     * one. Only the catalyst methods read or write this.
     */
    private JsonObject lastCatalyst;

    /**
     * Full {@code machine} id list. Setting a non-empty list overrides the
     * single {@code machine} argument passed to {@link #build(String)}
     * entirely; the list is then written as a JSON array.
     */
    public MachineRecipeJsonBuilder machines(String... machineIds) {
        // Cleared first so a second call replaces the list rather than appending to it. A null or
        // empty argument restores the single-machine form of build().
        this.machines.clear();
        if (machineIds != null) {
            for (String machineId : machineIds) {
                // Each id is trimmed and checked here. build() does not check the list again, and
                // it ignores its own argument while the list is non-empty.
                this.machines.add(requireId(machineId, "machine"));
            }
        }
        return this;
    }

    /** Plain command string (no delay), written as a bare JSON string. */
    public MachineRecipeJsonBuilder startCommand(String command) {
        // -1 selects the bare-string form in commandJson. An interval of 0 would already produce
        // an object with interval 0.
        return startCommand(command, -1);
    }

    /** Delayed command — a negative {@code interval} means no delay (plain string), any value {@code >= 0} wraps it in a {@code {command, interval}} object. */
    public MachineRecipeJsonBuilder startCommand(String command, int interval) {
        this.startCommands.add(commandJson(command, interval));
        return this;
    }

    /** See {@link #startCommand(String)}. Written to {@code processingCommands}. */
    public MachineRecipeJsonBuilder processingCommand(String command) {
        return processingCommand(command, -1);
    }

    /** See {@link #startCommand(String, int)}. Written to {@code processingCommands}. */
    public MachineRecipeJsonBuilder processingCommand(String command, int interval) {
        this.processingCommands.add(commandJson(command, interval));
        return this;
    }

    /** See {@link #startCommand(String)}. Written to {@code finishCommands}. */
    public MachineRecipeJsonBuilder finishCommand(String command) {
        return finishCommand(command, -1);
    }

    /** See {@link #startCommand(String, int)}. Written to {@code finishCommands}. */
    public MachineRecipeJsonBuilder finishCommand(String command, int interval) {
        this.finishCommands.add(commandJson(command, interval));
        return this;
    }

    /**
     * Processing duration in ticks, at least 1. Always written as an explicit
     * {@code recipeTime}.
     */
    public MachineRecipeJsonBuilder time(int ticks) {
        if (ticks < 1) {
            throw new IllegalArgumentException("recipe time must be at least 1 tick, got " + ticks);
        }
        this.recipeTime = ticks;
        return this;
    }

    /**
     * Max parallelism, written as {@code max-parallelism} in the JSON. Must be
     * at least 1; left out of the JSON when never set.
     */
    public MachineRecipeJsonBuilder parallelism(int max) {
        if (max < 1) {
            throw new IllegalArgumentException("max parallelism must be at least 1, got " + max);
        }
        this.maxParallelism = max;
        return this;
    }

    /** Sets the {@code cancelIfPerTickFails} flag; only written when true. */
    public MachineRecipeJsonBuilder cancelIfPerTickFails(boolean cancel) {
        this.cancelIfPerTickFails = cancel;
        return this;
    }

    /** Shortcut for {@link #cancelIfPerTickFails(boolean) cancelIfPerTickFails(true)}. */
    public MachineRecipeJsonBuilder cancelIfPerTickFails() {
        return cancelIfPerTickFails(true);
    }

    /** Recipe priority; only written when non-zero. */
    public MachineRecipeJsonBuilder priority(int priority) {
        // priority(0) gives the same JSON as never calling this, because zero is omitted.
        this.priority = priority;
        return this;
    }

    /** Explicit {@code registryName}, trimmed; must not be blank. Left out of the JSON when never set. */
    public MachineRecipeJsonBuilder registryName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("registryName must not be blank");
        }
        this.registryName = name.trim();
        return this;
    }

    /**
     * Escape hatch for any requirement type this builder has no dedicated
     * method for. {@code requirement} is a fully-formed requirement object
     * ({@code type}, {@code io-type} and everything else); a deep copy of it
     * is added to the list.
     */
    public MachineRecipeJsonBuilder requirement(JsonObject requirement) {
        if (requirement == null) {
            throw new IllegalArgumentException("requirement must not be null");
        }
        // The deep copy keeps later edits to the caller's object out of this builder. This does
        // not reset lastCatalyst, so catalyst* calls still extend the earlier catalyst.
        this.requirements.add(requirement.deepCopy());
        return this;
    }

    /** Exact-amount item requirement. */
    public MachineRecipeJsonBuilder itemInput(String item, int amount) {
        JsonObject r = requirement(RequirementTypes.ITEM, IOType.INPUT);
        r.addProperty("item", requireId(item, "item"));
        r.addProperty("amount", Integer.valueOf(requirePositive(amount, "item amount")));
        this.requirements.add(r);
        return this;
    }

    /** Exact-amount item output. Unlike the range form below, this writes {@code amount} only. */
    public MachineRecipeJsonBuilder itemOutput(String item, int amount) {
        JsonObject r = requirement(RequirementTypes.ITEM, IOType.OUTPUT);
        r.addProperty("item", requireId(item, "item"));
        r.addProperty("amount", Integer.valueOf(requirePositive(amount, "item amount")));
        this.requirements.add(r);
        return this;
    }

    /**
     * Range-amount item output with {@code minAmount} and {@code maxAmount}
     * ({@code 1 <= minAmount <= maxAmount}) and an optional {@code chance}.
     * The {@code amount} field is always written too, set to
     * {@code minAmount}.
     */
    public MachineRecipeJsonBuilder itemOutput(String item, int minAmount, int maxAmount, float chance) {
        // The range is checked before requireId, so a bad range fails even when the item id is
        // also blank.
        if (minAmount < 1 || maxAmount < minAmount) {
            throw new IllegalArgumentException(
                    "item output range must satisfy 1 <= min <= max, got " + minAmount + ".." + maxAmount);
        }
        JsonObject r = requirement(RequirementTypes.ITEM, IOType.OUTPUT);
        r.addProperty("item", requireId(item, "item"));
        // amount mirrors minAmount. For example, (item, 2, 5, 0.5F) writes amount 2, minAmount 2,
        // maxAmount 5 and chance 0.5.
        r.addProperty("amount", Integer.valueOf(minAmount));
        r.addProperty("minAmount", Integer.valueOf(minAmount));
        r.addProperty("maxAmount", Integer.valueOf(maxAmount));
        addChance(r, chance);
        this.requirements.add(r);
        return this;
    }

    /** Exact-amount fluid requirement. */
    public MachineRecipeJsonBuilder fluidInput(String fluid, int amount) {
        return fluidRequirement(IOType.INPUT, fluid, amount, false);
    }

    /** Exact-amount fluid requirement, optionally marked {@code perTick}. */
    public MachineRecipeJsonBuilder fluidInput(String fluid, int amount, boolean perTick) {
        return fluidRequirement(IOType.INPUT, fluid, amount, perTick);
    }

    /** Exact-amount fluid output. */
    public MachineRecipeJsonBuilder fluidOutput(String fluid, int amount) {
        return fluidRequirement(IOType.OUTPUT, fluid, amount, false);
    }

    /** See {@link #fluidInput(String, int, boolean)}. */
    public MachineRecipeJsonBuilder fluidOutput(String fluid, int amount, boolean perTick) {
        return fluidRequirement(IOType.OUTPUT, fluid, amount, perTick);
    }

    private MachineRecipeJsonBuilder fluidRequirement(IOType ioType, String fluid, int amount, boolean perTick) {
        JsonObject r = requirement(RequirementTypes.FLUID, ioType);
        r.addProperty("fluid", requireId(fluid, "fluid"));
        r.addProperty("amount", Integer.valueOf(requirePositive(amount, "fluid amount")));
        // A false perTick is omitted rather than written as false.
        if (perTick) {
            r.addProperty("perTick", Boolean.TRUE);
        }
        this.requirements.add(r);
        return this;
    }

    /** Energy requirement, written as a raw {@code energyPerTick} value of at least 1. */
    public MachineRecipeJsonBuilder energyInput(long perTick) {
        return energyRequirement(IOType.INPUT, perTick);
    }

    /** See {@link #energyInput(long)}. */
    public MachineRecipeJsonBuilder energyOutput(long perTick) {
        return energyRequirement(IOType.OUTPUT, perTick);
    }

    private MachineRecipeJsonBuilder energyRequirement(IOType ioType, long perTick) {
        if (perTick < 1) {
            throw new IllegalArgumentException("energy per tick must be at least 1, got " + perTick);
        }
        JsonObject r = requirement(RequirementTypes.ENERGY, ioType);
        r.addProperty("energyPerTick", Long.valueOf(perTick));
        this.requirements.add(r);
        return this;
    }

    /**
     * Start a catalyst requirement with a single {@code {item, amount}}
     * entry in its {@code items} array. Always {@code io-type: input}.
     * The following {@code catalyst*} methods extend this requirement.
     */
    public MachineRecipeJsonBuilder catalyst(String item, int amount) {
        // A chance of 1.0F means no chance field is written.
        return catalyst(item, amount, 1.0F);
    }

    /** See {@link #catalyst(String, int)}. A {@code chance} of {@code 1.0} is left out of the JSON. */
    public MachineRecipeJsonBuilder catalyst(String item, int amount, float chance) {
        JsonObject r = requirement(RequirementTypes.CATALYST, IOType.INPUT);
        JsonArray entries = new JsonArray();
        entries.add(catalystEntryJson(item, amount));
        r.add("items", entries);
        addChance(r, chance);
        this.requirements.add(r);
        // This keeps a reference to the very object stored in requirements, so catalystEntry and
        // the other continuation methods edit it in place.
        this.lastCatalyst = r;
        return this;
    }

    /** Add one more accepted {@code {item, amount}} entry to the catalyst requirement started by the most recent {@link #catalyst}. */
    public MachineRecipeJsonBuilder catalystEntry(String item, int amount) {
        JsonObject catalyst = requireCatalyst("catalystEntry");
        // The items array always exists here, because catalyst(...) creates it with one entry.
        catalyst.getAsJsonArray("items").add(catalystEntryJson(item, amount));
        return this;
    }

    /** Set the chance of the catalyst requirement started by the most recent {@link #catalyst}, overriding its earlier value. {@code 1.0} is removed rather than written explicitly. */
    public MachineRecipeJsonBuilder catalystChance(float chance) {
        // Passing 1.0 deletes a chance written earlier, instead of writing 1.0.
        addChance(requireCatalyst("catalystChance"), chance);
        return this;
    }

    /** Add a modifier to the {@code modifiers} array of the catalyst requirement started by the most recent {@link #catalyst}.
     *
     * @param target what it modifies
     * @param io     the io side the modifier applies to
     * @param operation {@code 0} (add), {@code 1} (multiply)
     * @param multiplier the value being applied
     */
    public MachineRecipeJsonBuilder catalystModifier(String target, String io, int operation, float multiplier) {
        // The catalyst is looked up first, so a missing catalyst reports IllegalStateException
        // before any argument check runs.
        JsonObject catalyst = requireCatalyst("catalystModifier");
        if (operation != 0 && operation != 1) {
            throw new IllegalArgumentException("modifier operation must be 0 (add) or 1 (multiply), got " + operation);
        }
        JsonObject modifier = new JsonObject();
        modifier.addProperty("target", requireId(target, "modifier target"));
        modifier.addProperty("io", requireId(io, "modifier io"));
        modifier.addProperty("operation", Integer.valueOf(operation));
        modifier.addProperty("multiplier", Float.valueOf(multiplier));
        // The array is created only on the first modifier, so a catalyst without modifiers has no
        // modifiers field.
        JsonArray modifiers = catalyst.getAsJsonArray("modifiers");
        if (modifiers == null) {
            modifiers = new JsonArray();
            catalyst.add("modifiers", modifiers);
        }
        modifiers.add(modifier);
        return this;
    }

    /** Add one line to the {@code tooltip} array of the catalyst requirement started by the most recent {@link #catalyst}. */
    public MachineRecipeJsonBuilder catalystTooltip(String text) {
        JsonObject catalyst = requireCatalyst("catalystTooltip");
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("catalyst tooltip must not be empty");
        }
        // The tooltip array is created lazily in the same way, so there is no tooltip field until
        // the first line is added.
        JsonArray lines = catalyst.getAsJsonArray("tooltip");
        if (lines == null) {
            lines = new JsonArray();
            catalyst.add("tooltip", lines);
        }
        lines.add(text);
        return this;
    }

    /**
     * Finalizes this builder into a complete recipe JSON object, with the
     * {@code machine} id already filled in. {@code machine} may be {@link
     * #machines(String...) overridden} with a full list before calling this.
     * Safe to call more than once with different {@code machine} values
     * (deep-copies this builder's requirement/command arrays into the
     * output each time).
     */
    public JsonObject build(String machine) {
        JsonObject json = new JsonObject();

        // The argument is only validated on this branch; with a machines list set, it may even be
        // null.
        if (this.machines.isEmpty()) {
            json.addProperty("machine", requireId(machine, "machine"));
        } else {
            JsonArray machineArray = new JsonArray();
            for (String machineId : this.machines) {
                machineArray.add(machineId);
            }
            json.add("machine", machineArray);
        }
        if (this.registryName != null) {
            json.addProperty("registryName", this.registryName);
        }
        // Fields are added in this order, which fixes the key order of the output object.
        json.addProperty("recipeTime", Integer.valueOf(this.recipeTime));
        // Optional fields are omitted at their default.
        if (this.maxParallelism > 0) {
            json.addProperty("max-parallelism", Integer.valueOf(this.maxParallelism));
        }
        if (this.priority != 0) {
            json.addProperty("priority", Integer.valueOf(this.priority));
        }
        if (this.cancelIfPerTickFails) {
            json.addProperty("cancelIfPerTickFails", Boolean.TRUE);
        }
        if (!this.startCommands.isEmpty()) {
            // Deep copies keep the result detached: later builder calls and edits to the returned
            // object do not affect each other.
            json.add("startCommands", this.startCommands.deepCopy());
        }
        if (!this.processingCommands.isEmpty()) {
            json.add("processingCommands", this.processingCommands.deepCopy());
        }
        if (!this.finishCommands.isEmpty()) {
            json.add("finishCommands", this.finishCommands.deepCopy());
        }

        // This is written even when empty, so every built recipe has a requirements array.
        json.add("requirements", this.requirements.deepCopy());
        return json;
    }

    /** Returns one {@code {item, amount}} catalyst entry. */
    private static JsonObject catalystEntryJson(String item, int amount) {
        JsonObject entry = new JsonObject();
        entry.addProperty("item", requireId(item, "catalyst item"));
        entry.addProperty("amount", Integer.valueOf(requirePositive(amount, "catalyst amount")));
        return entry;
    }

    /** Writes {@code chance} (0..1); {@code 1.0} removes the field instead of writing it explicitly. */
    private static void addChance(JsonObject requirement, float chance) {
        // The range is checked before anything is written, so an out-of-range value leaves an
        // existing chance untouched.
        if (chance < 0F || chance > 1F) {
            throw new IllegalArgumentException("chance must be between 0 and 1, got " + chance);
        }
        if (chance < 1F) {
            requirement.addProperty("chance", Float.valueOf(chance));
        } else {
            // Leaving 1.0 out matches MachineRequirementParser.chance, which reads an absent
            // chance as 1.0.
            requirement.remove("chance");
        }
    }

    /** Returns {@link #lastCatalyst}, or fails loudly — the {@code catalyst*} continuation methods only make sense after a {@code catalyst(...)} call. */
    private JsonObject requireCatalyst(String method) {
        if (this.lastCatalyst == null) {
            throw new IllegalStateException(method + "() needs a preceding catalyst(...) call");
        }
        return this.lastCatalyst;
    }

    private static JsonObject requirement(RequirementType type, IOType ioType) {
        JsonObject r = new JsonObject();
        // Namespaced type id, lower-case io type name.
        r.addProperty("type", type.id().toString());
        r.addProperty("io-type", ioType.name().toLowerCase(Locale.ROOT));
        return r;
    }

    /**
     * Plain string (no delay) or a {@code {command, interval}} object.
     */
    private static JsonElement commandJson(String command, int interval) {
        if (command == null) {
            throw new IllegalArgumentException("command must not be null");
        }
        // Any negative interval gives the bare string form; an interval of 0 or more gives the
        // object form.
        if (interval < 0) {
            return new JsonPrimitive(command);
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("command", command);
        obj.addProperty("interval", Integer.valueOf(interval));
        return obj;
    }

    private static String requireId(String value, String what) {
        // The trimmed value is what gets stored, so " a:b " becomes "a:b". A whitespace-only value
        // counts as blank.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(what + " must not be blank");
        }
        return value.trim();
    }

    private static int requirePositive(int value, String what) {
        if (value < 1) {
            throw new IllegalArgumentException(what + " must be at least 1, got " + value);
        }
        return value;
    }
}
