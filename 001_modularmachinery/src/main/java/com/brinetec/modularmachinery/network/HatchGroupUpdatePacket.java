/*
 * Changes a hatch's group id, its group-input flag, or both, through its open HatchGroupMenu. An
 * operation bitmask records which values the packet carries, and only those are written and read.
 * The public constructor sends both values, while setGroupId and setEnabled each send one. On the
 * server, a value that was not carried is filled in from the hatch's current state before setGroup
 * runs, so a one-field packet leaves the other field unchanged.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.menu.HatchGroupMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public final class HatchGroupUpdatePacket {
    // Operation bit flags: which of the two values the packet carries.
    private static final int GROUP_ID = 1;
    private static final int ENABLED = 2;
    /**
     * BOTH is 3, so the only valid operations are 1, 2 and 3.
     */
    private static final int BOTH = GROUP_ID | ENABLED;

    private final int operation;
    private final int groupId;
    private final boolean groupInput;

    public HatchGroupUpdatePacket(int groupId, boolean groupInput) {
        this(BOTH, groupId, groupInput);
    }

    private HatchGroupUpdatePacket(int operation, int groupId, boolean groupInput) {
        // Rejects operation 0 or anything above 3, and rejects a negative group id whenever the
        // group id is carried. The decoding path also goes through this check, so a malformed
        // packet throws while it is being read.
        if (operation < GROUP_ID || operation > BOTH || ((operation & GROUP_ID) != 0 && groupId < 0))
            throw new IllegalArgumentException("Invalid hatch group operation");
        this.operation = operation;
        this.groupId = groupId;
        this.groupInput = groupInput;
    }

    public HatchGroupUpdatePacket(FriendlyByteBuf buf) {
        // readUnsignedByte yields 0 to 255; any value outside 1 to 3 fails in the validating
        // constructor.
        this(buf.readUnsignedByte(), buf);
    }

    private HatchGroupUpdatePacket(int operation, FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the group id is read before the boolean,
        // matching encode. For example, operation 2 reads only a boolean and stores groupId 0.
        this(operation,
                (operation & GROUP_ID) != 0 ? buf.m_130242_() : 0,
                (operation & ENABLED) != 0 && buf.readBoolean());
    }

    public static HatchGroupUpdatePacket setGroupId(int groupId) {
        return new HatchGroupUpdatePacket(GROUP_ID, groupId, false);
    }

    public static HatchGroupUpdatePacket setEnabled(boolean enabled) {
        return new HatchGroupUpdatePacket(ENABLED, 0, enabled);
    }

    public int groupId() { return groupId; }
    public boolean groupInput() { return groupInput; }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(operation);
        if ((operation & GROUP_ID) != 0) buf.m_130130_(groupId);
        if ((operation & ENABLED) != 0) buf.writeBoolean(groupInput);
    }

    public static void handle(HatchGroupUpdatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> apply(context.getSender(), message));
        context.setPacketHandled(true);
    }

    private static void apply(Player sender, HatchGroupUpdatePacket message) {
        if (!(sender instanceof ServerPlayer player)
                || !(player.f_36096_ instanceof HatchGroupMenu menu)) return;
        MachineHatchBlockEntity hatch = menu.hatch();
        // The hatch must still be the block entity at its own position, so a removed or replaced
        // hatch is ignored. The menu must still be valid for the player, and the hatch must allow
        // group input.
        if (hatch == null || player.m_9236_().m_7702_(hatch.m_58899_()) != hatch
                || !menu.m_6875_(player) || !hatch.canGroupInput()) return;
        // For example, setEnabled(true) builds operation 2, so groupInput becomes true while the
        // hatch keeps its existing groupId.
        hatch.setGroup((message.operation & ENABLED) != 0 ? message.groupInput : hatch.isGroupInput(),
                (message.operation & GROUP_ID) != 0 ? message.groupId : hatch.groupId());
    }
}
