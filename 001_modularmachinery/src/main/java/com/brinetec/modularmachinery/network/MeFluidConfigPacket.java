/*
 * Sets a config slot on an ME input bus through its open MeItemBusMenu: the slot can be cleared or
 * filled with an item, a fluid or a gas. The client helpers build the packets. The server handler
 * checks that the sender still has a valid input-bus menu in its own level and that the slot is 0
 * to 15, then applies the mode. An item config copies the stack the menu reports as carried,
 * taking only the count from the packet, so that item must be in hand.
 */
package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.menu.MeConfigAmount;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class MeFluidConfigPacket {
    public enum Mode { CLEAR, ITEM, FLUID, GAS }

    private final int slot;
    private final Mode mode;
    @Nullable
    private final ResourceLocation id;
    private final int amount;

    public MeFluidConfigPacket(int slot, Mode mode, @Nullable ResourceLocation id, int amount) {
        this.slot = slot;
        this.mode = mode;
        this.id = id;
        this.amount = amount;
    }

    public MeFluidConfigPacket(FriendlyByteBuf buf) {
        // The slot is one byte read as signed, so values above 127 come back negative and are
        // dropped by the slot check.
        this.slot = buf.readByte();
        int ordinal = buf.readUnsignedByte();
        // An unknown mode ordinal fails during decoding, before any work is queued.
        if (ordinal >= Mode.values().length)
            throw new IllegalArgumentException("Unknown ME config mode " + ordinal);
        this.mode = Mode.values()[ordinal];
        this.id = buf.readBoolean() ? buf.m_130281_() : null;
        this.amount = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.slot);
        buf.writeByte(this.mode.ordinal());
        buf.writeBoolean(this.id != null);
        if (this.id != null) {
            buf.m_130085_(this.id);
        }
        buf.m_130130_(this.amount);
    }

    public static void handle(MeFluidConfigPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            if (!(player.f_36096_ instanceof MeItemBusMenu busMenu) || !busMenu.isInput()) return;
            if (!busMenu.m_6875_(player) || busMenu.hatch().m_58904_() != player.m_9236_()) return;
            if (!(busMenu.hatch() instanceof MeBusAccess bus)) return;
            // Slots outside 0 to 15 are ignored silently.
            if (message.slot < 0 || message.slot >= MeItemBusMenu.CONFIG_SLOTS) return;
            switch (message.mode) {
                case CLEAR -> bus.setConfigItem(message.slot, null);
                case ITEM -> {
                    ItemStack ghost = cursorCopyFor(busMenu, message.id, message.amount);
                    if (ghost == null) return;
                    bus.setConfigItem(message.slot, ghost);
                }
                case FLUID -> {
                    if (message.id == null) return;
                    Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(message.id);
                    if (fluid == Fluids.f_76191_) return;
                    // Clamps the amount to between 1 and 72,000; for example, 0 becomes 1 and
                    // 100,000 becomes 72,000.
                    int amount = Math.max(1, Math.min(message.amount, MeConfigAmount.MAX_VOLUME));
                    // Keep the carried fluid's extra data when it matches the requested fluid.
                    FluidStack prototype = FluidUtil.getFluidContained(busMenu.m_142621_())
                            .filter(stack -> stack.getFluid() == fluid)
                            .orElseGet(() -> new FluidStack(fluid, 1));
                    // Builds a new stack from the prototype with the clamped amount, so a matching
                    // carried fluid keeps its extra data.
                    bus.setConfigFluidStack(message.slot, new FluidStack(prototype, amount));
                }
                case GAS -> {
                    // Gas configs are ignored when the bus reports no gas tanks.
                    if (message.id == null || bus.gasTanks() == null) return;
                    bus.setConfigGas(message.slot, message.id, Math.max(1, Math.min(message.amount, MeConfigAmount.MAX_VOLUME)));
                }
            }
        });
        context.setPacketHandled(true);
    }

    @Nullable
    private static ItemStack cursorCopyFor(AbstractContainerMenu menu, @Nullable ResourceLocation requested, int amount) {
        // Returns null when no id was sent, when the carried stack is empty, or when its item's
        // registry key differs from the request.
        if (requested == null) return null;
        ItemStack carried = menu.m_142621_();
        if (carried.m_41619_() || !requested.equals(
                ForgeRegistries.ITEMS.getKey(carried.m_41720_())))
            return null;
        // The count is clamped between 1 and m_41741_ of the carried stack; for example, amount
        // 200 against a limit of 64 gives 64.
        int count = Math.max(1, Math.min(amount, carried.m_41741_()));
        return carried.m_255036_(count);
    }

    public static void sendItem(int slot, ItemStack carried, boolean single) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(carried.m_41720_());
        // With single, the count is 1; otherwise it is the carried stack's full count, which the
        // server clamps again.
        int count = single ? 1 : carried.m_41613_();
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.ITEM, id, count));
    }

    public static void sendFluid(int slot, Fluid fluid, int amount) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.FLUID, id, amount));
    }

    public static void sendClear(int slot) {
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.CLEAR, null, 0));
    }

    public static void sendGas(int slot, ResourceLocation gas, long amount) {
        // The long amount is clamped before it is narrowed to int, so huge values become 72,000
        // instead of wrapping.
        int target = (int) Math.max(1L, Math.min(amount, MeConfigAmount.MAX_VOLUME));
        ModNetwork.CHANNEL.sendToServer(
                new MeFluidConfigPacket(slot, Mode.GAS, gas, target));
    }
}
