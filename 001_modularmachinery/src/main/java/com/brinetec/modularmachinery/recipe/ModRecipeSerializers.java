/*
 * Registers the machine recipe serializer and holds it. The serializer reads the recipe JSON
 * (see MachineRecipeJsonBuilder for the format) and sends recipes to clients field by field;
 * requirements go through MachineRequirementParser in both directions.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.util.JsonNumbers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the registered serializer and its nested class; the private constructor leaves it with no
 * instances, and everything in it is static or nested.
 */
public final class ModRecipeSerializers {
    /**
     * Every entry of this register lives under the modular_machinery_reborn namespace, so the
     * serializer below gets the id modular_machinery_reborn:machine.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "modular_machinery_reborn");

    /**
     * The RegistryObject only resolves to a serializer once the deferred register has run;
     * MachineSerializer::new supplies the instance at that point.
     */
    public static final RegistryObject<RecipeSerializer<MachineRecipe>> MACHINE =
            SERIALIZERS.register("machine", MachineSerializer::new);

    private ModRecipeSerializers() {
    }

    /**
     * JSON keys: machine (id or array of ids, required), registryName, recipeTime (default 100),
     * max-parallelism, priority, cancelIfPerTickFails, tooltips, startCommands /
     * processingCommands / finishCommands, requirements (array), and for an adapter declaration
     * adapter (minecraft:furnace or a source machine id) with optional modifiers.
     */
    public static final class MachineSerializer implements RecipeSerializer<MachineRecipe> {

        public MachineSerializer() {
        }

        /**
         * Builds a recipe from its JSON in a fixed order: machines, names and numbers, commands,
         * requirements, then adapter data. Each check throws JsonParseException with the recipe id
         * in its message, so one bad field rejects the whole recipe.
         */
        public MachineRecipe m_6729_(ResourceLocation id, JsonObject json) {
            List<String> machines = readMachines(json, id);
            // Without registryName the id's path stands in; for example, id
            // modular_machinery_reborn:steel_press gives steel_press. The chosen text is validated
            // either way.
            String registryName = json.has("registryName") ? json.get("registryName").getAsString() : id.m_135815_();
            MachineRequirementParser.validateText(registryName, "registryName", id);
            // JsonNumbers.integer is given the range 1..Integer.MAX_VALUE, so a recipe can't be
            // given a zero or negative time. An absent key gives
            // MachineRecipe.DEFAULT_RECIPE_TIME.
            int recipeTime = json.has("recipeTime")
                    ? JsonNumbers.integer(json.get("recipeTime"), 1, Integer.MAX_VALUE, id + " recipeTime")
                    : MachineRecipe.DEFAULT_RECIPE_TIME;
            // An absent key means MachineRecipe.UNLIMITED_PARALLELISM; a written value has to be
            // at least 1.
            int maxParallelism = json.has("max-parallelism")
                    ? JsonNumbers.integer(json.get("max-parallelism"), 1, Integer.MAX_VALUE, id + " max-parallelism")
                    : MachineRecipe.UNLIMITED_PARALLELISM;
            // Priority may be any int, negative included, and defaults to 0.
            int priority = json.has("priority")
                    ? JsonNumbers.integer(json.get("priority"), Integer.MIN_VALUE, Integer.MAX_VALUE, id + " priority") : 0;
            // The && short-circuits, so the flag is only parsed when present and is otherwise
            // false.
            boolean cancel = json.has("cancelIfPerTickFails") && JsonNumbers.bool(json.get("cancelIfPerTickFails"), id + " cancelIfPerTickFails");
            List<String> tooltips = readStrings(json, "tooltips", id);
            // Commands are read from the same top-level object as the other fields.
            RecipeCommands commands = RecipeCommands.parse(json);

            List<MachineRequirement> requirements = new ArrayList<>();
            // The requirements key is optional; without it the recipe has an empty requirement
            // list, but a non-array value is refused.
            JsonElement rawRequirements = json.get("requirements");
            if (rawRequirements != null) {
                if (!rawRequirements.isJsonArray()) {
                    throw new JsonParseException("'requirements' of " + id + " must be an array of requirement objects");
                }
                for (JsonElement element : rawRequirements.getAsJsonArray()) {
                    if (!element.isJsonObject()) {
                        throw new JsonParseException("Every entry of 'requirements' in " + id + " must be an object");
                    }
                    // Entries are parsed one by one and kept in file order, with the recipe id
                    // passed along for error messages.
                    requirements.add(MachineRequirementParser.parse(element.getAsJsonObject(), id));
                }
            }

            // The adapter stays null and the modifier list stays empty for an ordinary,
            // non-adapter recipe.
            ResourceLocation adapter = null;
            List<RecipeModifier> modifiers = new ArrayList<>();
            if (json.has("adapter")) {
                // The parse returns null for a malformed id instead of throwing, which is why null
                // is checked right after it.
                adapter = ResourceLocation.m_135820_(json.get("adapter").getAsString());
                if (adapter == null) {
                    throw new JsonParseException("Malformed 'adapter' id in " + id);
                }
                JsonElement rawModifiers = json.get("modifiers");
                if (rawModifiers != null) {
                    if (!rawModifiers.isJsonArray()) {
                        throw new JsonParseException("'modifiers' of " + id + " must be an array of modifier objects");
                    }
                    // Each modifier entry goes through RecipeModifier.parse, which throws on a
                    // malformed one; order is kept.
                    for (JsonElement element : rawModifiers.getAsJsonArray()) modifiers.add(RecipeModifier.parse(element, id));
                }
            } else if (json.has("modifiers")) {
                // Modifiers written without an adapter are refused rather than silently dropped.
                throw new JsonParseException("'modifiers' of " + id + " only apply to an adapter declaration; add 'adapter'");
            }
            return new MachineRecipe(id, machines, registryName, recipeTime, requirements, maxParallelism,
                    cancel, commands, priority, tooltips, adapter, modifiers);
        }

