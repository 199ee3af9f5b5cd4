/*
 * Reads one machine definition JSON into a MachineDefinition, throwing JsonParseException whose
 * message names the place (the file, part number, key). The 'pattern' + 'mapping' form is first
 * turned into 'parts' by MachinePatternJson; the root fields that are not structure go through
 * MachineRootFields. A string in 'elements' that names a variable (from the *.var.json files)
 * stands for that variable's block descriptors. Every reading rejects unknown keys; strict reading,
 * used where the registries are filled, also checks every block and state property, while lenient
 * reading (clients, early start) takes unknown blocks as matching nothing.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brinetec.modularmachinery.recipe.LiteralNbt;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.util.JsonNumbers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static helpers. read walks the root object through normalization, key checks and one
 * reader per section, then builds the definition and attaches its synchronization source. Each
 * helper extends the location text it was given with a part number, a name or a key, so an error
 * reads like "file part 3 'x' ...". Every failure is a JsonParseException. Exceptions from
 * BlockMatcher parsing and from the DynamicPattern constructor are rewrapped with that location.
 */
public final class MachineSchema {
    /** Namespace of a 'registryname' written without one. */
    public static final String DEFAULT_NAMESPACE = "modular_machinery_reborn";
    /** Largest offset from the controller on any axis. */
    public static final int MAX_OFFSET = 4096;

    /**
     * Checked after MachinePatternJson.normalize. 'pattern' and 'mapping' are not in this set, so
     * reading depends on normalize replacing them with 'parts' before checkKeys runs.
     */
    private static final Set<String> ROOT_KEYS = Set.of("registryname", "localizedname", "parts", "color", "prefix",
            "geo-model", "hide-components-when-formed", "controller-bounding-box", "requires-blueprint",
            "parallelizable", "max-parallelism", "dynamic-patterns", "modifiers", "multiblock-modifiers");
    /**
     * Shared by every parts array that structure reads: the main structure, dynamic 'parts' and
     * 'end-parts', and multiblock modifier parts.
     */
    private static final Set<String> PART_KEYS = Set.of("x", "y", "z", "elements", "nbt", "preview-nbt", "selector-tag");
    /**
     * A block modifier is a single offset with its blocks; 'nbt' and 'selector-tag' are rejected
     * here.
     */
    private static final Set<String> MODIFIER_KEYS = Set.of("x", "y", "z", "elements", "description", "modifiers");
    /**
     * Checked after the modifier object has been normalized, as the root is, so its 'pattern' and
     * 'mapping' form has already become 'parts'.
     */
    private static final Set<String> MULTIBLOCK_KEYS = Set.of("parts", "description", "modifiers");
    private static final Set<String> DYNAMIC_KEYS = Set.of("name", "faces", "min-size", "max-size", "start-offset",
            "step-offset", "parts", "end-parts");

    private MachineSchema() {}

