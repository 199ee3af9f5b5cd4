/*
 * The storage of one hatch. Its kind and tier come from its block and state: an item hatch holds
 * tier.itemSlots() slots, a fluid hatch one tank of HatchConfig.fluidHatchCapacity(tier) mB, an
 * energy hatch a LongEnergyStorage of HatchConfig.energyHatchCapacityLong(tier) FE moving at most
 * energyHatchTransferLong(tier) per operation. The machine reads and fills that storage directly
 * (itemHandler, fluidTank, energyStorage); pipes and cables see it through capabilities that only
 * let things in on an input hatch and only let things out on an output hatch. Fluid fills are
 * refused while a compat port reports gas stored in the same hatch (gas and fluid share the tank).
 * Input hatches may be bound to an input group; the controller distributes its colour here. The
 * AUTO kinds pull from or push to their six neighbours on HatchAutoIo's adaptive schedule.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.compat.energy.OptionalEnergy;
import com.brinetec.modularmachinery.config.HatchConfig;
import com.brinetec.modularmachinery.energy.EnergyPort;
import com.brinetec.modularmachinery.energy.LongEnergyStorage;
import com.brinetec.modularmachinery.menu.MachineHatchMenu;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class MachineHatchBlockEntity extends BlockEntity implements MenuProvider {
    private static final String TAG_ITEMS = "items";
    private static final String TAG_FLUID = "fluid";
    private static final String TAG_ENERGY = "energy";
    private static final String TAG_COLOR = "machineColor";
    private static final String TAG_GROUP_INPUT = "groupInput";
    private static final String TAG_GROUP_ID = "groupId";
    /** The compat port value that reports gas held by a hatch (see MekanismAnchor.namedValues). */
    private static final String GAS_AMOUNT = "gas.amount";

    /** Fluid gate counters, for /mm-diagnose: fills offered from outside, and those refused for gas. */
    private static final AtomicLong GATE_FILLS = new AtomicLong();
    private static final AtomicLong GATE_REFUSED = new AtomicLong();

    private final HatchKind kind;
    private final HatchTier tier;
    @Nullable
    private final ItemStackHandler items;
    @Nullable
    private final FluidTank fluid;
    @Nullable
    private final LongEnergyStorage energy;
    @Nullable
    private final EnergyPort energyPort;
    private LazyOptional<IItemHandler> itemCapability;
    private LazyOptional<IFluidHandler> fluidCapability;
    private LazyOptional<IEnergyStorage> energyCapability;
    @Nullable
    private OptionalEnergy.Handle optionalEnergy;

    @Nullable
    private Integer machineColor;
    private boolean groupInput;
    private int groupId;

    /** Auto-I/O state: ticks since load, HatchAutoIo's success counter, and "try at once". */
    private int ticks;
    private int successCounter;
    private boolean ioDirty = true;
    /** Stored contents changed since the last block update: clients draw them (screens, Jade). */
    private boolean displayDirty;

    /** A standard hatch (the machine_hatch block entity type). */
    public MachineHatchBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlocks.MACHINE_HATCH_ENTITY.get(), pos, state);
    }

    public MachineHatchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        if (!(state.m_60734_() instanceof MachineHatchBlock block)) {
            throw new IllegalArgumentException("A machine hatch needs a MachineHatchBlock, got " + state);
        }
        this.kind = block.kind();
        this.tier = block.tier(state);
        this.items = kind.family() == HatchKind.Family.ITEM ? new HatchItems(tier.itemSlots()) : null;
        this.fluid = kind.family() == HatchKind.Family.FLUID ? new HatchTank(HatchConfig.fluidHatchCapacity(tier)) : null;
        if (kind.family() == HatchKind.Family.ENERGY) {
            long transfer = HatchConfig.energyHatchTransferLong(tier);
            this.energy = new LongEnergyStorage(HatchConfig.energyHatchCapacityLong(tier), transfer, transfer,
                    this::markStorageChanged);
            this.energyPort = new EnergyPort(energy, kind.isInput());
        } else {
            this.energy = null;
            this.energyPort = null;
        }
        createCapabilities();
    }

    private void createCapabilities() {
        itemCapability = items == null ? LazyOptional.empty() : LazyOptional.of(PipeItems::new);
        fluidCapability = fluid == null ? LazyOptional.empty() : LazyOptional.of(PipeFluids::new);
        energyCapability = energyPort == null ? LazyOptional.empty() : LazyOptional.of(() -> energyPort);
    }

    // --- what the machine reads ---

    public HatchKind kind() {
        return kind;
    }

    public HatchTier tier() {
        return tier;
    }

    /** The item slots; null unless this is an item hatch. */
    @Nullable
    public ItemStackHandler itemHandler() {
        return items;
    }

    /** The tank; null unless this is a fluid hatch. */
    @Nullable
    public FluidTank fluidTank() {
        return fluid;
    }

    /** The energy buffer; null unless this is an energy hatch. */
    @Nullable
    public LongEnergyStorage energyStorage() {
        return energy;
    }

    /** A further fluid handler the machine reads besides the tank (the ME bus has one); none here. */
    @Nullable
    public IFluidHandler extraFluidPort() {
        return null;
    }

    /** A copy of what the tank really holds, whatever the gate lets pipes see. */
    public FluidStack realFluidStack() {
        return fluid == null ? FluidStack.EMPTY : fluid.getFluid().copy();
    }

    public int realFluidAmount() {
        return fluid == null ? 0 : fluid.getFluidAmount();
    }

    /** Every change of the stored contents lands here: save, comparators, an auto-I/O attempt and a block update. */
    public void markStorageChanged() {
        ioDirty = true;
        displayDirty = true;
        m_6596_();
    }

    // --- input groups ---

    public boolean canGroupInput() {
        return kind.canGroupInput();
    }

    public boolean isGroupInput() {
        return groupInput;
    }

    public int groupId() {
        return groupId;
    }

    /** The group the machine files this hatch's inputs under, or -1 for ungrouped. */
    public int effectiveGroup() {
        return groupInput && canGroupInput() ? groupId : -1;
    }

    /** Turns group input on or off and sets the group id (negative ids become 0). */
    public void setGroup(boolean groupInput, int groupId) {
        boolean enabled = groupInput && canGroupInput();
        int id = Math.max(0, groupId);
        if (enabled == this.groupInput && id == this.groupId) return;
        this.groupInput = enabled;
        this.groupId = id;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    public String groupDescription() {
        if (!canGroupInput()) return "-";
        return groupInput ? "group " + groupId : "ungrouped";
    }

    // --- machine colour ---

    @Nullable
    public Integer machineColor() {
        return machineColor;
    }

    /** Sets (or clears, with null) the colour of the machine this hatch belongs to. */
    public void setMachineColor(@Nullable Integer color) {
        if (Objects.equals(machineColor, color)) return;
        machineColor = color;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // --- ticking and auto-I/O ---

    /** Called every server tick by the hatch block's ticker. */
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        // Changed contents reach clients at most every 5 ticks, as the magic hatches send theirs.
        if (displayDirty && f_58857_.m_46467_() % 5 == 0L) {
            displayDirty = false;
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
        if (!kind.isAutoIo()) return;
        ticks++;
        if (!HatchAutoIo.shouldWork(ticks, successCounter, ioDirty)) return;
        ioDirty = false;
        boolean moved = switch (kind) {
            case AUTO_ITEM_INPUT -> pullItems();
            case AUTO_ITEM_OUTPUT -> pushItems();
            case AUTO_ENERGY_OUTPUT -> pushEnergy();
            default -> false;
        };
        successCounter = moved ? HatchAutoIo.onSuccess(successCounter) : HatchAutoIo.onFailure(successCounter);
    }

    /** A neighbour changed: auto-I/O tries again on the next tick. */
    public void neighbourChanged() {
        ioDirty = true;
    }

    private boolean pullItems() {
        if (items == null) return false;
        boolean moved = false;
        for (Direction side : Direction.values()) {
            IItemHandler external = neighbour(side, ForgeCapabilities.ITEM_HANDLER);
            if (external != null && HatchAutoIo.pull(external, items)) moved = true;
        }
        return moved;
    }

    private boolean pushItems() {
        if (items == null) return false;
        boolean moved = false;
        for (Direction side : Direction.values()) {
            IItemHandler external = neighbour(side, ForgeCapabilities.ITEM_HANDLER);
            if (external != null && HatchAutoIo.push(items, external)) moved = true;
        }
        return moved;
    }

    private boolean pushEnergy() {
        if (energy == null) return false;
        // One transfer budget per work tick, shared by all neighbours in direction order.
        int budget = HatchConfig.energyHatchTransfer(tier);
        int moved = 0;
        for (Direction side : Direction.values()) {
            if (moved >= budget) break;
            IEnergyStorage external = neighbour(side, ForgeCapabilities.ENERGY);
            if (external == null) external = neighbourLongEnergy(side);
            if (external != null) moved += HatchAutoIo.pushEnergy(energy, external, budget - moved);
        }
        return moved > 0;
    }

    @Nullable
    private <T> T neighbour(Direction side, Capability<T> capability) {
        BlockEntity other = neighbourEntity(side);
        return other == null ? null : other.getCapability(capability, side.m_122424_()).orElse(null);
    }

    @Nullable
    private IEnergyStorage neighbourLongEnergy(Direction side) {
        BlockEntity other = neighbourEntity(side);
        return other == null ? null : OptionalEnergy.find(other, side.m_122424_());
    }

    @Nullable
    private BlockEntity neighbourEntity(Direction side) {
        BlockPos at = f_58858_.m_121945_(side);
        if (f_58857_ == null || !f_58857_.m_46805_(at)) return null;
        BlockEntity other = f_58857_.m_7702_(at);
        return other == this ? null : other;
    }

    /** One line for /mm-diagnose. */
    public String autoIoDescription() {
        if (!kind.isAutoIo()) return "auto-io: none";
        int delay = successCounter <= 0 ? HatchAutoIo.MAX_WORK_DELAY
                : Math.max(HatchAutoIo.MIN_WORK_DELAY, HatchAutoIo.MAX_WORK_DELAY - successCounter * 5);
        String action = switch (kind) {
            case AUTO_ITEM_INPUT -> "pull items";
            case AUTO_ITEM_OUTPUT -> "push items";
            default -> "push energy";
        };
        return "auto-io: " + action + " every " + delay + " ticks (successes " + successCounter
                + (ioDirty ? ", pending" : "") + ")";
    }

    /** The fluid gate counters, for /mm-diagnose. */
    public static String gateCounters() {
        return "fluid gate: " + GATE_FILLS.get() + " fills offered, " + GATE_REFUSED.get() + " refused while gas is stored";
    }

    /** Whether a compat port (Mekanism gas) holds something in this hatch's shared tank. */
    private boolean gasStored() {
        String amount = ModCompat.namedValues(this).get(GAS_AMOUNT);
        if (amount == null) return false;
        try {
            return Long.parseLong(amount.trim()) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    // --- capabilities ---

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        if (!m_58901_()) {
            if (capability == ForgeCapabilities.ITEM_HANDLER && items != null) return itemCapability.cast();
            if (capability == ForgeCapabilities.FLUID_HANDLER && fluid != null) return fluidCapability.cast();
            if (capability == ForgeCapabilities.ENERGY && energyPort != null) return energyCapability.cast();
            if (energyPort != null) {
                if (optionalEnergy == null) optionalEnergy = new OptionalEnergy.Handle(energyPort);
                LazyOptional<?> extra = optionalEnergy.get(capability);
                if (extra != null) return extra.cast();
            }
            ModCompat.recordCapability(capability);
            LazyOptional<?> mapped = ModCompat.mapPort(capability, this);
            if (mapped != null) return mapped.cast();
        }
        return super.getCapability(capability, side);
    }

    /** The fluid handler the parent capability lookup gives, bypassing this hatch's own ports. */
    public LazyOptional<IFluidHandler> fluidCapabilityViaSuper() {
        return super.getCapability(ForgeCapabilities.FLUID_HANDLER, null);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        ModCompat.releasePorts(this);
        itemCapability.invalidate();
        fluidCapability.invalidate();
        energyCapability.invalidate();
        if (optionalEnergy != null) {
            optionalEnergy.invalidate();
            optionalEnergy = null;
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        createCapabilities();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ioDirty = true;
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
    }

    // --- menu ---

    @Override
    public Component m_5446_() {
        return Component.m_237115_(kind.itemTranslationKey(tier));
    }

    /** The hatch screen's menu; its button 0 switches an input hatch to the group input screen. */
    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new MachineHatchMenu(id, inventory, this);
    }

    // --- saving and syncing ---

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (items != null) tag.m_128365_(TAG_ITEMS, items.serializeNBT());
        if (fluid != null) tag.m_128365_(TAG_FLUID, fluid.writeToNBT(new CompoundTag()));
        if (energy != null) tag.m_128365_(TAG_ENERGY, energy.serializeNBT());
        if (machineColor != null) tag.m_128405_(TAG_COLOR, machineColor);
        if (groupInput) tag.m_128379_(TAG_GROUP_INPUT, true);
        if (groupId != 0) tag.m_128405_(TAG_GROUP_ID, groupId);
        ModCompat.savePorts(tag, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (items != null && tag.m_128441_(TAG_ITEMS)) items.deserializeNBT(tag.m_128469_(TAG_ITEMS));
        if (fluid != null && tag.m_128441_(TAG_FLUID)) fluid.readFromNBT(tag.m_128469_(TAG_FLUID));
        if (energy != null && tag.m_128441_(TAG_ENERGY)) energy.deserializeNBT(tag.m_128423_(TAG_ENERGY));
        machineColor = tag.m_128441_(TAG_COLOR) ? tag.m_128451_(TAG_COLOR) : null;
        groupInput = tag.m_128471_(TAG_GROUP_INPUT) && canGroupInput();
        groupId = Math.max(0, tag.m_128451_(TAG_GROUP_ID));
        ModCompat.loadPorts(tag, this);
    }

    /** Clients get the whole saved state: contents for displays, colour for tinting, group for the GUI. */
    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        Integer previous = machineColor;
        super.onDataPacket(connection, packet);
        rerenderIfRecoloured(previous);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        Integer previous = machineColor;
        super.handleUpdateTag(tag);
        rerenderIfRecoloured(previous);
    }

    private void rerenderIfRecoloured(@Nullable Integer previous) {
        if (f_58857_ != null && f_58857_.f_46443_ && !Objects.equals(previous, machineColor)) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    // --- storage and pipe views ---

    /** The hatch's slots: transaction-aware, and every change marks the hatch. */
    private final class HatchItems extends ResourceTransaction.NativeItems {
        HatchItems(int slots) {
            super(slots);
        }

        @Override
        protected void onContentsChanged(int slot) {
            markStorageChanged();
        }
    }

    /** The hatch's tank: transaction-aware, and every change marks the hatch. */
    private final class HatchTank extends ResourceTransaction.NativeTank {
        HatchTank(int capacity) {
            super(capacity);
        }

        @Override
        protected void onContentsChanged() {
            markStorageChanged();
        }
    }

    /** What pipes see of the slots: inserts on an input hatch, extracts on an output hatch. */
    private final class PipeItems implements IItemHandler {
        @Override
        public int getSlots() {
            return items.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return items.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return kind.isInput() ? items.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return kind.isInput() ? ItemStack.f_41583_ : items.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return items.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return kind.isInput() && items.isItemValid(slot, stack);
        }
    }

    /** What pipes see of the tank: fills on an input hatch (not while gas is stored), drains on an output hatch. */
    private final class PipeFluids implements IFluidHandler {
        @Override
        public int getTanks() {
            return fluid.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return fluid.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return fluid.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return kind.isInput() && fluid.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (!kind.isInput() || resource.isEmpty()) return 0;
            GATE_FILLS.incrementAndGet();
            if (gasStored()) {
                GATE_REFUSED.incrementAndGet();
                return 0;
            }
            return fluid.fill(resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return kind.isInput() ? FluidStack.EMPTY : fluid.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return kind.isInput() ? FluidStack.EMPTY : fluid.drain(maxDrain, action);
        }
    }
}
