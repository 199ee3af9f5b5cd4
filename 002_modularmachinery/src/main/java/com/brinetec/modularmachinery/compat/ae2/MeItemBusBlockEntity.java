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
import com.brinetec.modularmachinery.block.MeItemBusLogic;
import com.brinetec.modularmachinery.block.ModBlocks;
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
import net.minecraftforge.items.ItemStackHandler;

/**
 * ME bus hatch block entity: a machine hatch ({@link MachineHatchBlockEntity}) that is also an AE2 grid node.
 * While the grid node is powered and online it moves items and fluids between the hatch and the ME network.
 */
public final class MeItemBusBlockEntity extends MachineHatchBlockEntity implements MeBusAccess, IInWorldGridNodeHost, IActionHost {

    /**
     * These keys name saved NBT entries, so renaming one drops existing saved data. TAG_NODE is
     * also the entry stripped from the client update tag.
     */
    private static final String TAG_CONFIG = "configInventory";
    private static final String TAG_NODE = "ae_node";
    private static final String TAG_FLUID_TANKS = "fluidTanks";
    private static final String TAG_FLUID_CONFIG = "fluidConfig";

    /** Config (ghost filter) slot count. */
    public static final int CONFIG_GRID = 16;

    private final IManagedGridNode mainNode;

    /** Ghost filter set — stored as an ItemStackHandler. Only exists for ME_ITEM_INPUT. */
    @Nullable
    private final ItemStackHandler config;
    /** Fluid tanks. */
    private final MeFluidTanks fluidTanks = new MeFluidTanks();
    /** Per-slot fluid filter marks; null means no fluid mark in that slot. Only exists for ME_ITEM_INPUT. */
    @Nullable
    private final Fluid[] fluidMarks;
    /** Target amount for each fluid mark. Only exists for ME_ITEM_INPUT. */
    private final int[] fluidMarkAmounts;
    /** Per-slot consecutive-failure count, used for backoff. */
    private final int[] failures;
    /** Per-tank consecutive-failure count, used for backoff. */
    private final int[] fluidFailures;
    private int ticks;

