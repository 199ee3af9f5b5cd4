/*
 * Lets a player set or clear the recipe that a machine controller is locked to, from the
 * controller's open menu. The packet names the container id and the controller position it was
 * built for. The server applies it only if the sender's open menu still has that id, belongs to a
 * machine or factory controller at that position, and still passes its validity check for the
 * player. The ControllerSecurity check must also pass. A refusal is reported back as a status
 * message.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.ControllerSecurity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.menu.FactoryControllerMenu;
import com.brinetec.modularmachinery.menu.MachineControllerMenu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ControllerRecipeLockPacket(int containerId, BlockPos position, @Nullable ResourceLocation recipe) {
    public ControllerRecipeLockPacket(FriendlyByteBuf buffer) {
        // A boolean flag comes before the recipe id, so a null recipe is written as a single false
        // and read back as null.
        this(buffer.m_130242_(), buffer.m_130135_(), buffer.readBoolean() ? buffer.m_130281_() : null);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.containerId);
        buffer.m_130064_(this.position);
        buffer.writeBoolean(this.recipe != null);
        if (this.recipe != null) {
            buffer.m_130085_(this.recipe);
        }
    }

    public static void handle(ControllerRecipeLockPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> packet.apply(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private void apply(@Nullable ServerPlayer player) {
        if (player == null || player.m_5833_()) return;
        AbstractContainerMenu menu = player.f_36096_;

        // Drops packets aimed at a menu the player has since closed or replaced with another.
        if (menu.f_38840_ != this.containerId) return;

        MachineControllerBlockEntity controller;
        if (menu instanceof MachineControllerMenu m) {
            controller = m.machine();
        } else if (menu instanceof FactoryControllerMenu f) {
            controller = f.machine();
        } else {
            return;
        }

        // The position check ties the packet to the exact controller the client saw, even if the
        // container id matches.
        if (!controller.m_58899_().equals(this.position) || !menu.m_6875_(player)) return;

        // Both the first player call and ControllerSecurity.canBreak must hold. canBreak gets the
        // config switch, a player flag, the controller owner and a player value; if either fails,
        // the denied message is sent.
        if (!(player.m_36326_() && ControllerSecurity.canBreak(ModConfig.enableSecuritySystem(),
                player.m_7500_(), controller.getOwner(), player.m_20148_()))) {
            player.m_5661_(Component.m_237115_("gui.modular_machinery_reborn.recipe_lock.denied"), true);
            return;
        }

        // A false return from setLockedRecipe sends the rejected message; success sends nothing.
        if (!controller.setLockedRecipe(this.recipe)) {
            player.m_5661_(Component.m_237115_("gui.modular_machinery_reborn.recipe_lock.rejected"), true);
        }
    }
}
