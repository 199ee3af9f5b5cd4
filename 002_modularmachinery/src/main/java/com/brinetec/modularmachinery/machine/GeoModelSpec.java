package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The {@code geo-model} block of a machine JSON.
 *
 * <pre>
 * "geo-model": {
 *   "model":     "geckolib:geo/machine/my_machine.geo.json",
 *   "texture":   "geckolib:textures/block/my_machine.png",
 *   "animation": "geckolib:animations/machine/my_machine.animation.json",
 *   "idle":      "idle",
 *   "working":   "working"
 * }
 * </pre>
 *
 * @param model             the model resource.
 * @param texture           the texture resource.
 * @param animation         the animation file, or null for a model with no animations.
 * @param idleAnimation     the animation named as idle, or null for none.
 * @param workingAnimation  the animation named as working, or null for none.
 */
public record GeoModelSpec(
        ResourceLocation model,
        ResourceLocation texture,
        @Nullable ResourceLocation animation,
        @Nullable String idleAnimation,
        @Nullable String workingAnimation) {

    /**
     * The namespace that resource locations given under {@code minecraft} are moved into.
     */
    public static final String ORIGINAL_NAMESPACE = "modularmachinery";

    /**
     * parse rejects every key outside this set, so a new field has to be listed here as well.
     */
    private static final Set<String> KEYS = Set.of("model", "texture", "animation", "idle", "working");

    /**
     * Only model and texture are required; animation, idle and working may be null.
     */
    public GeoModelSpec {
        Objects.requireNonNull(model, "model");
        Objects.requireNonNull(texture, "texture");
    }

    /**
     * Parses the {@code geo-model} object, or returns null when the key is absent or null.
     * A present but malformed value is an error rather than a silent fallback.
     */
    @Nullable
    static GeoModelSpec parse(JsonObject root, String where) {
        JsonElement element = root.get("geo-model");
        // An explicit JSON null is treated the same as a missing key.
        if (element == null || element.isJsonNull()) {
            // Absent, or stated explicitly as nothing.
            return null;
        }

        if (!element.isJsonObject()) {
            throw new JsonParseException(
                    where + ": 'geo-model' must be an object with at least 'model' and 'texture', but "
                            + describe(element) + " was given");
        }

        JsonObject json = element.getAsJsonObject();
        // Unknown keys are checked before any value is read, so a misspelt key is reported ahead
        // of a missing model or texture.
        for (String key : json.keySet()) {
            if (!KEYS.contains(key)) {
                throw new JsonParseException(
                        where + ": 'geo-model' has an unknown key '" + key
                                + "'. Known keys are: " + String.join(", ", KEYS.stream().sorted().toList()));
            }
        }

        ResourceLocation model = resource(json, "model", where);
        ResourceLocation texture = resource(json, "texture", where);
        ResourceLocation animation = optionalResource(json, "animation", where);
        String idle = optionalText(json, "idle", where);
        String working = optionalText(json, "working", where);

        // isBlank is also true for the empty string, so "" is rejected as well as whitespace.
        if (idle != null && idle.isBlank()) {
            throw new JsonParseException(where + ": 'geo-model.idle' must not be blank");
        }
        if (working != null && working.isBlank()) {
            throw new JsonParseException(where + ": 'geo-model.working' must not be blank");
        }

        // Animation names only make sense together with the animation file they refer to.
        if ((idle != null || working != null) && animation == null) {
            throw new JsonParseException(
                    where + ": 'geo-model.idle' and 'geo-model.working' name animations inside "
                            + "'geo-model.animation', so that file is required when either name is present");
        }

        return new GeoModelSpec(model, texture, animation, idle, working);
    }

    private static ResourceLocation resource(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is required");
        }
        // Numbers and booleans are refused rather than turned into text, since getAsString would
        // accept them.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(
                    where + ": 'geo-model." + key + "' must be a string, but " + describe(element) + " was given");
        }

        String path = element.getAsString();
        ResourceLocation id = ResourceLocation.m_135820_(path);
        if (id == null) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is not a valid resource location: \"" + path + "\"");
        }
        // The resulting id goes through the same namespace move as optionalResource.
        return defaultToOwn(id);
    }

    /**
     * Reads an optional {@code [namespace:]path} asset reference, with the same namespace fallback
     * as {@link #resource}.
     */
    @Nullable
    private static ResourceLocation optionalResource(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(
                    where + ": 'geo-model." + key + "' must be a string, but " + describe(element) + " was given");
        }

        String path = element.getAsString();
        ResourceLocation id = ResourceLocation.m_135820_(path);
        if (id == null) {
            throw new JsonParseException(where + ": 'geo-model." + key + "' is not a valid resource location: \"" + path + "\"");
        }
        return defaultToOwn(id);
    }

    /**
     * Moves a location in the {@code minecraft} namespace (including one written without a
     * namespace) into {@link #ORIGINAL_NAMESPACE}; other namespaces are kept.
     */
    private static ResourceLocation defaultToOwn(ResourceLocation id) {
        if (!"minecraft".equals(id.m_135827_())) {
            return id;
        }
        return new ResourceLocation(ORIGINAL_NAMESPACE, id.m_135815_());
    }

    @Nullable
    private static String optionalText(JsonObject json, String key, String where) {
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonParseException(
                    where + ": 'geo-model." + key + "' must be a string, but " + describe(element) + " was given");
        }
        return element.getAsString();
    }

    private static String describe(JsonElement element) {
        // Primitives are shown as their JSON text, with strings quoted. Arrays and objects are
        // shown only by class name, so large values are not dumped into the message.
        return element.isJsonPrimitive()
                ? element.getAsJsonPrimitive().toString()
                : element.getClass().getSimpleName();
    }
}
