/*
 * Moves items, fluids and, when Mekanism is loaded, gases between the hatch's own storage and an
 * AE2 grid, but only while its grid node is active and online. Input buses keep a 16-row config in
 * which each row holds at most one item, fluid or gas mark. The setters keep that rule and reset
 * the row's failure counters. Every few ticks serverTick builds fresh NetworkStorage and
 * FluidNetworkStorage adapters and passes them, with the marks and failure arrays, to
 * MeItemBusLogic and MeFluidBusLogic; the gas line goes through AppMekGasBridge. The managed node
 * is created in onLoad, destroyed on removal or chunk unload, and saved only in the block's save
 * data.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageHelper;
import appeng.api.util.AECableType;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.block.MeFluidBusLogic;
import com.brinetec.modularmachinery.block.MeFluidTanks;
import com.brinetec.modularmachinery.block.MeGasStorage;
import com.brinetec.modularmachinery.block.MeItemBusLogic;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.compat.mekanism.MeGasTanks;
import com.brinetec.modularmachinery.menu.MeItemBusMenu;

import java.util.Arrays;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Block entity of the ME bus: moves items, fluids and (with Mekanism and AppMek) gases between
 * its hatch storage and the AE2 network. Input buses pull what is marked in a 16-cell
 * configuration grid; output buses hand their contents to the network.
 *
 * <p>The bus is an in-world smart-cable grid node that requires a channel. The node is save data
 * only and is stripped from the update tag.
 */
