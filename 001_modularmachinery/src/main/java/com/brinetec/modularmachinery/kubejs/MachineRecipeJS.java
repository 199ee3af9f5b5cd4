/*
 * Collects a machine recipe for KubeJS scripts through chained calls, each of which writes fields,
 * requirement JSON objects or requirement options into one MachineRecipeJsonBuilder and returns
 * this instance. Item checkers and item modifiers are keyed by the builder's last requirement
 * index at the moment they are called, so they must follow the requirement they belong to. The
 * magic and compressed-air helpers build a runtime requirement first so bad arguments fail while
 * the script runs, and then emit plain JSON. serialize() chooses between raw JSON and the typed
 * builder, fills in the recipe type, and then registers lifecycle callbacks, checkers and
 * modifiers under keys built from the recipe id, writing those keys into the matching requirement
 * objects.
 */
package com.brinetec.modularmachinery.kubejs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.magic.CompressedAirRequirement;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRecipeJsonBuilder;
import com.brinetec.modularmachinery.script.ScriptHooks;

import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Typed recipe builder for {@code modular_machinery_reborn:machine}.
 *
 * <p>Every method returns this class so chained calls stay within the machine DSL. Requirements
 * that do not have a dedicated method can still be supplied as a JSON object to
 * {@code .requirement(...)}.
 */
public final class MachineRecipeJS extends RecipeJS {
    /**
     * Holds either a machine id string (typed API) or a whole raw recipe JSON object (set by
     * deserialize); serialize() branches on which of the two it finds.
     */
    public static final RecipeKey<Object> MACHINE = new RecipeKey<>(new MachineTargetComponent(), "machine");
    /**
     * Written only when the output JSON has no "type" of its own.
     */
    private static final String RECIPE_TYPE = "modular_machinery_reborn:machine";

    /**
     * Lower-case names accepted by willVariant; its error message spells out the same names, so
     * the two must change together.
     */
    private static final Set<String> WILL_VARIANTS =
            Set.of("default", "corrosive", "destructive", "vengeful", "steadfast");