    public MeItemBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ME_ITEM_BUS_ENTITY.get(), pos, state);
        ItemStackHandler itemHandler = itemHandler();
        // Sized once, to the item inventory's slot count, or 0 when there is no item handler.
        this.failures = new int[itemHandler == null ? 0 : itemHandler.getSlots()];
        // Nine fluid backoff counters, while config slots run 0..15. afterConfigWrite clears a
        // counter only for slots 0..8.
        this.fluidFailures = new int[MeFluidTanks.SLOTS];
        if (kind() == HatchKind.ME_ITEM_INPUT) {
            this.config = new ItemStackHandler(CONFIG_GRID) {
                @Override
                protected void onContentsChanged(int slot) {
                    m_6596_();
                    Arrays.fill(failures, 0);   // any configuration change: reset backoff for all slots
                }
            };
            // Fluid marks and their amounts share the config slot index, so slot i's item mark and
            // fluid mark describe the same slot.
            this.fluidMarks = new Fluid[CONFIG_GRID];
            this.fluidMarkAmounts = new int[CONFIG_GRID];
        } else {
            this.config = null;
            this.fluidMarks = null;
            this.fluidMarkAmounts = null;
        }
        // The node needs a channel, idles at 1.0 power, connects on all six sides and saves under
        // TAG_NODE. Its save callback marks this entity through the owner argument.
        this.mainNode = GridHelper.createManagedNode(this, new IGridNodeListener<MeItemBusBlockEntity>() {
                    @Override
                    public void onSaveChanges(MeItemBusBlockEntity nodeOwner, IGridNode node) {
                        nodeOwner.m_6596_();
                    }
                })
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(1.0)
                .setInWorldNode(true)
                .setTagName(TAG_NODE)
                .setExposedOnSides(EnumSet.allOf(Direction.class))
                .setVisualRepresentation(state.m_60734_());
    }

    // ---- AE grid ----

    @Override
    public void onLoad() {
        super.onLoad();
        // The node is created only once a level is attached; without a level there is no position
        // to register it at.
        if (f_58857_ != null) {
            this.mainNode.create(f_58857_, f_58858_);
        }
    }

    @Override
    public void m_7651_() {
        // The grid node is torn down before the superclass removal runs.
        this.mainNode.destroy();
        super.m_7651_();
    }

    @Override
    public void onChunkUnloaded() {
        // Chunk unload tears down the node the same way as removal, so an unloaded bus leaves no
        // node in the grid.
        this.mainNode.destroy();
        super.onChunkUnloaded();
    }

    // ---- MeBusAccess ----

    @Override
    @Nullable
    public ItemStackHandler configHandler() {
        return config;
    }

    @Override
    public boolean meOnline() {
        // This is the same active-and-online test serverTick uses before moving anything.
        return this.mainNode.isActive() && this.mainNode.isOnline();
    }

    @Override
    public MeFluidTanks fluidTanks() {
        return fluidTanks;
    }

    @Override
    @Nullable
    public ItemStack configItemAt(int slot) {
        // Out-of-range slots and buses without a config inventory give null, not an empty stack.
        return config == null || slot < 0 || slot >= config.getSlots() ? null : config.getStackInSlot(slot);
    }

    @Override
    @Nullable
    public Fluid fluidMarkAt(int slot) {
        return fluidMarks == null || slot < 0 || slot >= fluidMarks.length ? null : fluidMarks[slot];
    }

    @Override
    public int fluidMarkAmount(int slot) {
        // A slot with no fluid mark, or a bus without marks, reports 0.
        return fluidMarkAmounts == null || slot < 0 || slot >= fluidMarkAmounts.length ? 0 : fluidMarkAmounts[slot];
    }

    @Override
    public void setConfigItem(int slot, @Nullable ItemStack ghost) {
        // Sets the slot's item mark, clears its fluid mark and resets that slot's failure backoff.
        if (f_58857_ == null || f_58857_.f_46443_ || slot < 0 || slot >= CONFIG_GRID) {
            return;   // server-side write only
        }
        // The slot range was checked against CONFIG_GRID, which is also the size of config and
        // fluidMarks, so both index safely.
        if (config != null) {
            // A write through setStackInSlot fires onContentsChanged, which resets backoff for
            // every slot, not just this one.
            config.setStackInSlot(slot, ghost == null ? ItemStack.f_41583_ : ghost);
        }
        if (fluidMarks != null) {
            // Item and fluid marks are exclusive per slot: setting an item clears the fluid mark.
            fluidMarks[slot] = null;
            fluidMarkAmounts[slot] = 0;
        }
        afterConfigWrite(slot);
    }

    @Override
    public void setConfigFluid(int slot, @Nullable Fluid fluid, int amount) {
        // Server-side write only, when fluid marks exist. Set or clear (fluid==null) the fluid mark; a set mark clears that slot's item mark.
        if (f_58857_ == null || f_58857_.f_46443_ || fluidMarks == null || slot < 0 || slot >= CONFIG_GRID) {
            return;
        }
        fluidMarks[slot] = fluid;
        // A set mark always targets at least 1, so amounts 0 or -5 become 1. Clearing stores 0.
        fluidMarkAmounts[slot] = fluid == null ? 0 : Math.max(1, amount);
        if (fluid != null && config != null) {
            config.setStackInSlot(slot, ItemStack.f_41583_);
        }
        afterConfigWrite(slot);
    }

    /** Reset this slot's item and fluid failure backoff, then mark for saving and send a block update to clients. */
    private void afterConfigWrite(int slot) {
        // Bounds are checked separately because failures follows the inventory size and
        // fluidFailures has 9 entries. Either may be shorter than CONFIG_GRID.
        if (failures.length > slot) {
            failures[slot] = 0;
        }
        if (fluidFailures.length > slot) {
            fluidFailures[slot] = 0;
        }
        m_6596_();
        // f_58857_ is non-null here because both callers return early when it is null.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    // ---- AE callbacks ----

    /**
     * The node is exposed on all sides, so the same node is returned for every direction.
     */
    @Override
    @Nullable
    public IGridNode getGridNode(Direction dir) {
        return this.mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        return AECableType.SMART;
    }

    @Override
    public IGridNode getActionableNode() {
        return this.mainNode.getNode();
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ---- Persistence ----

    @Override
    public void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (config != null) {
            tag.m_128365_(TAG_CONFIG, config.serializeNBT());
        }
        tag.m_128365_(TAG_FLUID_TANKS, fluidTanks.serializeNBT());
        // The list keeps one entry per slot so positions survive reload.
        if (fluidMarks != null) {   // per-slot fluid marks (empty slots written as empty compounds to keep the slot index)
            ListTag list = new ListTag();
            for (int i = 0; i < fluidMarks.length; i++) {
                CompoundTag slot = new CompoundTag();
                if (fluidMarks[i] != null) {
                    // The fluid is stored by registry id so it is looked up again by id on load.
                    slot.m_128359_("fluid", BuiltInRegistries.f_257020_.m_7981_(fluidMarks[i]).toString());
                    slot.m_128405_("amount", fluidMarkAmounts[i]);
                }
                list.add(slot);
            }
            tag.m_128365_(TAG_FLUID_CONFIG, list);
        }
        // The node writes its own data into the same tag under TAG_NODE.
        this.mainNode.saveToNBT(tag);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag goes to clients; strip the AE grid node data from it.
        CompoundTag tag = super.m_5995_();
        tag.m_128473_(TAG_NODE);
        return tag;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (config != null && tag.m_128441_(TAG_CONFIG)) {
            config.deserializeNBT(tag.m_128469_(TAG_CONFIG));
        }
        if (tag.m_128441_(TAG_FLUID_TANKS)) {
            fluidTanks.deserializeNBT(tag.m_128469_(TAG_FLUID_TANKS));
        }
        if (fluidMarks != null && tag.m_128441_(TAG_FLUID_CONFIG)) {
            // Type 10 selects compound entries; entries of any other type are not returned.
            ListTag list = tag.m_128437_(TAG_FLUID_CONFIG, 10);
            // At most 16 entries are read. Extra entries are ignored, and slots beyond a short
            // list keep their current values.
            for (int i = 0; i < fluidMarks.length && i < list.size(); i++) {
                // An empty compound has no "fluid" key, which reads as an empty id and restores
                // "no mark".
                String id = list.m_128728_(i).m_128461_("fluid");
                Fluid loaded = id.isEmpty() ? null : BuiltInRegistries.f_257020_.m_7745_(ResourceLocation.m_135820_(id));
                fluidMarks[i] = loaded == Fluids.f_76191_ ? null : loaded;
                // The same at-least-1 rule as setConfigFluid applies to loaded amounts.
                fluidMarkAmounts[i] = fluidMarks[i] == null ? 0 : Math.max(1, list.m_128728_(i).m_128451_("amount"));
            }
        }
        // AE grid node state is only loaded outside the client.
        if (f_58857_ == null || !f_58857_.f_46443_) {
            this.mainNode.loadFromNBT(tag);
        }
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInv, Player player) {
        return new MeItemBusMenu(containerId, playerInv, this);
    }

    // ---- Ticking ----

    @Override
    public void serverTick() {
        if (f_58857_ == null || f_58857_.f_46443_) {
            return;   // never move items on the client
        }
        // The counter advances even while offline, so interval phases keep running.
        ticks++;
        // Only move items when the grid node is powered and online.
        if (!this.mainNode.isActive() || !this.mainNode.isOnline()) {
            return;
        }
        boolean input = kind() == HatchKind.ME_ITEM_INPUT;
        // Input runs every 10 ticks and output every 5.
        int interval = input ? 10 : 5;
        if (ticks % interval != 0) {
            return;
        }
        // 100 divides evenly by both 5 and 10, so every full-retry tick also passes the interval
        // check.
        boolean fullRetry = ticks % 100 == 0;   // periodic full check that also retries backed-off slots
        ItemStackHandler inv = itemHandler();
        if (inv == null) {
            return;
        }
        boolean moved;
        // Without a config inventory the bus falls back to the output path.
        if (input && config != null) {
            moved = MeItemBusLogic.tickInput(inv, config, new NetworkStorage(), failures, fullRetry);
        } else {
            moved = MeItemBusLogic.tickOutput(inv, new NetworkStorage(), failures, fullRetry);
        }
        boolean fluidMoved;
        if (input && fluidMarks != null) {
            // Input: pull marked fluids from the network into the tanks.
            fluidMoved = MeFluidBusLogic.tickInput(fluidTanks, fluidMarks, fluidMarkAmounts, new FluidNetworkStorage(), fluidFailures, fullRetry);
        } else {
            // Output: push tank contents into the network.
            fluidMoved = MeFluidBusLogic.tickOutput(fluidTanks, new FluidNetworkStorage(), fluidFailures, fullRetry);
        }
        // The entity is marked only when items or fluids actually moved, not on every run.
        if (moved || fluidMoved) {
            m_6596_();
        }
    }

    /** Fluid handler exposed on the machine side: the fluid tanks. */
    @Override
    public IFluidHandler extraFluidPort() {
        return fluidTanks;
    }

    /**
     * Clamps a long amount moved by AE2 into {@code [0, requested]}.
     */
    private static int clamp(long moved, int requested) {
        // For example, moved 70 with requested 64 gives 64, and moved -3 gives 0. The cast is safe
        // because the result never exceeds an int.
        return moved <= 0L ? 0 : (int) Math.min(moved, requested);
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * Adapts {@link MeItemBusLogic.Storage} to the grid's storage inventory, powered by the grid's energy service.
     * Actions are attributed to this machine via {@code IActionSource.ofMachine}.
     */
    private final class NetworkStorage implements MeItemBusLogic.Storage {
        @Override
        public int insert(ItemStack stack) {
            // An empty stack returns 0 before the grid is touched.
            if (stack.m_41619_()) {
                return 0;
            }
            IGrid grid = mainNode.getGrid();
            if (grid == null) {
                return 0;   // not connected to a grid
            }
            // A key that cannot be built means nothing can be stored, so 0 is returned.
            AEItemKey key = AEItemKey.of(stack);
            if (key == null) {
                return 0;
            }
            // MODULATE performs the insert for real, drawing power from the grid's energy service.
            // The long result is clamped to the stack size.
            long inserted = StorageHelper.poweredInsert(
                    grid.getEnergyService(),
                    grid.getStorageService().getInventory(),
                    key,
                    stack.m_41613_(),
                    IActionSource.ofMachine(MeItemBusBlockEntity.this),
                    Actionable.MODULATE);
            return clamp(inserted, stack.m_41613_());
        }

        @Override
        public int extract(ItemStack filter, int amount) {
            // Empty filters and non-positive amounts extract nothing.
            if (filter.m_41619_() || amount <= 0) {
                return 0;
            }
            IGrid grid = mainNode.getGrid();
            if (grid == null) {
                return 0;
            }
            AEItemKey key = AEItemKey.of(filter);
            if (key == null) {
                return 0;
            }
            long extracted = StorageHelper.poweredExtraction(
                    grid.getEnergyService(),
                    grid.getStorageService().getInventory(),
                    key,
                    amount,
                    IActionSource.ofMachine(MeItemBusBlockEntity.this),
                    Actionable.MODULATE);
            // The result never exceeds the amount asked for.
            return clamp(extracted, amount);
        }
    }

    /** Adapts {@link MeFluidBusLogic.Storage} to the grid's storage inventory (same approach as {@link NetworkStorage}). */
    private final class FluidNetworkStorage implements MeFluidBusLogic.Storage {
        @Override
        public int insert(FluidStack stack) {
            if (stack.isEmpty()) {
                return 0;
            }
            IGrid grid = mainNode.getGrid();
            if (grid == null) {
                return 0;   // not connected to a grid
            }
            AEFluidKey key = AEFluidKey.of(stack);
            if (key == null) {
                return 0;
            }
            long inserted = StorageHelper.poweredInsert(
                    grid.getEnergyService(),
                    grid.getStorageService().getInventory(),
                    key,
                    stack.getAmount(),
                    IActionSource.ofMachine(MeItemBusBlockEntity.this),
                    Actionable.MODULATE);
            // This is the same clamping as clamp(), applied to the fluid amount.
            return inserted <= 0L ? 0 : (int) Math.min(inserted, stack.getAmount());
        }

        @Override
        public int extract(Fluid fluid, int amount) {
            if (fluid == null || amount <= 0) {
                return 0;
            }
            IGrid grid = mainNode.getGrid();
            if (grid == null) {
                return 0;
            }
            AEFluidKey key = AEFluidKey.of(fluid);
            if (key == null) {
                return 0;
            }
            long extracted = StorageHelper.poweredExtraction(
                    grid.getEnergyService(),
                    grid.getStorageService().getInventory(),
                    key,
                    amount,
                    IActionSource.ofMachine(MeItemBusBlockEntity.this),
                    Actionable.MODULATE);
            // Fluid extraction is clamped to the requested amount the same way.
            return extracted <= 0L ? 0 : (int) Math.min(extracted, amount);
        }
    }

}
