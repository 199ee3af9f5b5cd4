/*
 * Builds, reads, checks and describes machine recipe drafts held as Gson trees. Text enters
 * through read, which applies size limits and a streaming depth scan before parsing. Drafts start
 * from create and requirement, can be screened by formStructureError before the form loads them,
 * and are checked by validate, which reruns read on the serialized tree, checks numeric fields and
 * then hands the tree to the recipe serializer. content renders a draft as JSON or as a KubeJS
 * script, while summary and portWarnings produce readable lines. Every method keys off kind, which
 * strips a namespace and a "_pertick" suffix from the requirement type.
 */
package com.brinetec.modularmachinery.authoring;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Strict codec, validator, content and assessment helpers for machine recipe documents. */
public final class RecipeDocument {
    /**
     * Counted in UTF-16 chars, while MAX_BYTES counts UTF-8 bytes, so 12,000 three-byte characters
     * pass this limit but fail the byte limit at 36,000.
     */
    public static final int MAX_SOURCE = 16_000;
    public static final int MAX_BYTES = 24_000;
    /**
     * Enforced only by validate, not by read or formStructureError.
     */
    public static final int MAX_REQUIREMENTS = 64;
    /**
     * Open objects and arrays count together toward this depth in checkDepth.
     */
    public static final int MAX_DEPTH = 64;
    /**
     * Used only for the JSON output of content; with HTML escaping off, characters such as < stay
     * literal in the written file.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Kinds the form and summaries understand; summary and portWarnings treat any other kind as
     * advanced and skip its detailed handling.
     */
    public static final List<String> TYPES = List.of("item", "fluid", "gas", "energy", "mana", "aura", "lifeessence", "will", "compressed_air", "ember");

    public enum Format { JSON, KUBEJS }

    private RecipeDocument() {}

