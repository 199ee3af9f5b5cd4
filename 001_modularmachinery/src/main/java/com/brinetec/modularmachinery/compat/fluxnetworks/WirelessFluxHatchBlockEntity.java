/*
 * Machine energy hatch that also joins a Flux Networks network: the input variant is a point and
 * the output a plug, both buffering in a LongEnergyStorage sized and rate-limited by the hatch
 * tier. The buffer is exposed through an EnergyPort as the Forge energy capability and, via
 * OptionalEnergy.Handle, under optional long capabilities, while WirelessFluxTransfer exchanges
 * energy with the network whenever active holds. serverTick skips repeat calls with an unchanged
 * m_46467_, then clears a deleted network, refreshes the transfer and runs the Flux device tick.
 * Colour and transfer rate are saved in the custom tag beside the Flux device data.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.HatchTier;
import com.brinetec.modularmachinery.block.MachineHatchBlock;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.block.WirelessEnergyHatch;
import com.brinetec.modularmachinery.compat.energy.OptionalEnergy;
import com.brinetec.modularmachinery.config.HatchConfig;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.energy.EnergyPort;
import com.brinetec.modularmachinery.energy.LongEnergyStorage;
import com.brinetec.modularmachinery.item.PropertyBlockItem;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineInputProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.device.FluxDeviceType;
import sonar.fluxnetworks.api.device.IFluxPlug;
import sonar.fluxnetworks.api.device.IFluxPoint;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.device.TileFluxDevice;

/** Wireless energy hatch that joins a Flux Network as a point (input) or plug (output). */
public abstract class WirelessFluxHatchBlockEntity extends TileFluxDevice implements WirelessEnergyHatch, MachineInputProvider {
    private static final String COLOR = "mmcerMachineColor";
    private static final String RATE = "mmcerTransferRate";

    private final HatchKind kind;
    private final long rate;
    /**
     * Reported by getMaxTransferLimit when f_58857_'s f_46443_ flag is set; readCustomTag loads it
     * from RATE, and it starts at the configured rate.
     */
    private long displayedRate;
    private final LongEnergyStorage storage;
    private final EnergyPort port;
    private final WirelessFluxTransfer transfer;
    private LazyOptional<IEnergyStorage> energy;
    private OptionalEnergy.Handle optionalEnergy;
    @Nullable private Integer color;
    /**
     * Long.MIN_VALUE marks "not ticked yet"; onLoad resets it so the first tick after a reload is
     * never skipped.
     */
    private long lastTick = Long.MIN_VALUE;
    private boolean unloaded;

