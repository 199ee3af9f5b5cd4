package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.ModularMachineryReborn;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Distributes machine definitions to clients when a datapack sync happens.
 *
 * <p>The packet is composed from {@link MachineDefinitionSyncPacket#snapshot} and sent to the
 * joining player when the event names one, otherwise to all clients.
 */
public final class MachineDefinitionSync {

    private MachineDefinitionSync() {}

    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // One snapshot and one packet serve both branches, and its size is what the log reports.
        Map<ResourceLocation, String> payload = MachineDefinitionSyncPacket.snapshot();
        MachineDefinitionSyncPacket packet = new MachineDefinitionSyncPacket(payload);

        // getPlayer is null when the sync covers every player, such as after a datapack reload.
        ServerPlayer target = event.getPlayer();
        if (target != null) {
            // A player just logged in: they receive the definitions.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> target),
                    packet);
        } else {
            // No single player: all players receive the updated definitions.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.ALL.noArg(),
                    packet);
        }

        // Logged at info once per sync event.
        ModularMachineryReborn.LOGGER.info("[{}] Sent {} machine definition(s) to {}",
                "modular_machinery_reborn",
                payload.size(),
                target != null ? target.m_7755_().getString() : "all clients");
    }
}
