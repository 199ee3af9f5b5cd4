/*
 * The machine definitions startup scripts registered (MachineRegistryEvents), as JSON by machine id.
 * MachineLoader reads them after the folder's files at every scan, by the same rules, so they are
 * published, synced and given controllers as the files are. Stored bodies are deep copies.
 */
package com.brinetec.modularmachinery.script;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class ScriptMachineDefinitions {
    private static final Map<ResourceLocation, JsonObject> MACHINES = new LinkedHashMap<>();

    private ScriptMachineDefinitions() {}

    /** A later registration of the same id replaces the earlier one. */
    public static synchronized void stage(ResourceLocation id, JsonObject json) { MACHINES.put(id, json.deepCopy()); }
    public static synchronized Map<ResourceLocation, JsonObject> machines() { return new LinkedHashMap<>(MACHINES); }
}
