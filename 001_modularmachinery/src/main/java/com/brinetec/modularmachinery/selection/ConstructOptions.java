/*
 * Holds and validates every construct-tool setting. The compact constructor checks lengths, trims
 * text, and parses the machine id, the field lists and each replacement, so any instance that
 * exists has passed these checks. read rebuilds options from the JSON that json produces and goes
 * through the same constructor, which is how settings sent by the client get validated.
 */
package com.brinetec.modularmachinery.selection;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.machine.BlockMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Immutable, validated export settings. */
public record ConstructOptions(Mode mode, StructureSelection.Operation operation, boolean ignoreAir, String states,
        String matchingNbt, String previewNbt, Format format, String machineId, String displayName,
        Map<String, String> replacements) {
    public enum Mode { SINGLE, BOX }
    /**
     * Output choice for ConstructExport.content; KUBEJS also changes the file extension.
     */
    public enum Format { FRAGMENT, JSON, KUBEJS }

    public ConstructOptions {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(format);
        // Lengths are checked before trimming, so the limits apply to the raw text.
        states = limited(states, 512);
        matchingNbt = limited(matchingNbt, 1024);
        previewNbt = limited(previewNbt, 1024);
        machineId = limited(machineId, 128);
        displayName = limited(displayName, 128);
        // A machine id that does not parse, or a display name that is blank after trimming, is
        // rejected.
        if (ResourceLocation.m_135820_(machineId) == null || displayName.isBlank()) {
            throw new IllegalArgumentException("Invalid machine ID or empty display name");
        }
        // Called only for their exceptions; the parsed lists are discarded.
        paths(states);
        paths(matchingNbt);
        paths(previewNbt);
        // Counted before keys are normalized, so keys that differ only in surrounding spaces merge
        // into one entry below, and the later value wins.
        if (replacements.size() > 16) {
            throw new IllegalArgumentException("At most 16 material substitutions");
        }
        Map<String, String> checked = new LinkedHashMap<>();
        replacements.forEach((source, replacement) -> {
            ResourceLocation id = ResourceLocation.m_135820_(limited(source, 128));
            // Each source must parse and be present in BuiltInRegistries.f_256975_.
            if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) {
                throw new IllegalArgumentException("Unknown source block: " + source);
            }
            String machineValue = limited(replacement, 256);
            // Parsed only to reject bad matcher syntax; the trimmed text is what gets stored.
            BlockMatcher.parse(machineValue);
            checked.put(id.toString(), machineValue);
        });
        // Insertion order is kept, and the stored map cannot be modified.
        replacements = Collections.unmodifiableMap(checked);
    }

    /**
     * The id "custom:machine" and the name "Custom Machine" are the placeholders that
     * ConstructSession treats as replaceable by an automatic identity.
     */
    public static ConstructOptions defaults() {
        return new ConstructOptions(Mode.SINGLE, StructureSelection.Operation.TOGGLE, true, "*", "", "",
                Format.JSON, "custom:machine", "Custom Machine", Map.of());
    }

    /**
     * Rejects null or over-long input; otherwise returns the value trimmed.
     */
    private static String limited(String value, int maximum) {
        if (value == null || value.length() > maximum) {
            throw new IllegalArgumentException("Tool option exceeds " + maximum + " characters");
        }
        return value.trim();
    }

    /**
     * Splits a comma list and keeps trailing empty parts, so "a,,b" and "a," both fail, while
     * blank input means no paths. Allows at most 64 entries, each 1 to 256 chars after trimming.
     */
    public static List<String> paths(String value) {
        if (value.isBlank()) {
            return List.of();
        }
        List<String> result = Arrays.stream(value.split(",", -1)).map(String::trim).toList();
        if (result.size() > 64 || result.stream().anyMatch(path -> path.isEmpty() || path.length() > 256)) {
            throw new IllegalArgumentException("Invalid field selection");
        }
        return result;
    }

    public JsonObject json() {
        JsonObject object = new JsonObject();
        object.addProperty("mode", mode.name());
        object.addProperty("operation", operation.name());
        object.addProperty("ignoreAir", ignoreAir);
        object.addProperty("states", states);
        object.addProperty("matchingNbt", matchingNbt);
        object.addProperty("previewNbt", previewNbt);
        object.addProperty("format", format.name());
        object.addProperty("machineId", machineId);
        object.addProperty("displayName", displayName);
        JsonObject replacementObject = new JsonObject();
        replacements.forEach(replacementObject::addProperty);
        object.add("replacements", replacementObject);
        return object;
    }

    /**
     * Every member must be present, because a missing one fails with an exception; enum names must
     * match exactly.
     */
    public static ConstructOptions read(JsonObject object) {
        Map<String, String> replacements = new LinkedHashMap<>();
        object.getAsJsonObject("replacements").entrySet()
                .forEach(entry -> replacements.put(entry.getKey(), entry.getValue().getAsString()));
        return new ConstructOptions(Mode.valueOf(object.get("mode").getAsString()),
                StructureSelection.Operation.valueOf(object.get("operation").getAsString()),
                object.get("ignoreAir").getAsBoolean(), object.get("states").getAsString(),
                object.get("matchingNbt").getAsString(), object.get("previewNbt").getAsString(),
                Format.valueOf(object.get("format").getAsString()), object.get("machineId").getAsString(),
                object.get("displayName").getAsString(), replacements);
    }
}