public final class MeItemBusBlockEntity extends MachineHatchBlockEntity
        implements MeBusAccess, IInWorldGridNodeHost, IActionHost {

    /**
     * TAG_NODE is also passed to setTagName, so the node's save data lands under that key and
     * m_5995_ can strip it by the same name.
     */
    private static final String TAG_CONFIG = "configInventory";
    private static final String TAG_NODE = "ae_node";
    private static final String TAG_FLUID_TANKS = "fluidTanks";
    private static final String TAG_FLUID_CONFIG = "fluidConfig";

    /** Number of cells in the configuration grid. */
    public static final int CONFIG_GRID = 16;

    /**
     * Built in the constructor, but it joins a grid only when onLoad calls create, and it leaves
     * through destroy in m_7651_ or onChunkUnloaded.
     */
    private final IManagedGridNode mainNode;
    /** Item marks, one per configuration cell; only present on input buses. */
    @Nullable
    private final ItemStackHandler config;
    private final MeFluidTanks fluidTanks = new MeFluidTanks(this::markStorageChanged);
    /**
     * MeGasTanks is built only behind the mekanism check; it runs markStorageChanged whenever gas
     * contents change.
     */
    private final @Nullable MeGasStorage gasTanks = ModList.get().isLoaded("mekanism")
            ? new MeGasTanks(this::markStorageChanged) : null;
    /** Raw gas data, kept so it is saved back unchanged when Mekanism is absent. */
    private CompoundTag deferredGas = new CompoundTag();
    /**
     * Built on the first gas tick with appmek loaded, then reused for the life of this entity.
     */
    private @Nullable MeGasStorage.Network gasNetwork;
    /** Per-slot fluid configuration for input buses; null slot = no fluid on that row. */
    private final @Nullable FluidStack[] fluidMarks;
    /**
     * Per-slot counters passed to the transfer logic, sized to the item handler's slot count, or 0
     * when there is no handler.
     */
    private final int[] failures;
    /** One counter per config row (an output bus uses the first nine, one per tank). */
    private final int[] fluidFailures;
    /**
     * Not saved, so the cadence restarts from zero after every load.
     */
    private int ticks;

    public MeItemBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ME_ITEM_BUS_ENTITY.get(), pos, state);
        ItemStackHandler items = itemHandler();
        // Assigned before config so the handler's change callback below always has an array to
        // clear.
        this.failures = new int[items == null ? 0 : items.getSlots()];
        this.fluidFailures = new int[CONFIG_GRID];
        // Only input buses get a config grid and fluid marks; other kinds leave both null, and
        // every setter and tick checks for that.
        if (kind() == HatchKind.ME_ITEM_INPUT) {
            this.config = new ItemStackHandler(CONFIG_GRID) {
                @Override
                protected void onContentsChanged(int slot) {
                    m_6596_();
                    Arrays.fill(failures, 0); // a changed mark may now pull differently
                }
            };
            this.fluidMarks = new FluidStack[CONFIG_GRID];
        } else {
            this.config = null;
            this.fluidMarks = null;
        }
        // The listener only calls m_6596_ when the node asks to save; the node needs a channel,
        // idles at 1.0 and is exposed on all six sides.
        this.mainNode = GridHelper.createManagedNode(this, new IGridNodeListener<MeItemBusBlockEntity>() {
            @Override
            public void onSaveChanges(MeItemBusBlockEntity nodeOwner, IGridNode node) {
                nodeOwner.m_6596_();
            }
        }).setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(1.0)
                .setInWorldNode(true)
                .setTagName(TAG_NODE)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setVisualRepresentation(state.m_60734_());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // create needs a level, so a load without one leaves the node unattached.
        if (f_58857_ != null) {
            mainNode.create(f_58857_, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // The node is destroyed before super on both removal and chunk unload, since either one
        // ends this entity's use of it.
        mainNode.destroy();
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        mainNode.destroy();
        super.onChunkUnloaded();
    }

    // --- MeBusAccess ---

    @Override
    public @Nullable ItemStackHandler configHandler() {
        return config;
    }

    @Override
    public boolean meOnline() {
        // serverTick applies the same two checks before doing any work.
        return mainNode.isActive() && mainNode.isOnline();
    }

    @Override
    public MeFluidTanks fluidTanks() {
        return fluidTanks;
    }

    @Override
    public @Nullable ItemStack configItemAt(int slot) {
        // Returns null, not an empty stack, for out-of-range rows or non-input buses, so callers
        // can tell a missing row from an unmarked one.
        return config == null || slot < 0 || slot >= config.getSlots() ? null : config.getStackInSlot(slot);
    }

    @Override
    public @Nullable Fluid fluidMarkAt(int slot) {
        var stack = fluidMark(slot);
        return stack.isEmpty() ? null : stack.getFluid();
    }

    @Override
    public int fluidMarkAmount(int slot) {
        return fluidMark(slot).getAmount();
    }

    /** Returns a copy of the mark. */
    @Override
    public FluidStack fluidMarkStackAt(int slot) {
        // fluidMark returns the stored instance, so the copy keeps callers from changing the mark.
        return fluidMark(slot).copy();
    }

    private FluidStack fluidMark(int slot) {
        // Folds every missing case (no marks array, bad slot, unmarked row) into FluidStack.EMPTY,
        // so fluidMarkAt gives null and fluidMarkAmount gives 0.
        return fluidMarks == null || slot < 0 || slot >= fluidMarks.length || fluidMarks[slot] == null
                ? FluidStack.EMPTY : fluidMarks[slot];
    }

    // --- server-side mutations ---

    /** Marks (or, empty, unmarks) row {@code slot} for one item type; clears its fluid and gas marks. */
    @Override
    public void setConfigItem(int slot, @Nullable ItemStack ghost) {
        // Calls on the client or with a bad slot are ignored; each part is guarded on its own
        // because config, fluidMarks and gasTanks can each be null.
        if (f_58857_ == null || f_58857_.f_46443_ || slot < 0 || slot >= CONFIG_GRID) return;
        if (config != null) config.setStackInSlot(slot, ghost == null ? ItemStack.f_41583_ : ghost);
        if (fluidMarks != null) fluidMarks[slot] = null;
        if (gasTanks != null) gasTanks.setMark(slot, null, 0);
        afterConfigWrite(slot);
    }

    /** Marks row {@code slot} for a fluid; a null fluid unmarks it. */
    @Override
    public void setConfigFluid(int slot, @Nullable Fluid fluid, int amount) {
        // Sets the amount to at least 1 so a non-null fluid always makes a non-empty mark; for
        // example, 0 becomes 1 before setConfigFluidStack clamps it.
        setConfigFluidStack(slot, fluid == null ? FluidStack.EMPTY
                : new FluidStack(fluid, Math.max(1, amount)));
    }

    @Override
    public void setConfigFluidStack(int slot, FluidStack stack) {
        if (f_58857_ == null || f_58857_.f_46443_ || fluidMarks == null || slot < 0 || slot >= CONFIG_GRID) return;
        // the marked amount is clamped to the total tank capacity
        fluidMarks[slot] = stack.isEmpty() ? null
                : new FluidStack(stack, Math.min(stack.getAmount(), fluidTanks.totalCapacity()));
        // The gas mark is cleared even on unmarking, while the item mark is cleared only when a
        // fluid is actually set.
        if (gasTanks != null) gasTanks.setMark(slot, null, 0);
        // a fluid mark clears the row's item mark
        if (!stack.isEmpty() && config != null) config.setStackInSlot(slot, ItemStack.f_41583_);
        afterConfigWrite(slot);
    }

    // --- gas line ---

    @Override
    public @Nullable MeGasStorage gasTanks() {
        return gasTanks;
    }

    @Override
    public boolean gasNetworkAvailable() {
        return ModList.get().isLoaded("appmek");
    }

    @Override
    public void setConfigGas(int slot, @Nullable ResourceLocation gas, int amount) {
        if (f_58857_ == null || f_58857_.f_46443_ || config == null || gasTanks == null
                || slot < 0 || slot >= CONFIG_GRID) return;
        // a gas mark clears the row's item and fluid marks
        if (!gasTanks.setMark(slot, gas, amount)) return;
        config.setStackInSlot(slot, ItemStack.f_41583_);
        fluidMarks[slot] = null;
        afterConfigWrite(slot);
    }

    @Override
    public MeGasStorage.Entry encodedGas(ItemStack stack) {
        // AppMekGasBridge is touched only when appmek is loaded; otherwise the result is null.
        return ModList.get().isLoaded("appmek") ? AppMekGasBridge.encodedGas(stack) : null;
    }

    private void afterConfigWrite(int slot) {
        // Both failure arrays can be shorter than CONFIG_GRID, so each reset is bounds-checked.
        if (slot < failures.length) failures[slot] = 0;
        if (slot < fluidFailures.length) fluidFailures[slot] = 0;
        m_6596_();
        // Sends the unchanged block state with flags 3 so clients pick up the new marks; callers
        // have already checked that f_58857_ is not null.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // --- IInWorldGridNodeHost / IActionHost ---

    @Override
    public @Nullable IGridNode getGridNode(Direction dir) {
        // Every side returns the same node, matching the all-directions exposure set in the
        // constructor.
        return mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        return AECableType.SMART;
    }

    @Override
    public IGridNode getActionableNode() {
        // Grid operations in the adapters use IActionSource.ofMachine(this), which relies on this
        // node.
        return mainNode.getNode();
    }

    // --- sync ---

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Built from the update tag, which m_5995_ strips of node data.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // --- persistence ---
    // The AE2 node is save data only and is removed from the update tag.

    @Override
    public void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (config != null) tag.m_128365_(TAG_CONFIG, config.serializeNBT());
        tag.m_128365_(TAG_FLUID_TANKS, fluidTanks.serializeNBT());
        // Without Mekanism, the raw gas compound read at load is written back as a copy, so the
        // data survives a round trip.
        tag.m_128365_("meGas", gasTanks == null ? deferredGas.m_6426_() : gasTanks.save());
        if (fluidMarks != null) {
            var marks = new ListTag();
            // One entry per row, with an empty compound for unmarked rows, so list index equals
            // row index when loading.
            for (int i = 0; i < fluidMarks.length; i++) {
                var e = new CompoundTag();
                var mark = fluidMark(i);
                if (!mark.isEmpty()) {
                    e.m_128359_("fluid", BuiltInRegistries.f_257020_.m_7981_(mark.getFluid()).toString());
                    e.m_128405_("amount", mark.getAmount());
                    // the mark's NBT is saved too, so tagged fluids stay distinct marks
                    if (mark.hasTag()) e.m_128365_("tag", mark.getTag().m_6426_());
                }
                marks.add(e);
            }
            tag.m_128365_(TAG_FLUID_CONFIG, marks);
        }
        // Written under TAG_NODE via setTagName.
        mainNode.saveToNBT(tag);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // Removes the node data so clients never receive it.
        tag.m_128473_(TAG_NODE);
        return tag;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (config != null && tag.m_128441_(TAG_CONFIG)) config.deserializeNBT(tag.m_128469_(TAG_CONFIG));
        if (tag.m_128441_(TAG_FLUID_TANKS)) fluidTanks.deserializeNBT(tag.m_128469_(TAG_FLUID_TANKS));
        // kept raw so it is saved back unchanged when Mekanism is absent
        deferredGas = tag.m_128469_("meGas").m_6426_();
        if (gasTanks != null) gasTanks.load(deferredGas);
        if (fluidMarks != null) {
            // Cleared first so rows missing from the saved list end up unmarked.
            Arrays.fill(fluidMarks, null);
            // Type 10 limits the list read to compound entries.
            var marks = tag.m_128437_(TAG_FLUID_CONFIG, 10);
            for (int i = 0; i < fluidMarks.length && i < marks.size(); i++) {
                var e = marks.m_128728_(i);
                // Ids that fail to parse resolve to Fluids.f_76191_, which leaves the row
                // unmarked.
                var rl = ResourceLocation.m_135820_(e.m_128461_("fluid"));
                var fluid = rl == null ? Fluids.f_76191_
                        : BuiltInRegistries.f_257020_.m_7745_(rl);
                if (fluid != Fluids.f_76191_) {
                    // the amount is clamped to the tank capacity
                    int amount = Math.max(1, Math.min(e.m_128451_("amount"), fluidTanks.totalCapacity()));
                    fluidMarks[i] = new FluidStack(fluid, amount,
                            e.m_128425_("tag", 10) ? e.m_128469_("tag") : null);
                }
            }
        }
        // the grid node is only loaded on the server
        if (f_58857_ == null || !f_58857_.f_46443_) {
            mainNode.loadFromNBT(tag);
        }
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new MeItemBusMenu(id, inventory, this);
    }

    // --- transfer ticking ---

    @Override
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        // Changed tanks (fluid and gas report to markStorageChanged) reach clients, also while offline.
        super.serverTick();
        // Counted before the online check, so the cadence keeps running while the node is offline.
        ticks++;
        // inactive/offline nodes never get work
        if (!mainNode.isActive() || !mainNode.isOnline()) return;

        boolean input = kind() == HatchKind.ME_ITEM_INPUT;
        // Inputs work every 10 ticks and outputs every 5. Sweeps come every 100 ticks, a multiple
        // of both, so tick 100 runs with sweep true while tick 105 runs output without it.
        int cadence = input ? 10 : 5;
        if (ticks % cadence != 0) return;
        boolean sweep = ticks % 100 == 0;
        var handler = itemHandler();
        if (handler == null) return;
        // Uses the input path only when the bus is an input and has a config; otherwise the output
        // path runs.
        boolean dirty = input && config != null
                ? MeItemBusLogic.tickInput(handler, config, new NetworkStorage(), failures, sweep)
                : MeItemBusLogic.tickOutput(handler, new NetworkStorage(), failures, sweep);
        // The fluid result is OR-ed in, so a change in either line marks the entity changed.
        dirty |= input && fluidMarks != null
                ? MeFluidBusLogic.tickInput(fluidTanks, fluidMarks, new FluidNetworkStorage(), fluidFailures, sweep)
                : MeFluidBusLogic.tickOutput(fluidTanks, new FluidNetworkStorage(), fluidFailures, sweep);
        boolean gasTransferred = false;
        if (gasTanks != null && ModList.get().isLoaded("appmek")) {
            if (gasNetwork == null) gasNetwork = AppMekGasBridge.network(mainNode, this);
            gasTransferred = gasTanks.tick(input, gasNetwork);
        }
        // m_6596_ is called only when some transfer reported a change.
        if (dirty || gasTransferred) m_6596_();
    }

    /** Exposes the fluid tanks as an extra fluid port. */
    @Override
    public IFluidHandler extraFluidPort() {
        return fluidTanks;
    }

    /** Clamps a long transfer result to the range 0..requested. */
    private static int clamp(long transferred, int requested) {
        // Brings the long result into int range, for example 70 for a 64 request gives 64 and -5
        // gives 0.
        return transferred <= 0 ? 0 : (int) Math.min(transferred, requested);
    }

    @Nullable
    @Override
    public Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        // Delegates to getUpdatePacket so both paths build the same packet.
        return getUpdatePacket();
    }

    private final class NetworkStorage implements MeItemBusLogic.Storage {
        @Override
        public int insert(ItemStack stack) {
            if (stack.m_41619_()) return 0;
            // The grid is looked up on each call, so a disconnected node simply transfers 0.
            IGrid grid = mainNode.getGrid();
            if (grid == null) return 0;
            AEItemKey what = AEItemKey.of(stack);
            if (what == null) return 0;
            // Inserts the whole stack count with MODULATE through poweredInsert, which draws grid
            // energy, and returns how many were accepted.
            long inserted = StorageHelper.poweredInsert(grid.getEnergyService(),
                    grid.getStorageService().getInventory(), what, stack.m_41613_(),
                    IActionSource.ofMachine(MeItemBusBlockEntity.this), Actionable.MODULATE);
            return clamp(inserted, stack.m_41613_());
        }

        @Override
        public int extract(ItemStack prototype, int amount) {
            if (prototype.m_41619_() || amount <= 0) return 0;
            IGrid grid = mainNode.getGrid();
            if (grid == null) return 0;
            AEItemKey what = AEItemKey.of(prototype);
            if (what == null) return 0;
            // Extracts up to amount of the prototype's exact key and returns how many were taken.
            long extracted = StorageHelper.poweredExtraction(grid.getEnergyService(),
                    grid.getStorageService().getInventory(), what, amount,
                    IActionSource.ofMachine(MeItemBusBlockEntity.this), Actionable.MODULATE);
            return clamp(extracted, amount);
        }
    }

    /** AE2 fluid-network adapter; same contract as {@link NetworkStorage}. */
    private final class FluidNetworkStorage implements MeFluidBusLogic.Storage {
        @Override
        public int insert(FluidStack stack) {
            if (stack.isEmpty()) return 0;
            IGrid grid = mainNode.getGrid();
            if (grid == null) return 0;
            AEFluidKey what = AEFluidKey.of(stack);
            if (what == null) return 0;
            long inserted = StorageHelper.poweredInsert(grid.getEnergyService(),
                    grid.getStorageService().getInventory(), what, stack.getAmount(),
                    IActionSource.ofMachine(MeItemBusBlockEntity.this), Actionable.MODULATE);
            // The same clamp as clamp(), written inline for fluid amounts.
            return inserted <= 0 ? 0 : (int) Math.min(inserted, stack.getAmount());
        }

        @Override
        public int extract(FluidStack prototype, int amount) {
            if (prototype.isEmpty() || amount <= 0) return 0;
            IGrid grid = mainNode.getGrid();
            if (grid == null) return 0;
            AEFluidKey what = AEFluidKey.of(prototype);
            if (what == null) return 0;
            long extracted = StorageHelper.poweredExtraction(grid.getEnergyService(),
                    grid.getStorageService().getInventory(), what, amount,
                    IActionSource.ofMachine(MeItemBusBlockEntity.this), Actionable.MODULATE);
            // A non-positive result gives 0; anything else is capped at the requested amount.
            return extracted <= 0 ? 0 : (int) Math.min(extracted, amount);
        }
    }
}