    /**
     * Reads a whole definition. {@code variables} maps variable names to block descriptors;
     * {@code strict} checks blocks against the registry; unknown keys are always rejected.
     */
    public static MachineDefinition read(JsonElement json, String where, Map<String, List<String>> variables, boolean strict) {
        // The unnormalized object is kept as raw so the synchronization source at the end starts
        // from the JSON as written.
        JsonObject raw = asObject(json, where);
        JsonObject root = MachinePatternJson.normalize(raw, where);
        checkKeys(root, ROOT_KEYS, where);
        ResourceLocation id = id(root, where);
        String name = optionalString(root, "localizedname", where);
        // originAllowed is false, so a part at 0,0,0 fails because the controller sits there.
        MachinePattern pattern = structure(asArray(root.get("parts"), where + " 'parts'"), where, variables, strict, false);
        List<DynamicPattern> dynamics = dynamicPatterns(root.get("dynamic-patterns"), where, variables, strict);
        List<MachineModifier> modifiers = modifiers(root.get("modifiers"), where, variables, strict);
        List<MachineMultiBlockModifier> multiblock = multiBlockModifiers(root.get("multiblock-modifiers"), where, variables, strict);
        // Stays null when the key is absent, so the definition can tell "not set" from any value
        // in 1..Integer.MAX_VALUE.
        Integer maxParallelism = root.has("max-parallelism")
                ? JsonNumbers.integer(root.get("max-parallelism"), 1, Integer.MAX_VALUE, where + " 'max-parallelism'") : null;
        // A missing 'localizedname' falls back to id.m_135815_(). A missing 'requires-blueprint'
        // means false, while a missing 'parallelizable' or 'color' stays null.
        MachineDefinition definition = new MachineDefinition(
                id,
                name == null ? id.m_135815_() : name,
                MachineRootFields.prefix(root, where),
                root.has("color") ? MachineRootFields.color(root, where) : null,
                pattern,
                dynamics,
                modifiers,
                multiblock,
                MachineRootFields.geoModel(root, where),
                MachineRootFields.hideComponentsWhenFormed(root, where),
                MachineRootFields.controllerBoundingBox(root, where),
                root.has("requires-blueprint") && JsonNumbers.bool(root.get("requires-blueprint"), where + " 'requires-blueprint'"),
                root.has("parallelizable") ? JsonNumbers.bool(root.get("parallelizable"), where + " 'parallelizable'") : null,
                maxParallelism);
        // Runs after the definition exists because the source needs the parsed id.
        return definition.withSynchronizationSource(synchronizationSource(raw, variables, definition));
    }

    /**
     * The JSON a client rebuilds the definition from without the server's variables: patterns
     * expanded to parts, variable names replaced by their descriptors and the full id written.
     */
    public static JsonObject synchronizationSource(JsonObject raw, Map<String, List<String>> variables, MachineDefinition definition) {
        // deepCopy keeps the caller's raw JSON unchanged whatever resolve and normalize do to the
        // copy.
        JsonObject out = resolve(raw.deepCopy(), variables, "synchronized " + definition.id()).getAsJsonObject();
        // Overwrites the name with its full form, so a file that wrote "big_furnace" sends
        // "modular_machinery_reborn:big_furnace".
        out.addProperty("registryname", definition.id().toString());
        return out;
    }