        /**
         * Accepts a single id string or an array of id strings; anything else throws. An empty
         * array is refused as well.
         */
        private static List<String> readMachines(JsonObject json, ResourceLocation id) {
            JsonElement raw = json.get("machine");
            if (raw == null) {
                throw new JsonParseException("Recipe " + id + " names no 'machine'");
            }
            List<String> machines = new ArrayList<>();
            if (raw.isJsonArray()) {
                for (JsonElement element : raw.getAsJsonArray()) {
                    if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                        throw new JsonParseException("Every entry of 'machine' in " + id + " must be a machine id string");
                    }
                    machines.add(element.getAsString());
                }
            } else if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()) {
                machines.add(raw.getAsString());
            } else {
                throw new JsonParseException("'machine' of " + id + " must be a machine id or an array of them");
            }
            if (machines.isEmpty()) {
                throw new JsonParseException("'machine' of " + id + " lists no machine");
            }
            // MachineRecipe.machineId is called only to validate each entry against the recipe id;
            // its result is discarded, and the raw strings are what gets returned.
            for (String machine : machines) MachineRecipe.machineId(machine, id);
            return machines;
        }

        /**
         * An absent key gives an immutable empty list. Each entry must be a JSON primitive and is
         * run through the same text validation as registryName.
         */
        private static List<String> readStrings(JsonObject json, String key, ResourceLocation id) {
            JsonElement raw = json.get(key);
            if (raw == null) return List.of();
            if (!raw.isJsonArray()) {
                throw new JsonParseException("'" + key + "' of " + id + " must be an array of strings");
            }
            JsonArray array = raw.getAsJsonArray();
            List<String> out = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                if (!element.isJsonPrimitive()) {
                    throw new JsonParseException("Every entry of '" + key + "' in " + id + " must be a string");
                }
                String text = element.getAsString();
                MachineRequirementParser.validateText(text, key, id);
                out.add(text);
            }
            return out;
        }

        /**
         * Reads a recipe sent to clients. The field order must match the write method exactly
         * (machines, registryName, time, parallelism, cancel flag, priority, commands, tooltips,
         * adapter, modifiers, requirements), so a change on one side must be mirrored on the
         * other.
         */
        public MachineRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            int machineCount = buf.m_130242_();
            List<String> machines = new ArrayList<>(machineCount);
            for (int i = 0; i < machineCount; i++) machines.add(buf.m_130277_());
            String registryName = buf.m_130277_();
            int recipeTime = buf.m_130242_();
            int maxParallelism = buf.m_130242_();
            boolean cancel = buf.readBoolean();
            int priority = buf.readInt();
            RecipeCommands commands = RecipeCommands.read(buf);
            int tooltipCount = buf.m_130242_();
            List<String> tooltips = new ArrayList<>(tooltipCount);
            for (int i = 0; i < tooltipCount; i++) tooltips.add(buf.m_130277_());
            // A boolean written ahead of the adapter says whether an id follows, which is how a
            // null adapter travels.
            ResourceLocation adapter = buf.readBoolean() ? buf.m_130281_() : null;
            int modifierCount = buf.m_130242_();
            List<RecipeModifier> modifiers = new ArrayList<>(modifierCount);
            for (int i = 0; i < modifierCount; i++) modifiers.add(RecipeModifier.read(buf));
            int requirementCount = buf.m_130242_();
            List<MachineRequirement> requirements = new ArrayList<>(requirementCount);
            for (int i = 0; i < requirementCount; i++) requirements.add(MachineRequirementParser.read(buf));
            return new MachineRecipe(id, machines, registryName, recipeTime, requirements, maxParallelism,
                    cancel, commands, priority, tooltips, adapter, modifiers);
        }

        /**
         * Writes the fields in the order the network reader expects them.
         */
        public void m_6178_(FriendlyByteBuf buf, MachineRecipe recipe) {
            buf.m_130130_(recipe.machineIds().size());
            // Machines are written as the toString of the parsed ids from machineIds(), not the
            // raw JSON text, and the reader reads these strings back.
            for (ResourceLocation machine : recipe.machineIds()) buf.m_130070_(machine.toString());
            buf.m_130070_(recipe.registryName());
            buf.m_130130_(recipe.recipeTime());
            buf.m_130130_(recipe.maxParallelism());
            buf.writeBoolean(recipe.cancelIfPerTickFails());
            buf.writeInt(recipe.priority());
            recipe.commands().write(buf);
            buf.m_130130_(recipe.tooltips().size());
            for (String tooltip : recipe.tooltips()) buf.m_130070_(tooltip);
            buf.writeBoolean(recipe.adapterKey() != null);
            if (recipe.adapterKey() != null) buf.m_130085_(recipe.adapterKey());
            buf.m_130130_(recipe.adapterModifiers().size());
            for (RecipeModifier modifier : recipe.adapterModifiers()) RecipeModifier.write(buf, modifier);
            buf.m_130130_(recipe.requirements().size());
            for (MachineRequirement requirement : recipe.requirements()) MachineRequirementParser.write(buf, requirement);
        }
    }
}
