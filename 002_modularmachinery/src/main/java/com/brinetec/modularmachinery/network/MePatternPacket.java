package com.brinetec.modularmachinery.network;

import appeng.crafting.pattern.AEPatternDecoder;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server request to set or clear a single pattern-provider slot. Server-authoritative
 * and self-validating: the menu must be a live {@link MePatternProviderMenu} for the player/pos,
 * the slot must be a pattern slot, and for a {@code set} the carried stack must be an AE2
 * encoded pattern; the server uses the carried stack, not the one sent by the client.
 */
public final class MePatternPacket {

    private final BlockPos pos;
    private final int slot; // pattern slot 0..35
    @Nullable
    private final ItemStack pattern; // null = clear

    public MePatternPacket(BlockPos pos, int slot, @Nullable ItemStack pattern) {
        this.pos = pos;
        this.slot = slot;
        this.pattern = pattern;
    }

    /**
     * Read order must match encode: pos, slot byte, presence flag, optional stack.
     */
    public MePatternPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.slot = buf.readByte();
        // For a set, only the presence of this stack matters. The handler places the server-side
        // carried stack instead.
        this.pattern = buf.readBoolean() ? buf.m_130267_() : null;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeByte(slot);
        buf.writeBoolean(pattern != null);
        if (pattern != null) buf.m_130055_(pattern);
    }

    public static void handle(MePatternPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ModularMachineryReborn.LOGGER.info(
                    "[MM-PP] packet received: pos={} slot={} pattern={}",
                    message.pos, message.slot, message.pattern);
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!(player.f_36096_ instanceof MePatternProviderMenu menu)) return;
            // The open menu must be for this exact pos and still valid for the player, so a stale
            // or mismatched pos is dropped.
            if (!menu.provider().m_58899_().equals(message.pos) || !menu.m_6875_(player)) return;

            MePatternProviderBlockEntity provider = menu.provider();
            // The provider has 36 pattern slots, indices 0 to 35.
            if (message.slot < 0 || message.slot >= MePatternProviderBlockEntity.PATTERNS) return;

            // Set = one unit of the carried stack goes into the slot; Clear = the slot's pattern
            // moves onto the cursor.
            ItemStack carried = player.f_36096_.m_142621_();

            ItemStack previous = provider.getPatternAt(message.slot);

            if (message.pattern == null) {
                // clear — only onto an empty cursor
                if (!previous.m_41619_() && carried.m_41619_()) {
                    provider.setPattern(message.slot, ItemStack.f_41583_);
                    player.f_36096_.m_142503_(previous);
                    player.f_36096_.m_38946_();
                }
            } else {
                // set — carried must be a valid AE2 encoded pattern; we take a single unit
                if (carried.m_41619_() || !AEPatternDecoder.INSTANCE.isEncodedPattern(carried)) {
                    ModularMachineryReborn.LOGGER.info(
                            "[MM-PP] REJECTED: carried is not an encoded pattern: {}", carried);
                    return;
                }
                // replacing an existing pattern swaps it onto the cursor, so only a single carried unit
                if (!previous.m_41619_() && carried.m_41613_() != 1) return;
                // Exactly one unit goes into the slot. Carrying 3 into an empty slot leaves 2 on
                // the cursor. Carrying 1 onto an occupied slot puts the old pattern on the cursor.
                provider.setPattern(message.slot, carried.m_255036_(1));
                // This works on a copy, so the carried stack is not shrunk in place before the
                // cursor is replaced.
                ItemStack remaining = carried.m_41777_();
                remaining.m_41774_(1);
                player.f_36096_.m_142503_(previous.m_41619_() ? remaining : previous);
                player.f_36096_.m_38946_();
            }
            // Runs after every clear, even one that changed nothing, and after every accepted set,
            // so the client redraws from server state. Rejected sets and failed guards return
            // before this and send no sync.
            MePatternSyncPacket.sendTo(player, message.pos, provider.patternsView(),
                    provider.workMode().ordinal());
        });
        context.setPacketHandled(true);
    }

    public static void sendSet(BlockPos pos, int slot, ItemStack carried) {
        ModNetwork.CHANNEL.sendToServer(new MePatternPacket(pos, slot, carried));
    }

    public static void sendClear(BlockPos pos, int slot) {
        ModNetwork.CHANNEL.sendToServer(new MePatternPacket(pos, slot, null));
    }
}
