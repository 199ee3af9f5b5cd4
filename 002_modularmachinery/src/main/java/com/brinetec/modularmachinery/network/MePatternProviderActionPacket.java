/*
 * Carries a work-mode change from client to server as a block position plus a raw WorkMode
 * ordinal. sendSetMode builds it on the client. encode writes, and the buffer constructor reads,
 * the position followed by a var-int ordinal in that same order. handle checks the sender's open
 * menu against the position, range-checks the ordinal, sets the mode and replies with a
 * MePatternSyncPacket.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server request to change the pattern-provider work mode. Same self-validating pattern
 * as {@code MePatternPacket}: the open menu must be a valid {@link MePatternProviderMenu}
 * for this player and pos; the updated state is synced back to the player.
 */
public final class MePatternProviderActionPacket {

    private final BlockPos pos;
    private final int modeOrdinal;

    public MePatternProviderActionPacket(BlockPos pos, int modeOrdinal) {
        this.pos = pos;
        this.modeOrdinal = modeOrdinal;
    }

    public MePatternProviderActionPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.modeOrdinal = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(modeOrdinal);
    }

    public static void handle(MePatternProviderActionPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The checks and the mode change run inside enqueueWork so that they touch the menu and
        // block entity on the main server thread, not the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!(player.f_36096_ instanceof MePatternProviderMenu menu)) return;
            if (!menu.provider().m_58899_().equals(message.pos) || !menu.m_6875_(player)) return;

            MePatternProviderBlockEntity provider = menu.provider();
            MePatternProviderBlockEntity.WorkMode[] modes =
                    MePatternProviderBlockEntity.WorkMode.values();
            // The ordinal comes straight off the wire, so a value such as -1 or modes.length would
            // throw when indexing; such a packet is dropped instead.
            if (message.modeOrdinal < 0 || message.modeOrdinal >= modes.length) return;

            provider.setWorkMode(modes[message.modeOrdinal]);
            // Echoes message.modeOrdinal, which is the mode just applied because it passed the
            // range check and indexed modes.
            MePatternSyncPacket.sendTo(player, message.pos, provider.patternsView(),
                    message.modeOrdinal);
        });
        context.setPacketHandled(true);
    }

    public static void sendSetMode(BlockPos pos, int modeOrdinal) {
        ModNetwork.CHANNEL.sendToServer(new MePatternProviderActionPacket(pos, modeOrdinal));
    }
}
