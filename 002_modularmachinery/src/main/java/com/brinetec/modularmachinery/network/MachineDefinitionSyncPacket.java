package com.brinetec.modularmachinery.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.client.ClientMachines;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineSchema;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries the registered machine definitions from the server to its clients.
 *
 * <p>The payload is a {@code ResourceLocation} to JSON {@code String} map. The JSON is
 * re-read on the client through {@link MachineSchema}, so both sides interpret the definition
 * the same way.
 */
public final class MachineDefinitionSyncPacket {

    /**
     * Ceiling on the initial capacity of the incoming map.
     *
     * <p>{@link LinkedHashMap} grows as entries are added, so the received count is never
     * trusted to size an allocation.
     */
    private static final int INITIAL_CAPACITY_CAP = 1 << 10;

    /** Longest accepted machine definition JSON, in characters, on both the write and the read side. */
    private static final int MAX_JSON_LENGTH = 1 << 20;

    /** Strict mode used when the client reads a synced definition. */
    public static final boolean CLIENT_PARSE_STRICT = false;

    private final Map<ResourceLocation, String> definitions;

    public MachineDefinitionSyncPacket(Map<ResourceLocation, String> definitions) {
        // Map.copyOf gives an unmodifiable map and throws on a null key or value; it does not keep
        // iteration order.
        this.definitions = Map.copyOf(definitions);
    }

    public MachineDefinitionSyncPacket(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // Clamped between 0 and 1024: a count of 1,000,000 starts at 1024, and a negative count
        // starts at 0 and the loop below never runs.
        Map<ResourceLocation, String> readDefinitions =
                new LinkedHashMap<>(Math.max(0, Math.min(size, INITIAL_CAPACITY_CAP)));
        // Each entry is read as id string and then JSON, matching encode.
        for (int i = 0; i < size; i++) {
            ResourceLocation id = ResourceLocation.m_135820_(buf.m_130277_());
            // Read the JSON string unconditionally: even when the id turns out to be unusable,
            // the read cursor must move past this entry to stay in sync with the writer.
            String json = buf.m_130136_(MAX_JSON_LENGTH);
            if (id == null) {
                // An unreadable id means the stream is out of step with the writer; fail the decode.
                throw new DecoderException("Machine definition sync carried"
                        + " an unreadable id at entry " + i);
            }
            // A repeated id overwrites the earlier entry, so the last one read wins.
            readDefinitions.put(id, json);
        }
        this.definitions = Map.copyOf(readDefinitions);
    }

    public Map<ResourceLocation, String> definitions() {
        return definitions;
    }

    public void encode(FriendlyByteBuf buf) {
        // Count first, then id and JSON per entry; the JSON write uses the same 1,048,576
        // character ceiling the reader enforces.
        buf.writeInt(definitions.size());
        for (Map.Entry<ResourceLocation, String> entry : definitions.entrySet()) {
            buf.m_130070_(entry.getKey().toString());
            buf.m_130072_(entry.getValue(), MAX_JSON_LENGTH);
        }
    }

    /** Client-only; the definitions are handed to {@link ClientMachines} on the main thread. */
    public static void handle(MachineDefinitionSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor limits the call into ClientMachines to the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMachines.accept(message.definitions())));
        context.setPacketHandled(true);
    }

    /**
     * The source JSON of every registered definition, ready to be sent to a player.
     *
     * <p>Definitions without source JSON cannot be sent; their count is logged as a warning
     * instead of being omitted silently.
     */
    public static Map<ResourceLocation, String> snapshot() {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : MachineRegistry.sources().entrySet()) {
            // Each source is turned back into a string with JsonElement toString.
            out.put(entry.getKey(), entry.getValue().toString());
        }
        // For example, 10 registered definitions with 8 sources give 2 missing; a negative result
        // logs nothing.
        int missing = MachineRegistry.size() - out.size();
        if (missing > 0) {
            ModularMachineryReborn.LOGGER.warn("[{}] {} machine definition(s) have no source JSON"
                    + " and cannot be sent to clients; they will be missing there. Definitions"
                    + " constructed directly (rather than parsed from JSON) cannot be synchronised.",
                    "modular_machinery_reborn", missing);
        }
        return out;
    }

    /**
     * Reads a single synced definition, or {@code null} when it cannot be read.
     *
     * <p>{@code strict} is handed to {@link MachineSchema#read}; failures are logged.
     */
    @Nullable
    public static MachineDefinition parse(ResourceLocation id, String json, boolean strict) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // Map.of() passes an empty map as the third argument.
            return MachineSchema.read(element, "synced '" + id + "'", Map.of(), strict);
        } catch (Exception e) {
            // One broken definition must not cause the rest to be lost.
            ModularMachineryReborn.LOGGER.error("[{}] Failed to read the synced machine definition {}",
                    "modular_machinery_reborn", id, e);
            // Returning null lets the caller skip just this entry.
            return null;
        }
    }

    /** Client-side reading of a synced definition, always in lenient mode. */
    @Nullable
    public static MachineDefinition parseForClient(ResourceLocation id, String json) {
        // CLIENT_PARSE_STRICT is false, so client reads are always lenient.
        return parse(id, json, CLIENT_PARSE_STRICT);
    }
}
