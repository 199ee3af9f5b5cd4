/*
 * Reads an ingredient_array_input requirement (and the shared parts of a catalyst): "items" is an
 * array of alternatives, each a string or {"item": "...", "amount": n}; a group-level "amount"
 * is the count of entries that give none, "chance" and "nbt" apply to the whole group. Any one
 * alternative satisfies the requirement. Unknown keys fail.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.util.JsonNumbers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Turns an ingredient array's JSON into IngredientArrayEntry objects, a group chance and an
 * optional NbtPredicate. parse checks the direction and the keys, then readEntries, readChance and
 * readNbt each read their part. Those three and rejectUnknownKeys are public so other parsers can
 * reuse them with their own key sets. Each string is resolved through LegacyIngredients. A leading
 * # makes a tag entry; anything else makes an item entry named after the first stack of the
 * ingredient. Every failure is a JsonParseException that names where.
 */
public final class IngredientArrayParser {
    /**
     * These are this parser's own keys plus the shared requirement keys. rejectUnknownKeys accepts
     * all of them in addition to whatever set the caller passes.
     */
    static final Set<String> KEYS = Set.of("type", "io-type", "items", "amount", "chance", "nbt",
            "selector-tag", "parallelize-unaffected", "script-checker", "script-modifiers", "consume-durability",
            "fuel-time", "ignore-output-check", "trigger-time", "trigger-repeatable", "script-tooltip");

    private IngredientArrayParser() {
    }

    public static IngredientArrayRequirement parse(JsonObject json, IOType ioType, Object where) {
        // Only the input direction is accepted. An "io-type" of output fails here, before any key
        // or item is read.
        if (ioType != IOType.INPUT) {
            throw new JsonParseException("An ingredient_array_input in " + where + " must have \"io-type\": \"input\"");
        }
        rejectUnknownKeys(json, KEYS, where, "An ingredient array understands 'items' (required), 'amount',"
                + " 'chance' and 'nbt'.");
        List<IngredientArrayEntry> entries = readEntries(json, where, "ingredient array");
        return new IngredientArrayRequirement(entries, readChance(json, where), readNbt(json, where));
    }

    /**
     * Fails on a key outside the known set, naming it. The shared requirement keys that
     * MachineRequirementParser reads itself are always allowed.
     */
    public static void rejectUnknownKeys(JsonObject json, Set<String> known, Object where, String help) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            // A key passes if either set contains it. Keys are checked in the JSON object's order,
            // and the first unknown one stops parsing.
            if (known.contains(key) || KEYS.contains(key)) continue;
            throw new JsonParseException("Unknown key '" + key + "' in " + where + ". " + help);
        }
    }

    public static List<IngredientArrayEntry> readEntries(JsonObject json, Object where, String label) {
        JsonElement raw = json.get("items");
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()) {
            throw new JsonParseException("A " + label + " in " + where + " needs a non-empty 'items' array,"
                    + " e.g. [{\"item\": \"minecraft:coal\", \"amount\": 2}, \"#minecraft:logs\"]");
        }
        // The group amount defaults to 1 and must lie in 1..Integer.MAX_VALUE. It applies only to
        // entries without their own amount. With "amount": 3 and items ["a", {"item": "b",
        // "amount": 5}], a needs 3 and b needs 5.
        int groupAmount = json.has("amount")
                ? JsonNumbers.integer(json.get("amount"), 1, Integer.MAX_VALUE, where + " amount") : 1;
        JsonArray array = raw.getAsJsonArray();
        List<IngredientArrayEntry> entries = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            String item;
            int amount = groupAmount;
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                item = element.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject entry = element.getAsJsonObject();
                if (!entry.has("item")) {
                    throw new JsonParseException("Every entry of 'items' in " + where + " needs an 'item'");
                }
                item = entry.get("item").getAsString();
                if (entry.has("amount")) {
                    amount = JsonNumbers.integer(entry.get("amount"), 1, Integer.MAX_VALUE, where + " item amount");
                }
            } else {
                throw new JsonParseException("Every entry of 'items' in " + where + " must be a string or an object");
            }
            Ingredient ingredient = LegacyIngredients.parse(item, String.valueOf(where));
            // The # test uses the trimmed text, and the stored tag id drops the #, so "
            // #minecraft:logs" is stored as minecraft:logs. Every entry gets weight 1.0 here.
            String trimmed = item.trim();
            entries.add(trimmed.startsWith("#")
                    ? IngredientArrayEntry.ofTag(ingredient, trimmed.substring(1), amount, 1.0f)
                    : IngredientArrayEntry.ofItem(LegacyIngredients.firstStack(ingredient), amount, 1.0f));
        }
        return entries;
    }

    public static float readChance(JsonObject json, Object where) {
        if (!json.has("chance")) return 1.0f;
        float chance = JsonNumbers.finiteFloat(json.get("chance"), where + " chance");
        // Both ends are allowed, so 0 and 1 are valid.
        if (chance < 0.0f || chance > 1.0f) {
            throw new JsonParseException("'chance' in " + where + " must be between 0 and 1");
        }
        return chance;
    }

    @Nullable
    public static NbtPredicate readNbt(JsonObject json, Object where) {
        // An absent "nbt" key gives null, which the entries treat as no NBT constraint.
        return json.has("nbt") ? NbtPredicate.parse(json.get("nbt"), where) : null;
    }
}
