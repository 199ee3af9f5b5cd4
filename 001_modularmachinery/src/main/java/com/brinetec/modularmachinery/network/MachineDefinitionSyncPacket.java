/*
 * Sends every machine definition's JSON source from the server to clients, as a map from id to
 * JSON text. snapshot builds this map from the registry. It prefers each definition's own
 * synchronization source and otherwise derives one from the definition's raw source JSON;
 * definitions with neither are left out, with a warning. The sending constructor and snapshot both
 * enforce a per-entry limit and a total size limit, and the decoding constructor enforces them
 * again while reading. On the client the map goes to ClientMachines.accept, and parseForClient
 * turns a single entry back into a MachineDefinition.
 */
package com.brinetec.modularmachinery.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.client.ClientMachines;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.machine.MachineSchema;

import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MachineDefinitionSyncPacket {
    /**
     * Limits the initial map capacity, so a large declared count cannot make the reader allocate a
     * huge table before any entry has been read.
     */
    private static final int INITIAL_CAPACITY_CAP = 1024;
    /**
     * Each JSON entry may hold at most 1048576 characters, and the whole packet at most
     * MAX_PACKET_BYTES bytes.
     */
    private static final int MAX_JSON_LENGTH = 1048576;
    private static final int MAX_PACKET_BYTES = 2 * 1024 * 1024;

    private final Map<ResourceLocation, String> definitions;

    public MachineDefinitionSyncPacket(Map<ResourceLocation, String> definitions) {
        validateSnapshot(definitions);
        // Map.copyOf makes the stored map immutable and rejects null keys or values, but its
        // iteration order is unspecified, so encode may write entries in any order.
        this.definitions = Map.copyOf(definitions);
    }

    public MachineDefinitionSyncPacket(FriendlyByteBuf buf) {
        int size = buf.readInt();
        // A negative count, or one above 524288, is rejected before any entry is read.
        if (size < 0 || size > 524288)
            throw new DecoderException("Invalid machine definition count");
        int start = buf.readerIndex();
        Map<ResourceLocation, String> read = new LinkedHashMap<>(Math.max(0, Math.min(size, INITIAL_CAPACITY_CAP)));
        for (int index = 0; index < size; index++) {
            // An id that cannot be parsed yields null. This is checked only after the JSON has
            // been read, and the decoder then throws with the entry index.
            ResourceLocation id = ResourceLocation.m_135820_(buf.m_130277_());
            String json = buf.m_130136_(MAX_JSON_LENGTH);
            if (id == null) throw new DecoderException(
                    "Machine definition sync carried an unreadable id at entry " + index);
            read.put(id, json);
            // The running total counts the bytes consumed since the count, plus the 4-byte count
            // itself, matching validateSnapshot's starting value. For example, after entries that
            // consumed 2,097,150 bytes, 2,097,150 + 4 exceeds 2,097,152 and decoding stops.
            if (buf.readerIndex() - start + Integer.BYTES > MAX_PACKET_BYTES)
                throw new DecoderException("Machine definition snapshot exceeds 2MiB");
        }
        // The copy drops the LinkedHashMap's insertion order.
        definitions = Map.copyOf(read);
    }

    public Map<ResourceLocation, String> definitions() {
        return definitions;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(definitions.size());
        for (Map.Entry<ResourceLocation, String> entry : definitions.entrySet()) {
            buf.m_130070_(entry.getKey().toString());
            buf.m_130072_(entry.getValue(), MAX_JSON_LENGTH);
        }
    }

    public static void handle(MachineDefinitionSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientMachines.accept(message.definitions())));
        context.setPacketHandled(true);
    }

    public static Map<ResourceLocation, String> snapshot() {
        return snapshot(MachineRegistry.all(), MachineRegistry.sources());
    }

    public static Map<ResourceLocation, String> snapshot(
            Collection<MachineDefinition> definitions,
            Map<ResourceLocation, JsonElement> sources) {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        for (MachineDefinition definition : definitions) {
            JsonObject adopted = definition.synchronizationSource();
            JsonElement raw = sources.get(definition.id());
            // The definition's own source always wins; the raw JSON is converted only when the
            // definition has none, and an empty map is passed as the second argument.
            if (adopted == null && raw != null) {
                adopted = MachineSchema.synchronizationSource(
                        raw.getAsJsonObject(), Map.of(), definition);
            }
            if (adopted != null) out.put(definition.id(), adopted.toString());
        }
        // For example, with 10 definitions of which 8 produced a source, missing is 2 and the
        // warning reports 2.
        int missing = definitions.size() - out.size();
        if (missing > 0) {
            ModularMachineryReborn.LOGGER.warn(
                    "[{}] {} machine definition(s) have no source JSON and cannot be sent to clients; they will be missing there. "
                            + "Definitions constructed directly (rather than parsed from JSON) cannot be synchronised.",
                    "modular_machinery_reborn", missing);
        }
        // An oversized registry throws IllegalArgumentException here, before any packet is built.
        validateSnapshot(out);
        return out;
    }

    private static void validateSnapshot(Map<ResourceLocation, String> definitions) {
        // Starts at 4 bytes for the count that encode writes first.
        long bytes = Integer.BYTES;
        for (Map.Entry<ResourceLocation, String> entry : definitions.entrySet()) {
            // The limit is checked in characters, but the total counts UTF-8 bytes, so multibyte
            // text uses up the 2 MiB budget faster. For example, id "a:b" with a 100-byte JSON
            // string adds 10 + 3 + 100 = 113.
            if (entry.getValue().length() > MAX_JSON_LENGTH)
                throw new IllegalArgumentException(entry.getKey()
                        + " synchronization JSON exceeds 1MiB characters");
            // Worst-case VarInt length prefixes for the id and the JSON string.
            bytes += 10L
                    + entry.getKey().toString().getBytes(StandardCharsets.UTF_8).length
                    + entry.getValue().getBytes(StandardCharsets.UTF_8).length;
            if (bytes > MAX_PACKET_BYTES)
                throw new IllegalArgumentException("Machine definition snapshot exceeds 2MiB");
        }
    }

    @Nullable
    public static MachineDefinition parse(
            ResourceLocation id, String json, boolean strict) {
        // Any exception from JSON parsing or MachineSchema.read is logged and turned into null, so
        // one bad entry loses only that definition.
        try {
            JsonElement element = JsonParser.parseString(json);
            return MachineSchema.read(
                    element, "synced '" + id + "'", Map.of(), strict);
        } catch (Exception exception) {
            ModularMachineryReborn.LOGGER.error(
                    "[{}] Failed to read the synced machine definition {}",
                    "modular_machinery_reborn", id, exception);
            return null;
        }
    }

    /**
     * Client-side parsing passes false as the strict argument to MachineSchema.read.
     */
    public static final boolean CLIENT_PARSE_STRICT = false;

    @Nullable
    public static MachineDefinition parseForClient(ResourceLocation id, String json) {
        return parse(id, json, CLIENT_PARSE_STRICT);
    }
}
