/*
 * Sets the parallelism of the parallel controller whose ParallelControllerMenu the sender has open
 * (client to server, id 0). The value the player typed travels as a var-int; a negative one is
 * refused while encoding or decoding. On the server the controller keeps it within 1 and its tier's
 * config limit, so asking for more than the limit sets the limit.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.ParallelControllerBlockEntity;
import com.brinetec.modularmachinery.menu.ParallelControllerMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public final class ParallelControllerUpdatePacket {
    private final int parallelism;

    public ParallelControllerUpdatePacket(int parallelism) {
        if (parallelism < 0) throw new IllegalArgumentException("Invalid parallelism");
        this.parallelism = parallelism;
    }

    public ParallelControllerUpdatePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public int parallelism() { return parallelism; }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(parallelism);
    }

    public static void handle(ParallelControllerUpdatePacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> apply(context.getSender(), message));
        context.setPacketHandled(true);
    }

    private static void apply(Player sender, ParallelControllerUpdatePacket message) {
        if (!(sender instanceof ServerPlayer player)
                || !(player.f_36096_ instanceof ParallelControllerMenu menu)) return;
        ParallelControllerBlockEntity controller = menu.controller();
        // The controller must still stand at its position and the menu must still be valid for the
        // player, so a removed or replaced controller, or one out of reach, is left alone.
        if (controller == null || player.m_9236_().m_7702_(controller.m_58899_()) != controller
                || !menu.m_6875_(player)) return;
        controller.setParallelism(message.parallelism);
    }
}