    protected WirelessFluxHatchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, HatchKind kind) {
        super(type, pos, state);
        this.kind = kind;
        HatchTier tier = ((MachineHatchBlock) state.m_60734_()).tier(state);
        rate = HatchConfig.energyHatchTransferLong(tier);
        displayedRate = rate;
        // Capacity and both per-operation limits come from the tier, and every change calls
        // energyChanged.
        storage = new LongEnergyStorage(HatchConfig.energyHatchCapacityLong(tier), rate, rate, this::energyChanged);
        port = new EnergyPort(storage, kind.isInput());
        energy = LazyOptional.of(() -> port);
        // The fifth argument counts the devices from getLogicalDevices(2), treating a null list as
        // zero.
        transfer = new WirelessFluxTransfer(storage, kind.isInput(), this::active, () -> rate, () -> {
            var points = getNetwork().getLogicalDevices(2);
            return points == null ? 0 : points.size();
        }, this::pruneUnloadedConnection);
    }

    private boolean active() {
        // Requires that integration is enabled, the hatch is not unloaded, isChunkLoaded holds,
        // the network is valid, and getLogicalDevices(0) is non-null; a null list is the
        // deleted-network case.
        return ModConfig.enableFluxNetworksIntegration() && !unloaded && isChunkLoaded()
                && getNetwork().isValid() && getNetwork().getLogicalDevices(0) != null;
    }
    private void pruneUnloadedConnection() {
        // The boolean passed is true only when the hatch was unloaded while m_58901_ is false.
        if ((unloaded || m_58901_()) && getNetwork().isValid())
            getNetwork().enqueueConnectionRemoval(this, unloaded && !m_58901_());
    }
    private void energyChanged() {
        // Covers the stretch of the constructor after storage, whose callback this is, exists but
        // before transfer is assigned.
        if (transfer != null) transfer.refresh();
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_ && f_58857_.m_46805_(f_58858_)) {
            markEnergyChanged();
            f_58857_.m_46717_(f_58858_, m_58900_().m_60734_());
        }
    }

    @Override public LongEnergyStorage energyStorage() { return storage; }
    @Override public WirelessFluxTransfer getTransferHandler() { return transfer; }
    public FluxDeviceType getDeviceType() { return kind.isInput() ? FluxDeviceType.POINT : FluxDeviceType.PLUG; }
    /**
     * Example: with the flag set and a RATE of 0 received, this returns 0 while the server side
     * keeps the tier rate.
     */
    public long getMaxTransferLimit() { return f_58857_ != null && f_58857_.f_46443_ ? displayedRate : rate; }
    public ItemStack getDisplayStack() { return PropertyBlockItem.stackForState(m_58900_()); }
    public Component m_5446_() { return Component.m_237115_(kind.itemTranslationKey(((MachineHatchBlock) m_58900_().m_60734_()).tier(m_58900_()))); }
    /**
     * Also requires m_7702_ at this position to return this exact object, so a replaced instance
     * counts as not loaded.
     */
    public boolean isChunkLoaded() { return f_58857_ != null && !m_58901_() && f_58857_.m_46805_(f_58858_) && f_58857_.m_7702_(f_58858_) == this; }

    @Override public boolean connect(FluxNetwork network) {
        // Runs first so that a deleted previous network, whose device list would be null, is
        // already replaced before contains is called.
        forgetDeletedNetwork();
        var previous = getNetwork();
        // Refuses to move away from a different valid network that does not list this device.
        if (previous != network && previous.isValid() && !previous.getLogicalDevices(0).contains(this)) return false;
        // An invalid target is always passed to super; a valid one also needs the integration
        // switch.
        return (!network.isValid() || ModConfig.enableFluxNetworksIntegration()) && super.connect(network);
    }
    @Override public void onLoad() { super.onLoad(); unloaded = false; lastTick = Long.MIN_VALUE; }
    @Override public void onChunkUnloaded() { unloaded = true; forgetDeletedNetwork(); super.onChunkUnloaded(); }
    @Override public void m_7651_() { forgetDeletedNetwork(); super.m_7651_(); }

    private void forgetDeletedNetwork() {
        // A deleted network is still valid but has a null device list; only that case goes on.
        if (!getNetwork().isValid() || getNetwork().getLogicalDevices(0) != null) return;
        // The network was deleted: drop the pointer and reload the device without a network id.
        DeletedNetworkPointer.clear(this);
        CompoundTag saved = new CompoundTag();
        // Round-trips the device's own save with networkID -1, calling super.readCustomTag
        // directly to bypass this class's defaults.
        writeCustomTag(saved, (byte) 1);
        saved.m_128405_("networkID", -1);
        super.readCustomTag(saved, (byte) 1);
        transfer.onNetworkChanged();
        mFlags |= 0x100;
    }
    /**
     * Reflects TileFluxDevice's private mNetwork once; if the field cannot be found, the first
     * clear fails with ExceptionInInitializerError.
     */
    private static final class DeletedNetworkPointer {
        private static final Field NETWORK;
        static {
            try {
                NETWORK = TileFluxDevice.class.getDeclaredField("mNetwork");
                NETWORK.setAccessible(true);
            } catch (ReflectiveOperationException e) { throw new ExceptionInInitializerError(e); }
        }
        static void clear(WirelessFluxHatchBlockEntity tile) {
            try { NETWORK.set(tile, FluxNetwork.INVALID); }
            catch (IllegalAccessException e) { throw new IllegalStateException("Cannot detach deleted Flux network", e); }
        }
    }

    @Override public void serverTick() {
        // Returns early without a level, when f_46443_ is set, when isChunkLoaded is false, or
        // when this m_46467_ value was already ticked.
        if (f_58857_ == null || f_58857_.f_46443_ || !isChunkLoaded() || lastTick == f_58857_.m_46467_()) return;
        lastTick = f_58857_.m_46467_();
        forgetDeletedNetwork();
        transfer.refresh();
        super.onServerTick();
    }

    @Override public void openNetwork(Player player) { onPlayerInteract(player); }
    @Override public void setOwner(UUID owner) { setOwnerUUID(owner); }
    @Override public Object inputIdentity() { return this; }
    @Override public void appendInputs(HatchCollection.Builder builder, String selectorTag, MachineInputProvider.GroupAllocator groups) {
        // Adds the raw storage rather than the direction-limited port.
        builder.add(kind, null, null, storage, selectorTag, -1);
    }

    @Override public @Nullable Integer machineColor() { return color; }
    @Override public void setMachineColor(@Nullable Integer value) {
        // An equal colour is a no-op, so there is no dirty mark or block update; null clears the
        // colour.
        if (Objects.equals(color, value)) return;
        color = value; m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) sendBlockUpdate();
    }
    @Override public int networkColor() { return mClientColor; }

    @Override public void writeCustomTag(CompoundTag tag, byte type) {
        super.writeCustomTag(tag, type);
        // Only tag types 1 and 11 carry colour and rate; a null colour writes no key, which
        // readCustomTag turns back into null.
        if (type == 1 || type == 11) {
            if (color != null) tag.m_128405_(COLOR, color);
            tag.m_128356_(RATE, rate);
        }
    }
    @Override public void readCustomTag(CompoundTag tag, byte type) {
        // Type 19 passes straight through; other types work on a copy, so the caller's tag is left
        // unchanged.
        if (type == 19) { super.readCustomTag(tag, type); return; }
        var safe = tag.m_6426_();
        // A missing playerUUID and a missing networkID are filled with defaults before super reads
        // the tag.
        if (!safe.m_128403_("playerUUID")) safe.m_128362_("playerUUID", Util.f_137441_);
        if (!safe.m_128441_("networkID")) safe.m_128405_("networkID", -1);
        var name = safe.m_128461_("customName");
        if (name.length() > 24) safe.m_128359_("customName", name.substring(0, 24)); // Custom names are capped at 24 characters.
        super.readCustomTag(safe, type);
        if (type == 1 || type == 11) {
            color = safe.m_128441_(COLOR) ? Integer.valueOf(safe.m_128451_(COLOR)) : null;
            // A negative RATE is clamped, so -3 gives 0; an absent RATE falls back to rate.
            displayedRate = safe.m_128441_(RATE) ? Math.max(0L, safe.m_128454_(RATE)) : rate;
        }
    }

    @SuppressWarnings("unchecked")
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        // After the m_58901_ check, Forge energy comes from energy, the optional APIs come from
        // the Handle, and the Handle's null answer falls through to TileFluxDevice.
        if (m_58901_()) return LazyOptional.empty();
        if (capability == ForgeCapabilities.ENERGY) return energy.cast();
        // Created lazily here, and again after invalidateCaps has discarded the previous one.
        if (optionalEnergy == null) optionalEnergy = new OptionalEnergy.Handle(port);
        LazyOptional<?> extra = optionalEnergy.get(capability);
        return extra == null ? super.getCapability(capability, side) : extra.cast();
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        energy.invalidate();
        if (optionalEnergy != null) { optionalEnergy.invalidate(); optionalEnergy = null; }
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        // The invalidated optional stays invalid, so a fresh one is needed; the Handle is rebuilt
        // lazily in getCapability.
        energy = LazyOptional.of(() -> port);
    }

    /**
     * Implements IFluxPoint, matching the POINT that getDeviceType returns for input hatches.
     */
    public static final class Input extends WirelessFluxHatchBlockEntity implements IFluxPoint {
        public Input(BlockPos pos, BlockState state) {
            super(ModBlocks.WIRELESS_ENERGY_INPUT_ENTITY.get(), pos, state, HatchKind.WIRELESS_ENERGY_INPUT);
        }
    }

    /**
     * Implements IFluxPlug, matching PLUG for output hatches.
     */
    public static final class Output extends WirelessFluxHatchBlockEntity implements IFluxPlug {
        public Output(BlockPos pos, BlockState state) {
            super(ModBlocks.WIRELESS_ENERGY_OUTPUT_ENTITY.get(), pos, state, HatchKind.WIRELESS_ENERGY_OUTPUT);
        }
    }
}
