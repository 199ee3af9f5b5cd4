/*
 * Turns a machine definition's layered text 'pattern' and its 'mapping' from characters to blocks
 * into the explicit 'parts' array, so the rest of the loader only ever sees 'parts'. normalize
 * validates and then replaces the two keys. readMapping checks each mapping entry and builds a
 * character table with space already bound to air. expand walks every layer, row and column,
 * places the single '0' controller at the origin, and emits one part per mapped cell, rejecting
 * output that grows past 1 MiB of text.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

final class MachinePatternJson {
    private static final String CONTROLLER_ID = "modular_machinery_reborn:machine_controller";
    private static final String FACTORY_CONTROLLER_ID = "modular_machinery_reborn:factory_controller";

    private MachinePatternJson() {}

    static boolean isPresent(JsonObject root) {
        return root.has("pattern") || root.has("mapping");
    }

    /**
     * Returns root itself when neither key is present. Otherwise it builds a new object with every
     * other key copied and 'parts' added last, so a definition can never carry both forms.
     */
    static JsonObject normalize(JsonObject root, Object where) {
        if (!isPresent(root)) return root;
        if (root.has("parts")) throw new JsonParseException(where + " must choose either 'parts' or 'pattern' with 'mapping'");
        var pattern = MachineSchema.asArray(root.get("pattern"), where + " 'pattern'");
        var mapping = MachineSchema.asObject(root.get("mapping"), where + " 'mapping'");
        var parts = expand(pattern, readMapping(mapping, where), where);
        var out = new JsonObject();
        for (var e : root.entrySet()) if (!e.getKey().equals("pattern") && !e.getKey().equals("mapping")) out.add(e.getKey(), e.getValue());
        out.add("parts", parts);
        return out;
    }

    /**
     * Layers are indexed by y, rows within a layer by x and characters within a row by z. The
     * first pass validates the shape and finds the controller; the second emits parts.
     */
    private static JsonArray expand(
            JsonArray pattern, Map<Character, JsonObject> mapping, Object where) {
        if (pattern.isEmpty()) {
            throw new JsonParseException(where + " 'pattern' needs at least one layer");
        }
        List<List<String>> layers = new ArrayList<>();
        BlockPos controller = null;
        int width = -1;
        for (int y = 0; y < pattern.size(); y++) {
            String layerWhere = where + " 'pattern' layer " + (y + 1);
            var rows = MachineSchema.asArray(pattern.get(y), layerWhere);
            // Only the first layer can set the row count; every later layer must match it, and no
            // layer may be empty.
            if (rows.isEmpty() || !layers.isEmpty() && rows.size() != layers.get(0).size()) {
                throw new JsonParseException(
                        layerWhere + " must have the same nonzero row count as the first layer");
            }
            List<String> layer = new ArrayList<>();
            for (int x = 0; x < rows.size(); x++) {
                var value = rows.get(x);
                if (!isString(value)) {
                    throw new JsonParseException(
                            layerWhere + " row " + (x + 1) + " must be a string");
                }
                String row = value.getAsString();
                // The width comes from the first row of the first layer, so every row in every
                // layer must have that same length.
                if (width < 0) width = row.length();
                if (row.isEmpty() || row.length() != width) {
                    throw new JsonParseException(layerWhere + " row " + (x + 1)
                            + " must have the same nonzero width as the first row");
                }
                int zero = row.indexOf('0');
                if (zero >= 0) {
                    // Catches a second '0' in the same row or a '0' in any later row, so exactly
                    // one controller cell exists.
                    if (controller != null || row.indexOf('0', zero + 1) >= 0) {
                        throw new JsonParseException(layerWhere + " row " + (x + 1)
                                + " repeats the controller marker '0'. Use it exactly once");
                    }
                    controller = new BlockPos(x, y, zero);
                }
                layer.add(row);
            }
            layers.add(layer);
        }
        if (controller == null) {
            throw new JsonParseException(where + " 'pattern' needs one controller marker '0'");
        }

        var parts = new JsonArray();
        // Starts at 2 and adds each part's serialized length plus one, which tracks the
        // approximate text length of the finished array.
        long chars = 2;
        for (int y = 0; y < layers.size(); y++) {
            var layer = layers.get(y);
            for (int x = 0; x < layer.size(); x++) {
                var row = layer.get(x);
                for (int z = 0; z < row.length(); z++) {
                    char symbol = row.charAt(z);
                    // The controller cell and '_' cells produce no part at all, so they are never
                    // checked.
                    if (symbol == '0' || symbol == '_') continue;
                    var block = mapping.get(symbol);
                    if (block == null) {
                        throw new JsonParseException(where + " 'pattern' character '" + symbol
                                + "' in layer " + (y + 1) + ", row " + (x + 1) + ", column " + (z + 1)
                                + " has no 'mapping' entry");
                    }
                    var part = new JsonObject();
                    // Offsets are taken from the controller cell, and y is inverted so earlier
                    // layers sit higher. For example, with the controller at layer 2, row 1,
                    // column 3, a block at layer 1, row 1, column 1 gets x=0, y=1, z=-2.
                    part.addProperty("x", x - controller.m_123341_());
                    part.addProperty("y", controller.m_123342_() - y);
                    part.addProperty("z", z - controller.m_123343_());
                    // The mapping's own keys are copied after the coordinates. readMapping has
                    // already rejected any x, y or z key, so nothing is overwritten.
                    for (var detail : block.entrySet()) part.add(detail.getKey(), detail.getValue());
                    chars += part.toString().length() + 1L;
                    if (chars > 1_048_576L) {
                        throw new JsonParseException(
                                where + " 'pattern' expands beyond the 1MiB synchronized JSON limit");
                    }
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * Space is bound to air before the user's entries are read, which is why a space cannot be
     * redefined below.
     */
    private static Map<Character, JsonObject> readMapping(JsonObject raw, Object where) {
        Map<Character, JsonObject> mapping = new HashMap<>();
        var air = new JsonObject();
        air.addProperty("elements", "minecraft:air");
        mapping.put(' ', air);
        for (var entry : raw.entrySet()) {
            String key = entry.getKey();
            String mappingWhere = where + " 'mapping' key '" + key + "'";
            // Surrogates are rejected because a character outside the basic plane takes two chars
            // and could never match the single char read from a pattern row.
            if (key.length() != 1 || Character.isSurrogate(key.charAt(0))
                    || Character.isISOControl(key.charAt(0))) {
                throw new JsonParseException(mappingWhere + " must be one character");
            }
            char symbol = key.charAt(0);
            if (symbol == ' ' || symbol == '_') {
                throw new JsonParseException(
                        mappingWhere + " is reserved for air or an unchecked cell");
            }
            var value = entry.getValue();
            // A valid '0' entry is skipped and never stored, because expand never looks up the
            // controller cell.
            if (symbol == '0') {
                // The controller marker may only name a controller block; its cell is never checked as a part.
                if (isString(value) && (CONTROLLER_ID.equals(value.getAsString())
                        || FACTORY_CONTROLLER_ID.equals(value.getAsString()))) continue;
                throw new JsonParseException(
                        mappingWhere + " marks the controller. Omit it or use '"
                                + CONTROLLER_ID + "' or '" + FACTORY_CONTROLLER_ID + "'");
            }

            // A bare string or array value is wrapped as {"elements": value}, so both short and
            // full forms reach the same checks below.
            JsonObject block = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            if (value.isJsonObject() && (block.has("x") || block.has("y") || block.has("z"))) {
                throw new JsonParseException(mappingWhere + " gets its coordinates from 'pattern'");
            }
            if (!value.isJsonObject()) block.add("elements", value);
            var elements = block.get("elements");
            // Accepts one string, or a nonempty array whose items are all strings; null, numbers
            // and objects are rejected.
            if (!isString(elements)) {
                if (elements == null || !elements.isJsonArray() || elements.getAsJsonArray().isEmpty()) {
                    throw new JsonParseException(
                            mappingWhere + " needs 'elements' as a string or a nonempty string array");
                }
                for (var item : elements.getAsJsonArray()) {
                    if (!isString(item)) {
                        throw new JsonParseException(mappingWhere + " must use strings in 'elements'");
                    }
                }
            }
            mapping.put(symbol, block);
        }
        return mapping;
    }

    private static boolean isString(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }
}
