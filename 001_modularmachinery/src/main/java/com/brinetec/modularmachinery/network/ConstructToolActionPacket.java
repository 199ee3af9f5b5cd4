/*
 * Carries a construct-tool action from a client to the server, tagged with a dimension id, a
 * revision number and an options string. The buffer constructor reads the fields in exactly the
 * order encode writes them. handle defers the work to the server thread, where
 * ConstructToolService.handle receives the sender, action, revision and options.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.selection.ConstructToolService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ConstructToolActionPacket(ResourceLocation dimension, ConstructToolService.Action action,
                                        long revision, String options) {
    public ConstructToolActionPacket(FriendlyByteBuf buf) {
        // Read order must mirror encode: dimension, then action, then revision, then options,
        // capped at 16384 characters, the same cap that encode passes.
        this(buf.m_130281_(), buf.m_130066_(ConstructToolService.Action.class), buf.readLong(),
                buf.m_130136_(16384));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.m_130068_(action);
        buf.writeLong(revision);
        buf.m_130072_(options, 16384);
    }

    public static void handle(ConstructToolActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Ignore actions aimed at a dimension the sender is no longer in.
            if (player == null || !player.m_9236_().m_46472_().m_135782_().equals(packet.dimension())) {
                return;
            }
            ConstructToolService.handle(player, packet.action(), packet.revision(), packet.options());
        });
        // The packet is marked handled at once, while the queued lambda runs later on the main
        // thread.
        context.setPacketHandled(true);
    }
}
