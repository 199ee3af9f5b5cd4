package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.network.MachineDefinitionSyncPacket;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

/**
 * Holder of the machine definitions received from the server on the client.
 *
 * <p>Everything here is derived, local state: the definitions arrive from the server, are parsed
 * here and handed to {@link MachineRegistry}; nothing is written back. Logging out throws them away.</p>
 */
public final class ClientMachines {

    private static volatile int lastReceived = 0;
    private static volatile int lastRejected = 0;

    private ClientMachines() {}

    /**
     * Installs an updated definition set. Every definition that cannot be parsed is skipped and counted,
     * and the receive summary reports both numbers.
     */
    public static void accept(Map<ResourceLocation, String> sources) {
        // Insertion order follows the sources. Entries are keyed by the parsed id, not the source
        // key, so two sources that yield the same id collapse into one, and lastReceived counts
        // distinct ids.
        Map<ResourceLocation, MachineDefinition> parsed = new LinkedHashMap<>();
        int rejected = 0;
        for (Map.Entry<ResourceLocation, String> source : sources.entrySet()) {
            MachineDefinition definition = MachineDefinitionSyncPacket.parseForClient(source.getKey(), source.getValue());
            // A null parse means the source could not be read. It is counted and skipped, so one
            // bad definition does not block the rest.
            if (definition == null) {
                rejected++;
                continue;
            }
            parsed.put(definition.id(), definition);
        }
        // Volatile so other threads see the new counts; they are set just before the registry
        // swap.
        lastReceived = parsed.size();
        lastRejected = rejected;
        // Replaces the whole client set, so an empty map leaves no client definitions.
        MachineRegistry.replaceClient(parsed);
        ModularMachineryReborn.LOGGER.info("[{}] Received {} machine definition(s){}", "modular_machinery_reborn",
                lastReceived, rejected == 0 ? "" : ", " + rejected + " could not be read and were skipped");
    }

    /** Forgets everything received so far. */
    public static void clear() {
        // Counts reset along with the registry so a summary from the last server does not outlive
        // it.
        lastReceived = 0;
        lastRejected = 0;
        MachineRegistry.clearClient();
    }

    /** Leaving the server forgets the machines that arrived from it. */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** Number of definitions received by the most recent sync. */
    public static int lastReceived() {
        return lastReceived;
    }

    /**
     * Number of definitions skipped as unreadable by the most recent sync; zero after clear().
     */
    public static int lastRejected() {
        return lastRejected;
    }
}
