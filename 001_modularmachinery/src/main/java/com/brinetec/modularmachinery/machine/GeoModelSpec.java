/*
 * Reads the optional "geo-model" object of a machine document into a record, rejecting anything
 * malformed with a JsonParseException whose message starts with the caller's where label. parse
 * checks the element's kind and key set, reads model and texture as required resource locations,
 * animation as an optional one and the idle and working names as optional text, then checks that
 * named animations come with an animation file. Resource locations in the minecraft namespace,
 * which includes ids written without a namespace, are moved into ORIGINAL_NAMESPACE.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Optional geo model of a machine JSON document: model, texture, an optional animation file and
 * optional idle and working animation names inside that file.
 */
public record GeoModelSpec(
        ResourceLocation model,
        ResourceLocation texture,
        @Nullable ResourceLocation animation,
        @Nullable String idleAnimation,
        @Nullable String workingAnimation) {

    /**
     * Namespace used for resource locations given without a namespace or in the "minecraft" namespace.
     */
    public static final String ORIGINAL_NAMESPACE = "modularmachinery";

    /**
     * The only keys accepted inside "geo-model"; any other key, including a misspelling, is an
     * error.
     */
    private static final Set<String> KEYS = Set.of("model", "texture", "animation", "idle", "working");

    /**
     * The record itself only insists on model and texture; the other three components may be null.
     */
    public GeoModelSpec {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(texture, "texture");
    }

    @Nullable
    public static GeoModelSpec parse(JsonObject root, String where) {
        JsonElement element = root.get("geo-model");
        // A missing or JSON-null "geo-model" means the machine has no geo model, not an error.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonObject()) {
            throw new JsonParseException(where + ": 'geo-model' must be an object with at least 'model' and 'texture', but "
                    + describe(element) + " was given");
        }
        JsonObject json = element.getAsJsonObject();
        for (String key : json.keySet()) {
            if (!KEYS.contains(key)) {
                throw new JsonParseException(where + ": 'geo-model' has an unknown key '" + key
                        + "'. Known keys are: " + String.join(", ", KEYS.stream().sorted().toList()));
            }
        }
        ResourceLocation model = resource(json, "model", where);
        ResourceLocation texture = resource(json, "texture", where);
        ResourceLocation animation = optionalResource(json, "animation", where);
        String idle = optionalText(json, "idle", where);
        String working = optionalText(json, "working", where);
        // Only blank names fail here; an absent name stays null.
        if (idle != null && idle.isBlank()) {
            throw new JsonParseException(where + ": 'geo-model.idle' must not be blank");
        }
        if (working != null && working.isBlank()) {
            throw new JsonParseException(where + ": 'geo-model.working' must not be blank");
        }
        // e.g. an object with model, texture and "idle": "spin" but no animation is rejected,
        // while an animation file with neither name is allowed.
        if ((idle != null || working != null) && animation == null) {
            throw new JsonParseException(where + ": 'geo-model.idle' and 'geo-model.working' name animations inside "
                    + "'geo-model.animation', so that file is required when either name is present");
        }
        return new GeoModelSpec(model, texture, animation, idle, working);
    }

    private static ResourceLocation resource(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is required");
        }
        // JSON numbers and booleans are primitives but not strings, so 5 is rejected while "5"
        // passes.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' must be a string, but "
                    + describe(element) + " was given");
        }
        String text = element.getAsString();
        // The parse yields null instead of throwing for an invalid id, hence the explicit check.
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is not a valid resource location: \""
                    + text + "\"");
        }
        // e.g. "geo/drill.geo.json" and "minecraft:geo/drill.geo.json" both become
        // modularmachinery:geo/drill.geo.json, while "othermod:geo/drill.geo.json" is kept as
        // given.
        if ("minecraft".equals(id.m_135827_())) {
            return new ResourceLocation(ORIGINAL_NAMESPACE, id.m_135815_());
        }
        return id;
    }

    @Nullable
    private static ResourceLocation optionalResource(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' must be a string, but "
                    + describe(element) + " was given");
        }
        String text = element.getAsString();
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is not a valid resource location: \""
                    + text + "\"");
        }
        if ("minecraft".equals(id.m_135827_())) {
            return new ResourceLocation(ORIGINAL_NAMESPACE, id.m_135815_());
        }
        return id;
    }

    @Nullable
    private static String optionalText(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' must be a string, but "
                    + describe(element) + " was given");
        }
        // The text is returned as is; blank values are rejected later by parse.
        return element.getAsString();
    }

    private static String describe(JsonElement element) {
        // Primitives are shown as their JSON text, e.g. 5 or true, and objects or arrays by class
        // name, such as JsonArray.
        return element.isJsonPrimitive() ? element.getAsJsonPrimitive().toString()
                : element.getClass().getSimpleName();
    }
}