    /**
     * Normalizes a will-type name to lower case and rejects unknown names.
     */
    private static String willVariant(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("will-type must be a non-null string");
        }
        // Locale.ROOT keeps case folding independent of the default locale, so "Vengeful" always
        // becomes "vengeful" before the set lookup.
        String canonical = raw.toLowerCase(Locale.ROOT);
        if (!WILL_VARIANTS.contains(canonical)) {
            throw new IllegalArgumentException("Unknown will-type: " + raw
                    + "; expected one of default, corrosive, destructive, vengeful, steadfast");
        }
        return canonical;
    }

    private final MachineRecipeJsonBuilder builder = new MachineRecipeJsonBuilder();
    private final ScriptCallbacksJS callbacks = new ScriptCallbacksJS();
    /**
     * Requirement index to checker; put() means a second checker on the same requirement replaces
     * the first, and insertion order sets the order in which serialize() registers them.
     */
    private final Map<Integer, ScriptHooks.ItemChecker> checkers = new LinkedHashMap<>();
    /**
     * Requirement index to every modifier added for it, kept in call order; a modifier's position
     * in its list becomes the last part of its hook key.
     */
    private final Map<Integer, List<ScriptHooks.ItemModifier>> itemModifiers = new LinkedHashMap<>();

    // ---- lifecycle callbacks & item script hooks ----

    /**
     * Registers a lifecycle callback for this recipe. The callback is bound to this recipe's id
     * when the recipe is serialized and receives the {@link LifecycleEventsJS} event wrapper
     * matching the fired event.
     */
    public MachineRecipeJS on(String event, Consumer<LifecycleEventsJS.ControllerEventJS> callback) {
        // The event name is checked at once, but registration with ScriptHooks waits until
        // serialize(), when the recipe id is fixed.
        this.callbacks.add(event, callback);
        return this;
    }

    /** Attaches an item checker to the most recently added requirement. */
    public MachineRecipeJS itemChecker(ScriptHooks.ItemChecker checker) {
        // The index is read now, so a later requirement does not move this checker; calling it
        // before the intended requirement attaches it to the previous one.
        this.checkers.put(this.builder.lastRequirementIndex(), checker);
        return this;
    }

    /** Attaches an item modifier to the most recently added requirement (additive). */
    public MachineRecipeJS itemModifier(ScriptHooks.ItemModifier modifier) {
        // computeIfAbsent creates the list on first use, so repeated calls for one requirement
        // append rather than replace.
        this.itemModifiers.computeIfAbsent(this.builder.lastRequirementIndex(), i -> new ArrayList<>()).add(modifier);
        return this;
    }

    // ---- generic escape hatches ----

    public MachineRecipeJS field(String key, Object value) {
        // JsonIO.of turns the script value into a JSON element before it reaches the builder.
        this.builder.field(key, JsonIO.of(value));
        return this;
    }

    public MachineRecipeJS requirementOption(String key, Object value) {
        this.builder.requirementOption(key, JsonIO.of(value));
        return this;
    }

    // ---- requirement options & metadata ----

    public MachineRecipeJS chance(float chance) {
        // The isFinite test is needed because NaN fails both range comparisons and would otherwise
        // pass; 0.0 and 1.0 themselves are accepted.
        if (!Float.isFinite(chance) || chance < 0.0f || chance > 1.0f) {
            throw new IllegalArgumentException("chance must be in [0,1]");
        }
        return requirementOption("chance", chance);
    }

    public MachineRecipeJS selectorTag(String tag) {
        return requirementOption("selector-tag", tag);
    }

    public MachineRecipeJS parallelizeUnaffected(boolean unaffected) {
        return requirementOption("parallelize-unaffected", unaffected);
    }

    public MachineRecipeJS nbt(Object nbt) {
        return requirementOption("nbt", nbt);
    }

    public MachineRecipeJS previewNBT(Object nbt) {
        // Adds an empty "nbt" object only when none is there yet, so "nbt-display" never goes out
        // without an "nbt" option alongside it.
        this.builder.requirementOptionIfAbsent("nbt", new JsonObject());
        return requirementOption("nbt-display", nbt);
    }

    public MachineRecipeJS adapter(String id) {
        return field("adapter", id);
    }

    public MachineRecipeJS adapterModifiers(Object modifiers) {
        return field("modifiers", modifiers);
    }

    // ---- per-item option toggles ----

    public MachineRecipeJS consumeDurability() {
        return requirementOption("consume-durability", true);
    }

    public MachineRecipeJS ignoreOutputCheck() {
        return requirementOption("ignore-output-check", true);
    }

    /** Sets the {@code trigger-time} requirement option. */
    public MachineRecipeJS triggerTime(int tick) {
        return requirementOption("trigger-time", tick);
    }

    /** Sets the {@code trigger-repeatable} requirement option. */
    public MachineRecipeJS triggerRepeatable(boolean repeat) {
        return requirementOption("trigger-repeatable", repeat);
    }

    public MachineRecipeJS requirementTooltip(String text) {
        return requirementOption("script-tooltip", text);
    }

    /** Sets the tooltip lines of this recipe. */
    public MachineRecipeJS tooltip(String... text) {
        // Each argument becomes one array entry; with no arguments an empty "tooltips" array is
        // written.
        JsonArray lines = new JsonArray();
        for (String line : text) {
            lines.add(line);
        }
        this.builder.field("tooltips", lines);
        return this;
    }

    // ---- gas ----

    public MachineRecipeJS gasInput(String gas, long amount) {
        return gas(gas, amount, "input", false);
    }

    public MachineRecipeJS gasOutput(String gas, long amount) {
        return gas(gas, amount, "output", false);
    }

    public MachineRecipeJS gasPerTick(String gas, long amount, String io) {
        return gas(gas, amount, io, true);
    }

    private MachineRecipeJS gas(String gas, long amount, String io, boolean perTick) {
        // The amount is a long but must fit in an int: 0 and 3000000000 are both rejected,
        // 2147483647 is accepted.
        if (amount <= 0L || amount > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("gas amount must be in 1..2147483647");
        }
        JsonObject req = new JsonObject();
        // The per-tick flag chooses between "gas_pertick" and "gas" and is also written as the
        // "perTick" field.
        req.addProperty("type", perTick ? "gas_pertick" : "gas");
        req.addProperty("io-type", io);
        req.addProperty("gas", gas);
        req.addProperty("amount", amount);
        req.addProperty("perTick", perTick);
        this.builder.requirement(req);
        return this;
    }

    // ---- mana & the magic families ----

    public MachineRecipeJS manaInput(int amount) {
        // Same as manaInput(amount, false): a one-time mana input.
        return manaInput(amount, false);
    }

    public MachineRecipeJS compressedAirInput(double pressure, int air) {
        return compressedAir(pressure, air, "input", false);
    }

    public MachineRecipeJS compressedAirOutput(int air) {
        // Outputs always carry a pressure of 0.0; only inputs and per-tick requirements take a
        // caller's pressure.
        return compressedAir(0.0, air, "output", false);
    }

    public MachineRecipeJS compressedAirPerTick(double pressure, int air, String io) {
        return compressedAir(pressure, air, io, true);
    }

    /**
     * io is upper-cased for IOType.valueOf, so "input" and "INPUT" both work and an unknown name
     * throws IllegalArgumentException before any JSON is built.
     */
    private MachineRecipeJS compressedAir(double pressure, int air, String io, boolean perTick) {
        // Constructing the requirement runs its own validation; the instance itself is discarded.
        new CompressedAirRequirement(
                IOType.valueOf(io.toUpperCase(Locale.ROOT)), air, pressure, perTick);
        JsonObject req = new JsonObject();
        // The per-tick flag picks the type name only; unlike gas, no separate "perTick" field is
        // written.
        req.addProperty("type", perTick ? "compressed_air_pertick" : "compressed_air");
        req.addProperty("io-type", io);
        req.addProperty("pressure", pressure);
        req.addProperty("air", air);
        return requirement(req);
    }

    public MachineRecipeJS emberInput(double amount) {
        return emberInput(amount, false);
    }

    public MachineRecipeJS emberInput(double amount, boolean perTick) {
        // Ember uses no variant, a floor of 0.0 and Double.MAX_VALUE as the ceiling; the bounds
        // feed validation only, since ember JSON carries no min or max.
        return magic("EMBER", "input", amount, "", 0.0, Double.MAX_VALUE, perTick);
    }

    public MachineRecipeJS emberOutput(double amount) {
        return emberOutput(amount, false);
    }

    public MachineRecipeJS emberOutput(double amount, boolean perTick) {
        return magic("EMBER", "output", amount, "", 0.0, Double.MAX_VALUE, perTick);
    }

    public MachineRecipeJS manaInput(int amount, boolean perTick) {
        // Mana, like life essence, uses Integer.MAX_VALUE as its ceiling; the int amount is
        // widened to double for magic().
        return magic("MANA", "input", amount, "", 0.0, Integer.MAX_VALUE, perTick);
    }

    public MachineRecipeJS manaOutput(int amount) {
        return manaOutput(amount, false);
    }

    public MachineRecipeJS manaOutput(int amount, boolean perTick) {
        return magic("MANA", "output", amount, "", 0.0, Integer.MAX_VALUE, perTick);
    }

    public MachineRecipeJS lifeEssenceInput(int amount) {
        return lifeEssenceInput(amount, false);
    }

    public MachineRecipeJS lifeEssenceInput(int amount, boolean perTick) {
        return magic("LIFEESSENCE", "input", amount, "", 0.0, Integer.MAX_VALUE, perTick);
    }

    public MachineRecipeJS lifeEssenceOutput(int amount) {
        return lifeEssenceOutput(amount, false);
    }

    public MachineRecipeJS lifeEssenceOutput(int amount, boolean perTick) {
        return magic("LIFEESSENCE", "output", amount, "", 0.0, Integer.MAX_VALUE, perTick);
    }

    public MachineRecipeJS auraInput(String type, int amount, int minimum) {
        // An aura input has the caller's minimum and no real ceiling; an aura output has the
        // caller's maximum and Integer.MIN_VALUE as its floor.
        return magic("AURA", "input", amount, type, minimum, Integer.MAX_VALUE, false);
    }

    public MachineRecipeJS auraOutput(String type, int amount, int maximum) {
        return magic("AURA", "output", amount, type, Integer.MIN_VALUE, maximum, false);
    }

    public MachineRecipeJS auraPerTick(String type, int amount, String io, int minimum, int maximum) {
        return magic("AURA", io, amount, type, minimum, maximum, true);
    }

    public MachineRecipeJS willInput(String type, double amount, double minimum) {
        // A will input is capped at 100.0 and a will output is floored at 0.0; only the per-tick
        // form takes both bounds from the caller.
        return magic("WILL", "input", amount, type, minimum, 100.0, false);
    }

    public MachineRecipeJS willOutput(String type, double amount, double maximum) {
        return magic("WILL", "output", amount, type, 0.0, maximum, false);
    }

    public MachineRecipeJS willPerTick(String type, double amount, String io, double minimum, double maximum) {
        return magic("WILL", io, amount, type, minimum, maximum, true);
    }

    private MachineRecipeJS magic(String family, String io, double amount, String variant,
                                  double min, double max, boolean perTick) {
        // Constructing the runtime requirement runs its own validation, so a malformed recipe
        // fails while the script builds it; the instance itself is discarded.
        MagicFamily kind = MagicFamily.valueOf(family);
        if (kind == MagicFamily.WILL) {
            // Only the will family has its variant normalized and checked, so its JSON always
            // holds a lower-case name; other variants go through unchanged.
            variant = willVariant(variant);
        }
        new MagicRequirement(
                IOType.valueOf(io.toUpperCase(Locale.ROOT)), kind, amount, variant, min, max, perTick);
        JsonObject req = new JsonObject();
        // The family decides the requirement's "type" through path(); the amount is always written
        // as a double.
        req.addProperty("type", kind.path());
        req.addProperty("io-type", io);
        req.addProperty("amount", amount);
        req.addProperty("perTick", perTick);
        // Only aura and will put the variant and bounds into JSON, under different keys
        // ("min-aura"/"max-aura" versus "min"/"max"); for the other families they only feed
        // validation.
        if (kind == MagicFamily.AURA) {
            req.addProperty("aura-type", variant);
            req.addProperty("min-aura", min);
            req.addProperty("max-aura", max);
        }
        if (kind == MagicFamily.WILL) {
            req.addProperty("will-type", variant);
            req.addProperty("min", min);
            req.addProperty("max", max);
        }
        this.builder.requirement(req);
        return this;
    }

    public MachineRecipeJS ingredientArray(Object entries) {
        JsonObject req = new JsonObject();
        req.addProperty("type", "ingredient_array_input");
        req.addProperty("io-type", "input");
        // The entries are converted by JsonIO as given; their shape is not checked here.
        req.add("items", JsonIO.of(entries));
        this.builder.requirement(req);
        return this;
    }

    /** Smart-interface number input. */
    public MachineRecipeJS smartInterface(String type, float value) {
        JsonObject req = new JsonObject();
        req.addProperty("type", "interface_number_input");
        req.addProperty("io-type", "input");
        req.addProperty("interface", type);
        // The float becomes a JSON number; the interface name is written unchecked.
        req.addProperty("value", value);
        this.builder.requirement(req);
        return this;
    }

    public MachineRecipeJS fuelInput(int burnTicks) {
        JsonObject req = new JsonObject();
        req.addProperty("type", "item");
        req.addProperty("io-type", "input");
        // Fuel is an item requirement on coal with the "fuel-time" flag set, and its amount holds
        // burn ticks, not an item count.
        req.addProperty("item", "minecraft:coal");
        req.addProperty("amount", burnTicks);
        req.addProperty("fuel-time", true);
        this.builder.requirement(req);
        return this;
    }

    @Override
    public void deserialize(boolean merge) {
        // A raw recipe carrying a "machine" key is stored whole, as a copy of the entire JSON, so
        // serialize() can reach it through the JsonObject branch; merge is not used.
        if (json != null && json.has("machine")) {
            setValue(MACHINE, json.deepCopy());
        }
    }

    /** Serializes the builder into the final recipe JSON object. */
    @Override
    public void serialize() {
        JsonObject output;
        // JSON that already lists requirements is taken as is, and anything gathered in the
        // builder is ignored.
        if (json != null && json.has("requirements")) {
            output = json.deepCopy();
        } else {
            Object target = getValue(MACHINE);
            // A machine id means the typed API was used, so the builder produces the recipe for
            // that machine.
            if (target instanceof CharSequence machine) {
                output = this.builder.build(machine.toString());
            } else if (target instanceof JsonObject raw) {
                output = raw.deepCopy();
            } else {
                throw new IllegalStateException("A modular_machinery_reborn:machine recipe needs either a machine id (typed API) or a recipe JSON object (raw API).");
            }
        }
        if (!output.has("type")) {
            output.addProperty("type", RECIPE_TYPE);
        }
        // output is stored before the hooks run, and the lambdas below keep mutating that same
        // object, so the script keys end up in this.json.
        this.json = output;
        // With no callbacks or hooks, the method returns before getOrCreateId() is ever called.
        if (this.callbacks.isEmpty() && this.checkers.isEmpty() && this.itemModifiers.isEmpty()) {
            return;
        }
        ResourceLocation id = getOrCreateId();
        // The true flag marks a recipe scope; the controller form of the same call is made
        // elsewhere.
        this.callbacks.bind(true, id);
        this.checkers.forEach((index, checker) -> {
            // For id "mod:foo" and index 2 the key is "mod:foo/item/2/checker"; the output's
            // "requirements" array must have an entry at that index or get() throws.
            String key = id + "/item/" + index + "/checker";
            ScriptHooks.itemChecker(key, checker);
            output.getAsJsonArray("requirements").get(index).getAsJsonObject().addProperty("script-checker", key);
        });
        this.itemModifiers.forEach((index, modifiers) -> {
            JsonArray keys = new JsonArray();
            for (int i = 0; i < modifiers.size(); i++) {
                // For id "mod:foo", index 0 and second modifier, the key is
                // "mod:foo/item/0/modifier/1".
                String key = id + "/item/" + index + "/modifier/" + i;
                keys.add(key);
                ScriptHooks.itemModifier(key, modifiers.get(i));
            }
            // The keys array follows the order in which modifiers were added, matching the order
            // of registration just above.
            output.getAsJsonArray("requirements").get(index).getAsJsonObject().add("script-modifiers", keys);
        });
    }

    public MachineRecipeJS time(int ticks) {
        this.builder.time(ticks);
        return this;
    }

    public MachineRecipeJS parallelism(int max) {
        this.builder.parallelism(max);
        return this;
    }

    public MachineRecipeJS machines(String... machineIds) {
        this.builder.machines(machineIds);
        return this;
    }

    public MachineRecipeJS startCommand(String command) {
        this.builder.startCommand(command);
        return this;
    }

    public MachineRecipeJS startCommand(String command, int interval) {
        this.builder.startCommand(command, interval);
        return this;
    }

    public MachineRecipeJS processingCommand(String command) {
        this.builder.processingCommand(command);
        return this;
    }

    public MachineRecipeJS processingCommand(String command, int interval) {
        this.builder.processingCommand(command, interval);
        return this;
    }

    public MachineRecipeJS finishCommand(String command) {
        this.builder.finishCommand(command);
        return this;
    }

    public MachineRecipeJS finishCommand(String command, int interval) {
        this.builder.finishCommand(command, interval);
        return this;
    }

    public MachineRecipeJS cancelIfPerTickFails(boolean cancel) {
        this.builder.cancelIfPerTickFails(cancel);
        return this;
    }

    /**
     * The no-argument form turns the cancel flag on.
     */
    public MachineRecipeJS cancelIfPerTickFails() {
        return cancelIfPerTickFails(true);
    }

    public MachineRecipeJS priority(int priority) {
        this.builder.priority(priority);
        return this;
    }

    public MachineRecipeJS registryName(String name) {
        this.builder.registryName(name);
        return this;
    }

    // ---- escape hatch ----

    /** Adds a fully-specified requirement <em>JSON object</em> directly to the builder. */
    public MachineRecipeJS requirement(JsonObject requirement) {
        // The object goes into the builder unchecked, unlike the helpers that construct a runtime
        // requirement first.
        this.builder.requirement(requirement);
        return this;
    }

    // ---- items & fluids ----

    public MachineRecipeJS itemInput(String item, int amount) {
        this.builder.itemInput(item, amount);
        return this;
    }

    public MachineRecipeJS itemOutput(String item, int amount) {
        this.builder.itemOutput(item, amount);
        return this;
    }

    public MachineRecipeJS itemOutput(String item, int minAmount, int maxAmount, float chance) {
        this.builder.itemOutput(item, minAmount, maxAmount, chance);
        return this;
    }

    public MachineRecipeJS fluidInput(String fluid, int amount) {
        this.builder.fluidInput(fluid, amount);
        return this;
    }

    public MachineRecipeJS fluidInput(String fluid, int amount, boolean perTick) {
        this.builder.fluidInput(fluid, amount, perTick);
        return this;
    }

    public MachineRecipeJS fluidOutput(String fluid, int amount) {
        this.builder.fluidOutput(fluid, amount);
        return this;
    }

    public MachineRecipeJS fluidOutput(String fluid, int amount, boolean perTick) {
        this.builder.fluidOutput(fluid, amount, perTick);
        return this;
    }

    public MachineRecipeJS energyInput(long perTick) {
        this.builder.energyInput(perTick);
        return this;
    }

    public MachineRecipeJS energyOutput(long perTick) {
        this.builder.energyOutput(perTick);
        return this;
    }

    // ---- catalyst block ----

    public MachineRecipeJS catalyst(String item, int amount) {
        this.builder.catalyst(item, amount);
        return this;
    }

    public MachineRecipeJS catalyst(String item, int amount, float chance) {
        this.builder.catalyst(item, amount, chance);
        return this;
    }

    public MachineRecipeJS catalystEntry(String item, int amount) {
        this.builder.catalystEntry(item, amount);
        return this;
    }

    public MachineRecipeJS catalystChance(float chance) {
        this.builder.catalystChance(chance);
        return this;
    }

    /**
     * operation is passed as a raw int; its meaning and range are left to the builder.
     */
    public MachineRecipeJS catalystModifier(String target, String io, int operation, float multiplier) {
        this.builder.catalystModifier(target, io, operation, multiplier);
        return this;
    }

    public MachineRecipeJS catalystTooltip(String text) {
        this.builder.catalystTooltip(text);
        return this;
    }
}
