package com.brinetec.modularmachinery.network;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client -> server: edit an ME fluid/item bus config ghost slot. Items ride as a registry id +
 * a count; fluids ride as a registry id + an mB amount. The server resolves the id and clamps
 * the count/amount before applying it.
 */
public final class MeFluidConfigPacket {

    public enum Mode { CLEAR, ITEM, FLUID }

    private final int slot;
    private final Mode mode;
    /** Item/fluid registry id; null for {@link Mode#CLEAR}. */
    @Nullable
    private final ResourceLocation id;
    /** Item count or fluid millibuckets, server-clamped; ignored for clear. */
    private final int amount;

    public MeFluidConfigPacket(int slot, Mode mode, @Nullable ResourceLocation id, int amount) {
        this.slot = slot;
        this.mode = mode;
        this.id = id;
        this.amount = amount;
    }

    /**
     * Field order must match encode: slot byte, mode byte, id presence flag, optional id, amount.
     * The slot is read as a signed byte and only range-checked in the handler.
     */
    public MeFluidConfigPacket(FriendlyByteBuf buf) {
        this.slot = buf.readByte();
        this.mode = Mode.values()[buf.readByte()];
        this.id = buf.readBoolean() ? buf.m_130281_() : null;
        this.amount = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(slot);
        buf.writeByte(mode.ordinal());
        buf.writeBoolean(id != null);
        if (id != null) buf.m_130085_(id);
        buf.m_130130_(amount);
    }

    public static void handle(MeFluidConfigPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Acts only while this player has an input ME item bus menu open, so a packet for a
            // closed or output bus does nothing.
            if (!(player.f_36096_ instanceof MeItemBusMenu menu) || !menu.isInput()) return;
            MachineHatchBlockEntity hatch = menu.hatch();
            if (!(hatch instanceof MeBusAccess access)) return;
            // The config has 16 ghost slots, indices 0 to 15.
            if (message.slot < 0 || message.slot >= MeItemBusMenu.CONFIG_SLOTS) return;

            switch (message.mode) {
                case CLEAR -> access.setConfigItem(message.slot, null);
                case ITEM -> {
                    if (message.id == null) return;
                    ItemStack proto = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(message.id));
                    if (proto.m_41619_()) return; // unknown id / not an item
                    // Clamped to at least 1 and at most the prototype's limit: an amount of 0 or
                    // below becomes 1.
                    int count = Math.max(1, Math.min(message.amount, proto.m_41741_()));
                    // A fresh stack is built from the resolved item so only the item and the
                    // clamped count are stored.
                    access.setConfigItem(message.slot, new ItemStack(proto.m_41720_(), count));
                }
                case FLUID -> {
                    if (message.id == null) return;
                    Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(message.id);
                    if (fluid == Fluids.f_76191_) return; // unknown id
                    // Clamped to 1..72000 mB: 100000 becomes 72000, and 0 becomes 1.
                    int amount = Math.max(1, Math.min(message.amount, 72000));
                    access.setConfigFluid(message.slot, fluid, amount);
                }
            }
        });
        // Marked handled right away. The queued work runs later on the server thread.
        context.setPacketHandled(true);
    }

    /** Send a carried item into {@code slot} (1 unit, or the carried stack's count). */
    public static void sendItem(int slot, ItemStack carried, boolean single) {
        // The id comes from the Forge item registry, and the server resolves it through the
        // built-in item registry.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(carried.m_41720_());
        int count = single ? 1 : carried.m_41613_();
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.ITEM, id, count));
    }

    /** Send a fluid config entry with an mB {@code amount}. */
    public static void sendFluid(int slot, Fluid fluid, int amount) {
        ResourceLocation id = BuiltInRegistries.f_257020_.m_7981_(fluid);
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.FLUID, id, amount));
    }

    public static void sendClear(int slot) {
        // The null id and the 0 amount are never read for CLEAR.
        ModNetwork.CHANNEL.sendToServer(new MeFluidConfigPacket(slot, Mode.CLEAR, null, 0));
    }
}
