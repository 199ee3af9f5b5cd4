package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.menu.HatchGroupMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to put the open hatch into a group.
 *
 * <p>The client only names the group it wants. Whether the hatch is still open and may be
 * grouped is decided on the server.
 */
public final class HatchGroupUpdatePacket {

    private final int groupId;
    private final boolean groupInput;

    public HatchGroupUpdatePacket(int groupId, boolean groupInput) {
        this.groupId = groupId;
        this.groupInput = groupInput;
    }

    public HatchGroupUpdatePacket(FriendlyByteBuf buf) {
        // Reads groupId and then the flag, the order encode writes them.
        this.groupId = buf.m_130242_();
        this.groupInput = buf.readBoolean();
    }

    public int groupId() { return groupId; }

    public boolean groupInput() { return groupInput; }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(groupId);
        buf.writeBoolean(groupInput);
    }

    public static void handle(HatchGroupUpdatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the checks and setGroup run on the server's main thread, not the network
        // thread.
        context.enqueueWork(() -> apply(context.getSender(), message.groupId, message.groupInput));
        context.setPacketHandled(true);
    }

    /**
     * Applies the request only when the sender still has the hatch open and may use it.
     *
     * <p>{@link HatchGroupMenu#m_6875_} is the range check a normal container interaction goes
     * through, and it is evaluated against the menu's own hatch, so a packet for a block whose menu
     * the player never opened is rejected the same way.
     */
    private static void apply(Player sender, int groupId, boolean groupInput) {
        // A null or non-server sender stops here.
        if (!(sender instanceof ServerPlayer player)) {
            return;
        }
        // Only the menu the player has open counts; a closed or different menu drops the request.
        if (!(player.f_36096_ instanceof HatchGroupMenu menu)) {
            return;
        }
        MachineHatchBlockEntity hatch = menu.hatch();
        // The world must still hold this same hatch instance at its position, so a broken or
        // replaced block is rejected.
        if (player.m_9236_().m_7702_(hatch.m_58899_()) != hatch
                || !menu.m_6875_(player)
                || !hatch.canGroupInput()) {
            return;
        }
        hatch.setGroup(groupInput, groupId);
    }
}
