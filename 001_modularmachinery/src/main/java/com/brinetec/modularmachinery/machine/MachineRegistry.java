/*
 * The loaded machine definitions. The common set is what this side read from its own files
 * (MachineLoader publishes it whole); the client set is what the server sent (ClientMachines).
 * Each set is an immutable map swapped in one step, so readers on other threads see either the
 * old or the new set. Lookups for a client-side level prefer the client set and fall back to the
 * common one.
 */
package com.brinetec.modularmachinery.machine;

import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class MachineRegistry {
    private static volatile Map<ResourceLocation, MachineDefinition> definitions = Map.of();
    private static volatile Map<ResourceLocation, JsonElement> sources = Map.of();
    private static volatile Map<ResourceLocation, MachineDefinition> client = Map.of();

    private MachineRegistry() {}

    public static Optional<MachineDefinition> byId(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(definitions.get(id));
    }

    /** For a client-side level the client set first, then the common set. */
    public static Optional<MachineDefinition> byId(@Nullable ResourceLocation id, @Nullable BlockGetter level) {
        boolean clientSide = level instanceof Level world ? world.f_46443_ : FMLEnvironment.dist == Dist.CLIENT;
        return byId(id, clientSide);
    }

    /** With {@code clientSide} the client set first, then the common set. */
    public static Optional<MachineDefinition> byId(@Nullable ResourceLocation id, boolean clientSide) {
        if (id == null) return Optional.empty();
        if (clientSide) {
            MachineDefinition synced = client.get(id);
            if (synced != null) return Optional.of(synced);
        }
        return byId(id);
    }

    public static Collection<MachineDefinition> all() {
        return definitions.values();
    }

    public static boolean contains(@Nullable ResourceLocation id) {
        return id != null && definitions.containsKey(id);
    }

    public static int size() {
        return definitions.size();
    }

    /** The JSON each definition was read from, as written in its file. */
    public static Map<ResourceLocation, JsonElement> sources() {
        return sources;
    }

    /** Replaces the common set; {@code raw} holds the file JSON of each id. */
    public static synchronized void replace(Map<ResourceLocation, MachineDefinition> loaded,
                                            Map<ResourceLocation, JsonElement> raw) {
        definitions = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        Map<ResourceLocation, JsonElement> copy = new LinkedHashMap<>();
        raw.forEach((id, json) -> {
            if (loaded.containsKey(id)) copy.put(id, json.deepCopy());
        });
        sources = Collections.unmodifiableMap(copy);
    }

    public static Optional<MachineDefinition> clientById(@Nullable ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(client.get(id));
    }

    public static Collection<MachineDefinition> clientAll() {
        return client.values();
    }

    /** Replaces everything the client holds from the server. */
    public static void replaceClient(Map<ResourceLocation, MachineDefinition> received) {
        client = Collections.unmodifiableMap(new LinkedHashMap<>(received));
    }

    public static void clearClient() {
        client = Map.of();
    }
}
