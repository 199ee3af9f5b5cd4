/*
 * Stages upgrade definition JSON bodies by file for one load cycle and remembers which upgrade
 * type ids the previous cycle declared. beginCycle must run before new files are staged: it
 * gathers ids from the "name" field of the currently staged objects, then empties the staging map.
 * Stored bodies are deep copies and files() returns a fresh map, so callers cannot alter staged
 * entries through it.
 */
package com.brinetec.modularmachinery.script;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

public final class ScriptUpgradeDefinitions {
    private static final Map<ResourceLocation, JsonElement> FILES = new LinkedHashMap<>();
    private static Set<ResourceLocation> previousTypes = Set.of();

    private ScriptUpgradeDefinitions() {}

    public static void beginCycle() {
        // Entries that are not JSON objects or lack a "name" field add no id.
        previousTypes = FILES.values().stream()
                .filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject)
                .filter(json -> json.has("name"))
                .map(json -> id(json.get("name").getAsString()))
                .collect(Collectors.toSet());
        FILES.clear();
    }

    public static ResourceLocation id(String name) {
        // A name without a colon gets the default namespace, so "speed" becomes
        // modular_machinery_reborn:speed; a name with a colon is used as it stands.
        return new ResourceLocation(name.contains(":") ? name : "modular_machinery_reborn:" + name);
    }

    public static void stage(ResourceLocation file, JsonObject body) { FILES.put(file, body.deepCopy()); }
    public static Map<ResourceLocation, JsonElement> files() { return new LinkedHashMap<>(FILES); }
    public static Set<ResourceLocation> previousTypes() { return previousTypes; }
}
