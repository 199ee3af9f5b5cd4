/*
 * Sends the provider's pattern list, work mode ordinal and a buffer summary tag from the server to
 * one client, which hands the decoded packet to ClientPatternSync. sendTo builds the packet and
 * fills the summary only when the player is viewing the provider at that position. Otherwise the
 * empty tag from the field initializer is sent. encode and the buffer constructor must keep the
 * same field order.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.client.ClientPatternSync;
import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 服务端 → 客户端的 ME 样板供应仓库同步包。
 * 携带当前工作模式、样板快照列表以及缓冲摘要。
 */
public final class MePatternSyncPacket {
    private final BlockPos pos;
    private final List<ItemStack> patterns;
    private final int workMode;
    /**
     * Not final so sendTo can attach the menu summary after construction. It starts as an empty
     * tag so encode always has a tag to write.
     */
    private CompoundTag summary = new CompoundTag();

    public CompoundTag summary() { return summary.m_6426_(); }

    public MePatternSyncPacket(BlockPos pos, List<ItemStack> patterns, int workMode) {
        this.pos = pos;
        // List.copyOf snapshots the caller's list, so later changes to the provider's list do not
        // alter this packet. It throws on null elements.
        this.patterns = List.copyOf(patterns);
        this.workMode = workMode;
    }

    public MePatternSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int n = buf.m_130242_();
        // Counts outside 0 to 36 fail the decode, which also bounds the ArrayList preallocation.
        // Callers of sendTo must therefore pass at most 36 patterns, or the receiving client
        // rejects the packet.
        if (n < 0 || n > MePatternProviderBlockEntity.PATTERNS) {
            throw new IllegalArgumentException("Invalid provider pattern count");
        }
        List<ItemStack> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(buf.m_130267_());
        }
        this.patterns = list;
        this.workMode = buf.m_130242_();
        CompoundTag read = buf.m_130260_();
        // A tag read back as null becomes an empty tag, so summary() never operates on null.
        this.summary = read == null ? new CompoundTag() : read;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(patterns.size());
        for (ItemStack pattern : patterns) {
            buf.m_130055_(pattern);
        }
        buf.m_130130_(workMode);
        buf.m_130079_(summary);
    }

    public BlockPos pos() {
        return pos;
    }

    public List<ItemStack> patterns() {
        return patterns;
    }

    public int workMode() {
        return workMode;
    }

    public static void handle(MePatternSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // ClientPatternSync.handle runs only on the client dist, queued onto the main thread.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> ClientPatternSync.handle(msg))
        );
        context.setPacketHandled(true);
    }

    /** 向玩家推送样板状态；若其当前菜单属于该位置的供应仓库，附带缓冲摘要 */
    public static void sendTo(ServerPlayer player, BlockPos pos,
                              List<ItemStack> patterns, int workMode) {
        MePatternSyncPacket packet = new MePatternSyncPacket(pos, patterns, workMode);
        if (player.f_36096_ instanceof MePatternProviderMenu menu
                && menu.provider().m_58899_().equals(pos)) {
            packet.summary = menu.bufferSummary();
        }
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