    /**
     * A missing element and a JSON null both fail. The message shows "nothing" for a missing one
     * and the JSON text otherwise.
     */
    public static JsonArray asArray(@Nullable JsonElement element, String where) {
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException(where + " must be an array, but " + (element == null ? "nothing" : element) + " was given");
        }
        return element.getAsJsonArray();
    }

    public static JsonObject asObject(@Nullable JsonElement element, String where) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException(where + " must be an object, but " + (element == null ? "nothing" : element) + " was given");
        }
        return element.getAsJsonObject();
    }

    /** The 'registryname', in the mod's namespace when written without one. */
    public static ResourceLocation id(JsonObject root, String where) {
        String name = optionalString(root, "registryname", where);
        // An empty or whitespace-only name is rejected before any id parsing.
        if (name == null || name.isBlank()) throw new JsonParseException(where + " needs a 'registryname'");
        // Any colon in the name counts as a namespace; otherwise DEFAULT_NAMESPACE is prefixed. A
        // null result is reported as an invalid id.
        ResourceLocation id = ResourceLocation.m_135820_(name.indexOf(':') >= 0 ? name : DEFAULT_NAMESPACE + ":" + name);
        if (id == null) {
            throw new JsonParseException(where + " 'registryname' \"" + name
                    + "\" is not a valid id (lower case letters, digits, '_', '-', '.', '/')");
        }
        return id;
    }

    /**
     * Recursive copy: arrays are rebuilt item by item and primitives are returned as they are.
     * Each object is normalized first, so nested 'pattern' and 'mapping' forms, such as those in
     * multiblock modifiers, also come out as 'parts'.
     */
    private static JsonElement resolve(JsonElement element, Map<String, List<String>> variables, String where) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) out.add(resolve(item, variables, where));
            return out;
        }
        if (!element.isJsonObject()) return element;
        JsonObject object = MachinePatternJson.normalize(element.getAsJsonObject(), where);
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Only an 'elements' value that names at least one variable is rewritten, always as an
            // array. For example, with v = [a, b], ["a", "v"] becomes ["a", "b"]; an 'elements'
            // value without a variable is copied unchanged.
            if (entry.getKey().equals("elements") && usesVariable(value, variables)) {
                JsonArray expanded = new JsonArray();
                for (String descriptor : descriptors(value, variables, where)) expanded.add(descriptor);
                out.add("elements", expanded);
            } else {
                out.add(entry.getKey(), resolve(value, variables, where));
            }
        }
        return out;
    }

    private static boolean usesVariable(JsonElement elements, Map<String, List<String>> variables) {
        // With no variables nothing is ever expanded. Otherwise the value qualifies if it is a
        // variable name itself or an array holding one among its string items.
        if (variables.isEmpty() || elements == null) return false;
        if (isString(elements)) return variables.containsKey(elements.getAsString());
        if (!elements.isJsonArray()) return false;
        for (JsonElement item : elements.getAsJsonArray()) {
            if (isString(item) && variables.containsKey(item.getAsString())) return true;
        }
        return false;
    }

    /** The descriptor strings of an 'elements' value, variables expanded, in order, once each. */
    private static List<String> descriptors(@Nullable JsonElement elements, Map<String, List<String>> variables, String where) {
        // A single value of any kind is wrapped as one item, so a number fails below with the
        // "must use strings" message rather than the shape message. An empty array fails with the
        // 'elements' message.
        List<JsonElement> items = new ArrayList<>();
        if (elements != null && elements.isJsonArray()) elements.getAsJsonArray().forEach(items::add);
        else if (elements != null) items.add(elements);
        if (items.isEmpty()) {
            throw new JsonParseException(where + " needs 'elements' as a string or a nonempty string array");
        }
        // The LinkedHashSet keeps first-seen order and drops repeats, including overlaps between
        // two variables or between a variable and a literal.
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement item : items) {
            if (!isString(item)) throw new JsonParseException(where + " must use strings in 'elements', but " + item + " was given");
            // Only an exact name match expands, and only one level: the variable's descriptors are
            // added as written.
            List<String> variable = variables.get(item.getAsString());
            if (variable != null) out.addAll(variable);
            else out.add(item.getAsString());
        }
        return List.copyOf(out);
    }

    /**
     * Turns each descriptor into a BlockMatcher in descriptor order. A parse error is rethrown
     * with the location prefixed, and only strict reading runs validate.
     */
    private static List<BlockMatcher> matchers(@Nullable JsonElement elements, String where,
                                               Map<String, List<String>> variables, boolean strict) {
        List<BlockMatcher> out = new ArrayList<>();
        for (String descriptor : descriptors(elements, variables, where)) {
            BlockMatcher matcher;
            try {
                matcher = BlockMatcher.parse(descriptor);
            } catch (JsonParseException e) {
                throw new JsonParseException(where + ": " + e.getMessage(), e);
            }
            if (strict) matcher.validate(where);
            out.add(matcher);
        }
        return out;
    }

    /** A structure from a 'parts' array; offsets are from the controller, or from a section's anchor. */
    private static MachinePattern structure(JsonArray parts, String where, Map<String, List<String>> variables,
                                            boolean strict, boolean originAllowed) {
        // seen is needed because Builder.add silently replaces an earlier entry for the same
        // offset; here a repeated position is an error instead.
        MachinePattern.Builder builder = MachinePattern.builder();
        Set<BlockPos> seen = new java.util.HashSet<>();
        for (int index = 0; index < parts.size(); index++) {
            // Part numbers in messages count from 1.
            String partWhere = where + " part " + (index + 1);
            JsonObject part = asObject(parts.get(index), partWhere);
            checkKeys(part, PART_KEYS, partWhere);
            BlockPos pos = offset(part, partWhere);
            // Allowed for dynamic sections, whose offsets are measured from the section's anchor
            // rather than from the controller.
            if (!originAllowed && pos.equals(BlockPos.f_121853_)) {
                throw new JsonParseException(partWhere + " sits at 0,0,0, where the controller is");
            }
            if (!seen.add(pos)) {
                throw new JsonParseException(partWhere + " repeats position " + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_());
            }
            builder.add(pos, matchers(part.get("elements"), partWhere, variables, strict));
            // A part without 'selector-tag' passes null, which Builder.tag treats as clearing. A
            // Rule with both NBT values null is empty, and Builder.rule stores nothing for it.
            builder.tag(pos, selectorTag(part, partWhere));
            builder.rule(pos, new MachinePattern.Rule(nbt(part.get("nbt"), partWhere + " 'nbt'"),
                    nbt(part.get("preview-nbt"), partWhere + " 'preview-nbt'")));
        }
        return builder.build();
    }

    private static BlockPos offset(JsonObject object, String where) {
        // Each axis is read with the bounds -MAX_OFFSET..MAX_OFFSET.
        return new BlockPos(
                JsonNumbers.integer(object.get("x"), -MAX_OFFSET, MAX_OFFSET, where + " 'x'"),
                JsonNumbers.integer(object.get("y"), -MAX_OFFSET, MAX_OFFSET, where + " 'y'"),
                JsonNumbers.integer(object.get("z"), -MAX_OFFSET, MAX_OFFSET, where + " 'z'"));
    }

    /** An offset written as {"x":..,"y":..,"z":..} or [x, y, z]. */
    private static BlockPos vector(@Nullable JsonElement element, String where) {
        // The array form needs exactly three items. [1, 2] skips this branch and, not being an
        // object, ends in the shape error below.
        if (element != null && element.isJsonArray() && element.getAsJsonArray().size() == 3) {
            JsonArray array = element.getAsJsonArray();
            return new BlockPos(JsonNumbers.integer(array.get(0), -MAX_OFFSET, MAX_OFFSET, where + " x"),
                    JsonNumbers.integer(array.get(1), -MAX_OFFSET, MAX_OFFSET, where + " y"),
                    JsonNumbers.integer(array.get(2), -MAX_OFFSET, MAX_OFFSET, where + " z"));
        }
        if (element != null && element.isJsonObject()) return offset(element.getAsJsonObject(), where);
        throw new JsonParseException(where + " must be {\"x\":..,\"y\":..,\"z\":..} or [x, y, z]");
    }

    @Nullable
    private static String selectorTag(JsonObject part, String where) {
        JsonElement raw = part.get("selector-tag");
        // JSON null is treated like an absent key.
        if (raw == null || raw.isJsonNull()) return null;
        // Numbers, booleans and blank strings such as "  " all fail here.
        if (!isString(raw) || raw.getAsString().isBlank()) {
            throw new JsonParseException(where + " 'selector-tag' must be a nonempty string");
        }
        return raw.getAsString();
    }

    /** NBT as a literal snapshot (see LiteralNbt), an SNBT string or a JSON object. */
    @Nullable
    private static CompoundTag nbt(@Nullable JsonElement raw, String where) {
        // The literal snapshot form is tested first, so an encoded snapshot is never handed to the
        // SNBT parser.
        if (raw == null || raw.isJsonNull()) return null;
        if (LiteralNbt.isEncoded(raw)) return LiteralNbt.decode(raw, where);
        String text;
        // A JSON object is turned back into its JSON text and parsed as SNBT, whose syntax accepts
        // quoted keys.
        if (isString(raw)) text = raw.getAsString();
        else if (raw.isJsonObject()) text = raw.toString();
        else throw new JsonParseException(where + " must be an object, an SNBT string or a literal NBT snapshot");
        try {
            return TagParser.m_129359_(text);
        } catch (CommandSyntaxException | RuntimeException e) {
            throw new JsonParseException(where + " is not valid NBT: " + e.getMessage(), e);
        }
    }

    private static List<DynamicPattern> dynamicPatterns(@Nullable JsonElement raw, String where,
                                                        Map<String, List<String>> variables, boolean strict) {
        // An absent or null 'dynamic-patterns' gives an empty list.
        if (raw == null || raw.isJsonNull()) return List.of();
        JsonArray array = asArray(raw, where + " 'dynamic-patterns'");
        List<DynamicPattern> out = new ArrayList<>();
        Set<String> names = new java.util.HashSet<>();
        for (int index = 0; index < array.size(); index++) {
            String itemWhere = where + " dynamic pattern " + (index + 1);
            JsonObject object = asObject(array.get(index), itemWhere);
            checkKeys(object, DYNAMIC_KEYS, itemWhere);
            String name = optionalString(object, "name", itemWhere);
            if (name == null || name.isBlank()) throw new JsonParseException(itemWhere + " needs a 'name'");
            // Names must be unique within one definition. From here on, messages name the section
            // instead of numbering it.
            if (!names.add(name)) throw new JsonParseException(itemWhere + " repeats the name '" + name + "'");
            itemWhere = where + " dynamic pattern '" + name + "'";
            // The EnumSet detects repeats and the LinkedHashSet keeps the written order:
            // ["east","north","east"] gives [east, north]. Without 'faces' the only face is NORTH,
            // while "faces": [] gives an empty set.
            Set<Direction> faces = EnumSet.noneOf(Direction.class);
            Set<Direction> ordered = new LinkedHashSet<>();
            if (object.has("faces")) {
                for (JsonElement face : asArray(object.get("faces"), itemWhere + " 'faces'")) {
                    // Non-string entries and names that the lookup does not resolve both count as
                    // unknown directions.
                    Direction direction = isString(face) ? Direction.m_122402_(face.getAsString()) : null;
                    if (direction == null) throw new JsonParseException(itemWhere + " 'faces' has an unknown direction " + face);
                    if (faces.add(direction)) ordered.add(direction);
                }
            } else {
                ordered.add(Direction.NORTH);
            }
            // 'min-size' defaults to 0. Both sizes use the range 0..1024, and how they relate to
            // each other is left to the DynamicPattern constructor.
            int min = object.has("min-size")
                    ? JsonNumbers.integer(object.get("min-size"), 0, 1024, itemWhere + " 'min-size'") : 0;
            int max = JsonNumbers.integer(object.get("max-size"), 0, 1024, itemWhere + " 'max-size'");
            BlockPos start = vector(object.get("start-offset"), itemWhere + " 'start-offset'");
            // Without 'step-offset' the step is the zero offset.
            BlockPos step = object.has("step-offset")
                    ? vector(object.get("step-offset"), itemWhere + " 'step-offset'") : BlockPos.f_121853_;
            MachinePattern part = structure(asArray(object.get("parts"), itemWhere + " 'parts'"),
                    itemWhere, variables, strict, true);
            // 'end-parts' is optional and is null when absent. Its messages carry an extra " end"
            // so they differ from the repeated 'parts'.
            MachinePattern end = object.has("end-parts")
                    ? structure(asArray(object.get("end-parts"), itemWhere + " 'end-parts'"),
                    itemWhere + " end", variables, strict, true) : null;
            try {
                out.add(new DynamicPattern(name, ordered, min, max, part, end, start, step));
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(itemWhere + ": " + e.getMessage(), e);
            }
        }
        return out;
    }

    private static List<MachineModifier> modifiers(@Nullable JsonElement raw, String where,
                                                   Map<String, List<String>> variables, boolean strict) {
        // Each entry is one offset with its own block list, recipe modifiers and description.
        // Entries are kept in file order.
        if (raw == null || raw.isJsonNull()) return List.of();
        JsonArray array = asArray(raw, where + " 'modifiers'");
        List<MachineModifier> out = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            String itemWhere = where + " block modifier " + (index + 1);
            JsonObject object = asObject(array.get(index), itemWhere);
            checkKeys(object, MODIFIER_KEYS, itemWhere);
            BlockPos pos = offset(object, itemWhere);
            // The controller's offset is forbidden here as it is for main parts.
            if (pos.equals(BlockPos.f_121853_)) throw new JsonParseException(itemWhere + " sits at 0,0,0, where the controller is");
            out.add(new MachineModifier(pos, matchers(object.get("elements"), itemWhere, variables, strict),
                    recipeModifiers(object.get("modifiers"), itemWhere), description(object, itemWhere)));
        }
        return out;
    }

    private static List<MachineMultiBlockModifier> multiBlockModifiers(@Nullable JsonElement raw, String where,
                                                                      Map<String, List<String>> variables, boolean strict) {
        if (raw == null || raw.isJsonNull()) return List.of();
        JsonArray array = asArray(raw, where + " 'multiblock-modifiers'");
        List<MachineMultiBlockModifier> out = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            String itemWhere = where + " multiblock modifier " + (index + 1);
            // Normalized before the key check, so a multiblock modifier may be written as
            // 'pattern' plus 'mapping'. Its parts are then read like the main structure, with the
            // origin forbidden.
            JsonObject object = MachinePatternJson.normalize(asObject(array.get(index), itemWhere), itemWhere);
            checkKeys(object, MULTIBLOCK_KEYS, itemWhere);
            MachinePattern pattern = structure(asArray(object.get("parts"), itemWhere + " 'parts'"),
                    itemWhere, variables, strict, false);
            out.add(new MachineMultiBlockModifier(pattern, recipeModifiers(object.get("modifiers"), itemWhere),
                    description(object, itemWhere)));
        }
        return out;
    }

    /** One recipe modifier object or an array of them. */
    private static List<RecipeModifier> recipeModifiers(@Nullable JsonElement raw, String where) {
        // 'modifiers' is required. An array gives one entry per item, so [] gives an empty list; a
        // single object gives a list of one.
        if (raw == null || raw.isJsonNull()) throw new JsonParseException(where + " needs 'modifiers'");
        List<RecipeModifier> out = new ArrayList<>();
        if (raw.isJsonArray()) {
            for (JsonElement item : raw.getAsJsonArray()) out.add(RecipeModifier.parse(item, where));
        } else {
            out.add(RecipeModifier.parse(raw, where));
        }
        return out;
    }

    private static String description(JsonObject object, String where) {
        String text = optionalString(object, "description", where);
        // A missing description becomes the empty string, never null.
        return text == null ? "" : text;
    }

    @Nullable
    private static String optionalString(JsonObject object, String key, String where) {
        JsonElement raw = object.get(key);
        if (raw == null || raw.isJsonNull()) return null;
        if (!isString(raw)) throw new JsonParseException(where + " '" + key + "' must be a string, but " + raw + " was given");
        return raw.getAsString();
    }

    /** Keys starting with '_' or '$' are comments and always allowed. */
    private static void checkKeys(JsonObject object, Set<String> known, String where) {
        // Stops at the first unknown key. The known keys are sorted so the message stays the same
        // whatever the set's iteration order.
        for (String key : object.keySet()) {
            if (known.contains(key) || key.startsWith("_") || key.startsWith("$")) continue;
            throw new JsonParseException(where + " has an unknown key '" + key + "'. Known keys are: "
                    + String.join(", ", known.stream().sorted().toList()));
        }
    }

    /**
     * Only string primitives pass; JsonNull, numbers, booleans, arrays and objects do not.
     */
    private static boolean isString(@Nullable JsonElement value) {
        return value instanceof JsonPrimitive primitive && primitive.isString();
    }
}
