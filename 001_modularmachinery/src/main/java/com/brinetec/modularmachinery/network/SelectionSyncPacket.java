/*
 * Sends a player's construct-tool selection from the server to that player's client: the dimension
 * it was made in and the selected positions, each as one packed long. The client stores it in
 * ClientSelection, where SelectionHighlight reads it to outline the blocks. A count beyond the
 * selection limit is refused on decode before anything is allocated.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.client.ClientSelection;
import com.brinetec.modularmachinery.selection.StructureSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record SelectionSyncPacket(ResourceLocation dimension, List<BlockPos> positions) {
    public SelectionSyncPacket {
        positions = List.copyOf(positions);
    }

    public SelectionSyncPacket(FriendlyByteBuf buf) {
        this(buf.m_130281_(), readPositions(buf));
    }

    private static List<BlockPos> readPositions(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > StructureSelection.MAX_BLOCKS) {
            throw new IllegalStateException("Selection size out of range: " + count);
        }
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(BlockPos.m_122022_(buf.m_130258_()));
        }
        return positions;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.m_130130_(positions.size());
        for (BlockPos pos : positions) {
            buf.m_130103_(pos.m_121878_());
        }
    }

    public static void handle(SelectionSyncPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSelection.set(packet.dimension(), packet.positions())));
        context.setPacketHandled(true);
    }

    /** Sends the positions, tagged with the dimension the player is in now. */
    public static void sendTo(ServerPlayer player, List<BlockPos> positions) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SelectionSyncPacket(player.m_9236_().m_46472_().m_135782_(), positions));
    }
}