    /**
     * The text must contain a colon and parse non-null. Splitting with limit -1 keeps trailing
     * empty segments, so "ns:a/" and "ns:a//b" are rejected, as are "." and ".." segments.
     */
    public static ResourceLocation id(String value) {
        ResourceLocation id = value.contains(":") ? ResourceLocation.m_135820_(value) : null;
        if (id == null || value.length() > 256) throw new IllegalArgumentException("Use a complete resource ID: namespace:path (at most 256 characters)");
        for (String segment : id.m_135815_().split("/", -1)) if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) throw new IllegalArgumentException("Recipe ID must have a safe nonempty resource path");
        return id;
    }

    public static JsonObject read(String source) {
        // Both limits are checked before any tokenizing, so oversized input never reaches the
        // parser.
        if (source.length() > MAX_SOURCE || source.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("Recipe exceeds 16000 characters / 24000 UTF-8 bytes");
        // The depth scan runs first so deeply nested input is rejected by counting, before a tree
        // is built.
        checkDepth(source);
        JsonElement json = JsonParser.parseString(source);
        if (!json.isJsonObject()) throw new IllegalArgumentException("Recipe must be a JSON object");
        return json.getAsJsonObject();
    }

    /**
     * Walks tokens with a lenient reader, raising depth on each begin and lowering it on each end.
     * Sixty-four nested arrays pass, but a sixty-fifth throws. Real syntax checking is left to
     * JsonParser in read.
     */
    private static void checkDepth(String source) {
        JsonReader reader = new JsonReader(new StringReader(source));
        reader.setLenient(true);
        int depth = 0;
        try {
            while (true) {
                JsonToken token = reader.peek();
                if (token == JsonToken.END_DOCUMENT) return;
                if (token == JsonToken.BEGIN_OBJECT) { if (++depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nesting exceeds 64"); reader.beginObject(); }
                else if (token == JsonToken.BEGIN_ARRAY) { if (++depth > MAX_DEPTH) throw new IllegalArgumentException("JSON nesting exceeds 64"); reader.beginArray(); }
                else if (token == JsonToken.END_OBJECT) { reader.endObject(); depth--; }
                else if (token == JsonToken.END_ARRAY) { reader.endArray(); depth--; }
                else if (token == JsonToken.NAME) reader.nextName();
                else reader.skipValue();
            }
        } catch (IOException error) {
            // Reader failures are rewrapped as JsonSyntaxException so callers handle malformed
            // input as one exception type.
            throw new JsonSyntaxException(error);
        } catch (IllegalStateException error) {
            throw new JsonSyntaxException("Malformed JSON: " + error.getMessage(), error);
        }
    }

    /**
     * The starter draft has a 100-tick duration and one item input, the same default duration
     * summary assumes.
     */
    public static JsonObject create(String machine) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "modular_machinery_reborn:machine");
        root.addProperty("machine", machine);
        root.addProperty("recipeTime", 100);
        JsonArray requirements = new JsonArray();
        requirements.add(requirement("item"));
        root.add("requirements", requirements);
        return root;
    }

    /**
     * New requirements are always inputs with amount 1 under the key amountKey gives. Energy gets
     * energyPerTick, compressed_air gets air plus pressure 0, and mana, lifeessence and ember get
     * only amount.
     */
    public static JsonObject requirement(String type) {
        JsonObject req = new JsonObject();
        req.addProperty("type", type);
        req.addProperty("io-type", "input");
        req.addProperty(type.equals("energy") ? "energyPerTick" : type.equals("compressed_air") ? "air" : "amount", 1);
        switch (type) {
            case "item" -> req.addProperty("item", "minecraft:iron_ingot");
            case "fluid" -> req.addProperty("fluid", "minecraft:water");
            case "gas" -> req.addProperty("gas", "mekanism:oxygen");
            case "aura" -> req.addProperty("aura-type", "naturesaura:overworld");
            case "will" -> req.addProperty("will-type", "default");
            case "compressed_air" -> req.addProperty("pressure", 0);
            default -> {}
        }
        return req;
    }

    public static String kind(JsonObject req) {
        // Assumes type is present and a string, which formStructureError checks before form use.
        String type = req.get("type").getAsString();
        int colon = type.indexOf(':');
        if (colon >= 0) type = type.substring(colon + 1);
        // 8 is the length of "_pertick", so "modular_machinery_reborn:gas_pertick" becomes "gas".
        return type.endsWith("_pertick") ? type.substring(0, type.length() - 8) : type;
    }

    /**
     * Checks the structure the form relies on before the raw JSON is loaded
     * into it. Returns a message naming the offending location and type, or
     * null when the structure is usable.
     */
    public static String formStructureError(JsonObject root) {
        // A draft without requirements is usable as is.
        if (!root.has("requirements")) return null;
        JsonElement reqs = root.get("requirements");
        if (!(reqs instanceof JsonArray array)) return "requirements must be a JSON array, got " + describe(reqs) + "; fix the raw source before opening the form";
        for (int i = 0; i < array.size(); i++) {
            JsonElement entry = array.get(i);
            if (!(entry instanceof JsonObject req)) return "requirements[" + i + "] must be a JSON object, got " + describe(entry);
            if (!req.has("type")) return "requirements[" + i + "].type is missing; write the requirement type as a string";
            JsonElement type = req.get("type");
            if (!(type instanceof JsonPrimitive typeValue) || !typeValue.isString() || typeValue.getAsString().isBlank()) {
                return "requirements[" + i + "].type must be a non-empty string, got " + describe(type);
            }
            // Flag types are enforced only for known kinds, because perTick reads the flag with
            // getAsBoolean; unknown kinds pass untouched.
            if (TYPES.contains(kindOf(typeValue.getAsString()))) {
                for (String key : List.of("perTick", "parallelize-unaffected")) {
                    if (req.has(key) && (!(req.get(key) instanceof JsonPrimitive flag) || !flag.isBoolean())) return "requirements[" + i + "]." + key + " must be a boolean, got " + describe(req.get(key));
                }
            }
        }
        return null;
    }

    /**
     * Same stripping as kind, applied to a type string already known to be a non-blank string.
     */
    private static String kindOf(String type) {
        int colon = type.indexOf(':');
        if (colon >= 0) type = type.substring(colon + 1);
        return type.endsWith("_pertick") ? type.substring(0, type.length() - 8) : type;
    }

    private static String describe(JsonElement value) {
        // Covers both an absent key and a JSON null.
        if (value == null || value.isJsonNull()) return "null";
        if (value.isJsonObject()) return "an object";
        if (value.isJsonArray()) return "an array";
        if (value.getAsJsonPrimitive().isString()) return "a string";
        if (value.getAsJsonPrimitive().isBoolean()) return "a boolean";
        // Any primitive that is neither string nor boolean is a number.
        return "a number";
    }

    // Key naming the resource of each requirement kind; empty when the kind has none.
    public static String resourceKey(String kind) { return switch (kind) { case "item", "fluid", "gas" -> kind; case "aura" -> "aura-type"; case "will" -> "will-type"; default -> ""; }; }
    /**
     * Must agree with the key requirement writes, so form and defaults read the same field.
     */
    public static String amountKey(String kind) { return kind.equals("energy") ? "energyPerTick" : kind.equals("compressed_air") ? "air" : "amount"; }
    /**
     * Energy is always per tick; other kinds count as per tick through the "_pertick" suffix or a
     * true perTick flag, so {"type":"fluid","perTick":true} yields true.
     */
    public static boolean perTick(JsonObject req) { return kind(req).equals("energy") || req.get("type").getAsString().endsWith("_pertick") || req.has("perTick") && req.get("perTick").getAsBoolean(); }
    public static void perTick(JsonObject req, boolean value) {
        String kind = kind(req);
        // gas and compressed_air express per-tick through the "_pertick" type suffix
        // and carry no "perTick" flag.
        if (kind.equals("gas") || kind.equals("compressed_air")) {
            // The type is rewritten from the bare kind, so a namespaced
            // "modular_machinery_reborn:gas" becomes "gas_pertick" when value is true.
            req.addProperty("type", kind + (value ? "_pertick" : ""));
            req.remove("perTick");
            return;
        }
        // item and energy are left unchanged.
        if (kind.equals("item") || kind.equals("energy"))
            return;
        // Remaining kinds get a bare type and an explicit flag, which also drops any namespace or
        // "_pertick" suffix.
        req.addProperty("type", kind);
        req.addProperty("perTick", value);
    }

    /**
     * Precision and scale are capped at 64 so later multiplications in summary stay bounded;
     * "1e100" has scale -100 and is rejected. The long cast keeps abs from overflowing at
     * Integer.MIN_VALUE.
     */
    public static BigDecimal number(String value) { try { BigDecimal result = new BigDecimal(value.trim()); if (result.precision() > 64 || Math.abs((long) result.scale()) > 64) throw new NumberFormatException(); return result; } catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid number: " + value); } }
    /**
     * An absent key passes. toBigIntegerExact throws on fractions, so "2.5" fails while "2.0"
     * passes, and BigInteger comparison keeps values beyond long from wrapping. Malformed text
     * fails in number with its own message.
     */
    public static void integer(JsonObject json, String key, long min, long max) { if (!json.has(key)) return; JsonElement raw = json.get(key); if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException(key + " must be a number"); try { BigInteger n = number(raw.getAsString()).toBigIntegerExact(); if (n.compareTo(BigInteger.valueOf(min)) < 0 || n.compareTo(BigInteger.valueOf(max)) > 0) throw new ArithmeticException(); } catch (ArithmeticException e) { throw new IllegalArgumentException(key + " must be an integer in " + min + ".." + max); } }

    public static MachineRecipe validate(ResourceLocation recipeId, JsonObject root) {
        // Re-apply the size and nesting limits to the serialized tree.
        read(root.toString());
        // Also fails outright when type is missing, before any field checks.
        if (!"modular_machinery_reborn:machine".equals(root.get("type").getAsString())) throw new IllegalArgumentException("Wrong recipe type");
        // Both fields are optional, but when present they must be at least 1.
        integer(root, "recipeTime", 1, Integer.MAX_VALUE); integer(root, "max-parallelism", 1, Integer.MAX_VALUE);
        JsonArray requirements = root.getAsJsonArray("requirements");
        // Local checks give targeted messages before the serializer runs. Item, fluid and gas
        // amounts must be at least 1, while energy may be 0. Chance is read through number, so the
        // string "0.5" is accepted and 1.5 is rejected. Item outputs starting with "#" are tags
        // and are refused.
        if (requirements != null) { if (requirements.size() > MAX_REQUIREMENTS) throw new IllegalArgumentException("At most 64 requirements per editor draft"); for (JsonElement element : requirements) { JsonObject req = element.getAsJsonObject(); String kind = kind(req); if (kind.equals("item") && req.has("nbt-display") && !req.has("nbt")) throw new IllegalArgumentException("nbt-display requires nbt; use an empty {} match template if needed"); if (List.of("item", "fluid", "gas").contains(kind)) { integer(req, "amount", 1, Integer.MAX_VALUE); integer(req, "minAmount", 1, Integer.MAX_VALUE); integer(req, "maxAmount", 1, Integer.MAX_VALUE); } if (kind.equals("energy")) integer(req, "energyPerTick", 0, Long.MAX_VALUE); if (req.has("chance")) { double chance = number(req.get("chance").getAsString()).doubleValue(); if (!Double.isFinite(chance) || chance < 0 || chance > 1) throw new IllegalArgumentException("chance must be in 0..1"); } if (kind.equals("item") && "output".equals(req.get("io-type").getAsString()) && req.get("item").getAsString().startsWith("#")) throw new IllegalArgumentException("Choose a concrete item for output, not a tag"); } }
        // Full decoding is left to the recipe serializer; its exceptions reach the caller
        // unchanged.
        return new ModRecipeSerializers.MachineSerializer().m_6729_(recipeId, root);
    }

    /**
     * The KubeJS form embeds the compact JSON as a Gson-quoted string literal, so quotes and
     * backslashes are escaped. The script parses it at runtime and registers it under the given
     * id.
     */
    public static String content(ResourceLocation id, JsonObject root, Format format) { if (format == Format.JSON) return JSON.toJson(root) + "\n"; return "ServerEvents.recipes(event => {\n  const MMRJson = Java.loadClass('com.google.gson.JsonParser')\n  event.custom(MMRJson.parseString(" + new Gson().toJson(root.toString()) + ").getAsJsonObject()).id(" + new Gson().toJson(id.toString()) + ")\n})\n"; }

    /**
     * Falls back to "units" for kinds outside TYPES.
     */
    public static String unit(String kind) { return switch (kind) { case "item" -> "items"; case "fluid", "gas" -> "mB"; case "energy" -> "FE"; case "mana" -> "Mana"; case "aura" -> "Aura"; case "lifeessence" -> "LP"; case "will" -> "Will"; case "compressed_air" -> "mL"; case "ember" -> "Ember"; default -> "units"; }; }

    public static List<String> summary(JsonObject root) {
        // Duration falls back to 100 ticks, matching create, and feeds the per-tick totals below.
        List<String> result = new ArrayList<>(); String duration = root.has("recipeTime") ? root.get("recipeTime").getAsString() : "100"; result.add("20 tick = 1 s | " + duration + " tick | max-parallelism: " + (root.has("max-parallelism") ? root.get("max-parallelism") : "machine"));
        result.add("Base values for ONE craft; chance, scripts, modifiers, triggers and parallelism may change totals.");
        // A per-tick fluid of 5 with recipeTime 100 gives "base total 500 mB". Ember falls back to
        // an "ember" key and compressed_air to "amount". A missing amount shows 1 for item and
        // fluid and 0 otherwise, and a total is shown only for a present amount or a fluid.
        // minAmount or maxAmount turns the amount into a range and drops the total.
        if (root.has("requirements")) for (JsonElement element : root.getAsJsonArray("requirements")) { JsonObject req = element.getAsJsonObject(); String kind = kind(req), key = amountKey(kind), resource = resourceKey(kind); if (!TYPES.contains(kind)) { result.add(req.get("type").getAsString() + ": advanced requirement; see source and JEI after installation."); continue; } JsonElement raw = req.get(key); if (raw == null && kind.equals("ember")) raw = req.get("ember"); if (raw == null && kind.equals("compressed_air")) raw = req.get("amount"); String amount = raw == null ? (kind.equals("item") || kind.equals("fluid") ? "1" : "0") : raw.getAsString(); String total = perTick(req) && (raw != null || kind.equals("fluid")) ? " | base total " + number(amount).multiply(number(duration)).stripTrailingZeros().toPlainString() + " " + unit(kind) : ""; if (req.has("minAmount") || req.has("maxAmount")) { amount = (req.has("minAmount") ? req.get("minAmount") : amount) + ".." + (req.has("maxAmount") ? req.get("maxAmount") : amount); total = ""; } result.add(req.get("io-type").getAsString() + " " + kind + " " + (req.has(resource) ? req.get(resource).getAsString() + " " : "") + amount + " " + unit(kind) + (perTick(req) ? "/tick" : "/craft") + total + (req.has("chance") ? " | chance " + req.get("chance") : "") + (req.has("selector-tag") ? " | selector " + req.get("selector-tag") : "") + (req.has("pressure") ? " | " + req.get("pressure") + " bar" : "")); }
        return result;
    }

    public static List<String> portWarnings(JsonObject root, MachineDefinition machine) {
        // The LinkedHashSet collapses repeated warnings while keeping first-seen order.
        Set<String> warnings = new LinkedHashSet<>(); if (!root.has("requirements")) return List.of();
        // Ports are matched only by substring on block descriptors holding both the kind token and
        // the io type, and gas is looked up as fluid. The selector-tag check runs only when the
        // machine has no dynamic patterns.
        for (JsonElement entry : root.getAsJsonArray("requirements")) { JsonObject req = entry.getAsJsonObject(); String kind = kind(req), io = req.get("io-type").getAsString(), token = kind.equals("gas") ? "fluid" : kind.equals("lifeessence") ? "lifeessence" : kind; if (!TYPES.contains(kind)) continue; boolean found = machine.pattern().positions().values().stream().flatMap(Collection::stream).anyMatch(m -> m.descriptor().contains(token) && m.descriptor().contains(io)); if (!found) warnings.add("No obvious " + kind + " " + io + " port in base pattern of " + machine.id() + "; check dynamic/custom ports."); if (req.has("selector-tag") && !machine.hasDynamicPatterns()) { String tag = req.get("selector-tag").getAsString(); if (machine.pattern().positions().keySet().stream().noneMatch(pos -> tag.equals(machine.pattern().tag(pos)))) warnings.add("Missing base selector-tag '" + tag + "' in " + machine.id()); } }
        return List.copyOf(warnings);
    }
}
