/*
 * Mirrors a provider's pattern list and work-mode ordinal from server to one client. The wire
 * layout is the position, a var-int count, that many item stacks, then the var-int mode. The
 * buffer constructor reads these fields in the same order that encode writes them. On the client,
 * handle hands the decoded packet to ClientPatternSync.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.client.ClientPatternSync;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server -> client mirror of a pattern hatch's 36-slot pattern list plus its {@link
 * com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity.WorkMode}. Sent after a
 * pattern or mode change so the viewing client re-renders; handled by {@link ClientPatternSync}.
 */
public final class MePatternSyncPacket {

    private final BlockPos pos;
    private final List<ItemStack> patterns;
    private final int workMode;

    public MePatternSyncPacket(BlockPos pos, List<ItemStack> patterns, int workMode) {
        this.pos = pos;
        // List.copyOf copies the list but not the stacks, so later slot changes made through the
        // provider's view before encoding do not reach the packet; it rejects null elements.
        this.patterns = List.copyOf(patterns);
        this.workMode = workMode;
    }

    public MePatternSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int count = buf.m_130242_();
        // The capacity is capped at 64 so that a large count read from the wire does not
        // preallocate a huge array; the loop still reads exactly count stacks.
        List<ItemStack> list = new ArrayList<>(Math.min(count, 64));
        for (int i = 0; i < count; i++) {
            list.add(buf.m_130267_());
        }
        this.patterns = list;
        this.workMode = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        // The size must come before the stacks so the decoder knows how many to read before it
        // reaches the trailing mode.
        buf.m_130130_(patterns.size());
        for (ItemStack stack : patterns) {
            buf.m_130055_(stack);
        }
        buf.m_130130_(workMode);
    }

    public BlockPos pos() { return pos; }

    public List<ItemStack> patterns() { return patterns; }

    public int workMode() { return workMode; }

    public static void handle(MePatternSyncPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The nested supplier lets DistExecutor resolve the ClientPatternSync reference only on
        // the client side, so a dedicated server never loads that client class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPatternSync.handle(message)));
        context.setPacketHandled(true);
    }

    /** Sends the current patterns and work mode for {@code pos} to one player. */
    public static void sendTo(ServerPlayer player, BlockPos pos, List<ItemStack> patterns, int workMode) {
        // PacketDistributor.PLAYER delivers only to the given player, not to every player watching
        // the block.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MePatternSyncPacket(pos, patterns, workMode));
    }
}
