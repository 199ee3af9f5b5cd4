/*
 * Sets one smart interface value of a machine controller from its open screen. The packet names
 * the container id and the controller position it was built for, the interface type and the new
 * value. The server applies it only if the sender's open menu still has that id, is a controller
 * menu for that position and still passes its validity check, the type is a non-blank name of at
 * most MAX_TYPE_LENGTH characters and the value is finite. The ControllerSecurity rule that guards
 * the recipe lock guards this too. The controller stores the value and posts the
 * SmartInterfaceUpdateEvent; interface_number_input requirements read it from there.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.ControllerSecurity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.menu.MachineControllerMenu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record SmartInterfaceUpdatePacket(int containerId, BlockPos position, String type, float value) {
    public static final int MAX_TYPE_LENGTH = 64;

    public SmartInterfaceUpdatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130135_(), buffer.m_130136_(MAX_TYPE_LENGTH), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.containerId);
        buffer.m_130064_(this.position);
        buffer.m_130072_(this.type, MAX_TYPE_LENGTH);
        buffer.writeFloat(this.value);
    }

    public static void handle(SmartInterfaceUpdatePacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> packet.apply(ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private void apply(@Nullable ServerPlayer player) {
        if (player == null || player.m_5833_()) return;
        AbstractContainerMenu menu = player.f_36096_;
        if (menu.f_38840_ != this.containerId || !(menu instanceof MachineControllerMenu controllerMenu)) return;
        MachineControllerBlockEntity controller = controllerMenu.machine();
        if (controller == null || !controller.m_58899_().equals(this.position) || !menu.m_6875_(player)) return;
        if (type == null || type.isBlank() || type.length() > MAX_TYPE_LENGTH || !Float.isFinite(value)) return;
        if (!(player.m_36326_() && ControllerSecurity.canBreak(ModConfig.enableSecuritySystem(),
                player.m_7500_(), controller.getOwner(), player.m_20148_()))) {
            player.m_5661_(Component.m_237115_("gui.modular_machinery_reborn.smart_interface.denied"), true);
            return;
        }
        controller.setSmartInterfaceValue(type, value);
    }
}
