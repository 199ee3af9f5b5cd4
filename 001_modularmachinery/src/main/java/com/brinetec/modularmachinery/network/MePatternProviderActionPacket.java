/*
 * Carries one client request for the pattern provider at a block position: an action code plus a
 * single int. That int means a mode ordinal, a group or a page, depending on the action.
 * sendAction and sendSetMode build the packet and send it. The byte-buffer constructor and encode
 * share the field order pos, action, data. On the server thread, handle accepts the request only
 * when the sender's open menu is a MePatternProviderMenu for that same position. It then
 * dispatches on the action and answers with a MePatternSyncPacket, so the client panel shows the
 * result.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.network.NetworkEvent;

/**
 * 客户端发往服务器的 ME 样板供应仓库操作。
 * <ul>
 *   <li>action 0：设置工作模式，data=新模式ordinal</li>
 *   <li>action 1：请求返还全部已缓存物品</li>
 *   <li>action 2：设置样板分组</li>
 *   <li>action 3：用手持容器操作手动流体槽</li>
 *   <li>action 4：切换缓冲分页</li>
 * </ul>
 */
public final class MePatternProviderActionPacket {
    private final BlockPos pos;
    private final int data;
    /**
     * Not final and not set by either public constructor, so sendAction can set it after
     * construction. When left unset it stays 0, which is the set-mode action.
     */
    private int action;

    public MePatternProviderActionPacket(BlockPos pos, int data) {
        this.pos = pos;
        this.data = data;
    }

    /**
     * Reads the fields in exactly the order encode writes them; swapping any two would misread
     * every packet.
     */
    public MePatternProviderActionPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.action = buf.m_130242_();
        this.data = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(action);
        buf.m_130130_(data);
    }

    public static void handle(MePatternProviderActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // All checks and state changes run inside enqueueWork, on the server thread rather than
        // the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!(player.f_36096_ instanceof MePatternProviderMenu menu)) return;
            // Drops a packet whose position differs from the open menu's provider, so a client can
            // only act on the block whose menu it has open.
            if (!menu.provider().m_58899_().equals(msg.pos)) return;
            if (!menu.m_6875_(player)) return;
            MePatternProviderBlockEntity provider = menu.provider();
            if (msg.action == 0) {
                MePatternProviderBlockEntity.WorkMode[] modes = MePatternProviderBlockEntity.WorkMode.values();
                // Out-of-range ordinals are dropped without any sync; with N modes, only 0 to N-1
                // reach setWorkMode.
                if (msg.data < 0 || msg.data >= modes.length) return;
                provider.setWorkMode(modes[msg.data]);
            } else if (msg.action == 1) {
                provider.storage().requestReturnAll();
            } else if (msg.action == 2) {
                provider.storage().setGroup(msg.data);
            } else if (msg.action == 3) {
                // No fluid exchange happens while the storage reports pending; this return and the
                // carried-stack return below both skip the final sync.
                if (provider.storage().pending()) return;
                ItemStack carried = menu.m_142621_();
                if (carried.m_41619_()) return;
                // 优先排空容器，其次装满容器
                PlayerMainInvWrapper inv = new PlayerMainInvWrapper(player.m_150109_());
                // Integer.MAX_VALUE puts no cap on the amount moved, and the final true performs
                // the transfer instead of only simulating it.
                FluidActionResult result = FluidUtil.tryEmptyContainerAndStow(
                        carried, provider.storage().manualFluid, inv, Integer.MAX_VALUE, player, true);
                if (!result.isSuccess()) {
                    result = FluidUtil.tryFillContainerAndStow(
                            carried, provider.storage().manualFluid, inv, Integer.MAX_VALUE, player, true);
                }
                if (result.isSuccess()) {
                    // Only a successful transfer replaces the stack held by the menu. The message
                    // below is sent either way, with a key ending in success or failed.
                    menu.m_142503_(result.getResult());
                }
                player.m_5661_(Component.m_237115_(
                        "gui.modular_machinery_reborn.mepatternprovider.fluid."
                                + (result.isSuccess() ? "success" : "failed")), true);
            } else if (msg.action == 4) {
                menu.setBufferPage(msg.data);
            } else {
                // Unknown action codes end here, so they produce no sync packet.
                return;
            }
            // 操作完成后立即刷新样板表面板状态
            MePatternSyncPacket.sendTo(player, msg.pos, provider.patternsView(), provider.workMode().ordinal());
        });
        context.setPacketHandled(true);
    }

    /** 客户端发送任意操作及其附加数据 */
    public static void sendAction(BlockPos pos, int action, int data) {
        MePatternProviderActionPacket packet = new MePatternProviderActionPacket(pos, data);
        packet.action = action;
        ModNetwork.CHANNEL.sendToServer(packet);
    }

    /** 客户端发送设模式操作 */
    public static void sendSetMode(BlockPos pos, int modeOrdinal) {
        // Relies on action defaulting to 0, so this behaves the same as sendAction(pos, 0,
        // modeOrdinal).
        ModNetwork.CHANNEL.sendToServer(new MePatternProviderActionPacket(pos, modeOrdinal));
    }
}
