/*
 * Holds the runtime state of an AE2 pattern provider that stages pushed pattern inputs for a
 * machine: one shared buffer, 36 per-slot isolated buffers, and a manual two-slot item inventory
 * plus a fluid tank. accept routes each pushed pattern into the shared buffer or its slot's
 * isolated buffer, depending on the work mode and the busy and lock rules. setMode, patternChanged
 * and requestReturnAll mark buffers for return, and tickReturn drains them to the network each
 * tick, applying any queued mode once everything is empty. appendInputs exposes the buffers as
 * hatch ports, save/load persist the state, and summary builds a paged preview. Every mutation
 * runs changed; those that alter which ports appendInputs would build also run topologyChanged.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity.WorkMode;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.InputGroupBinding;
import com.brinetec.modularmachinery.machine.MachineInputProvider;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.ToLongBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public final class ProviderState {
    /**
     * changed runs on every state mutation; topologyChanged runs only when the mode, the group or
     * the return-all state changes.
     */
    private final Runnable changed, topologyChanged;

    private final BooleanSupplier available;
    public final ProviderBuffer shared;
    /**
     * One buffer per pattern slot, indexed by accept's slot argument; only filled while the mode
     * is ISOLATION_INPUT.
     */
    public final ProviderBuffer[] isolated = new ProviderBuffer[MePatternProviderBlockEntity.PATTERNS];
    public final ItemStackHandler manualItems;
    public final FluidTank manualFluid;
    /**
     * Slots whose isolated buffer must drain to the network before that slot accepts again;
     * tickReturn clears a bit once its buffer is empty.
     */
    private final BitSet returning = new BitSet(MePatternProviderBlockEntity.PATTERNS);
    private boolean returnAll, locked;
    /**
     * pendingMode holds a mode requested during, or needing, a full return; tickReturn applies it
     * when the return finishes.
     */
    private WorkMode mode = WorkMode.DEFAULT, pendingMode;
    private AEItemKey activePattern;
    private int group = -1;
    /**
     * Preferred group per slot, handed to the allocator in isolation mode; -1 means none.
     */
    private int[] groups = new int[MePatternProviderBlockEntity.PATTERNS];
    /**
     * inputIncarnation keys this provider's isolated-group bindings; lockCycle is replaced on
     * every crafting lock so consumption callbacks from an earlier cycle are ignored.
     */
    private UUID inputIncarnation = UUID.randomUUID(), lockCycle = UUID.randomUUID();
    /** Set while the input identity was generated rather than loaded, so that it gets saved once. */
    private boolean identityNeedsSave = true;

    public UUID lockCycle() {
        return lockCycle;
    }

    /**
     * Runs changed once for a generated identity so it gets written; later calls do nothing until
     * load again finds no saved identity.
     */
    public void persistInputIdentity() {
        if (identityNeedsSave) {
            identityNeedsSave = false;
            changed.run();
        }
    }

    public ProviderState(Runnable changed, Runnable topologyChanged, BooleanSupplier available) {
        // Delegates with a consumer that ignores consumption reports.
        this(changed, topologyChanged, available, controller -> { });
    }

    public ProviderState(Runnable changed, Runnable topologyChanged, BooleanSupplier available,
                         Consumer<MachineControllerBlockEntity> consumed) {
        this.changed = changed; this.topologyChanged = topologyChanged; this.available = available;
        // -1 in every slot means no preferred group until load supplies one.
        Arrays.fill(groups, -1);
        // The shared buffer hides its contents while the provider is unavailable or returning
        // everything. Each time the third supplier is asked, it captures the current lockCycle, so
        // a callback created in cycle A is dropped once unlock and a new accept have started cycle
        // B.
        shared = new ProviderBuffer(changed, () -> available.getAsBoolean() && !returnAll, () -> {
            java.util.UUID observed = lockCycle;
            return controller -> {
                // Only report consumption while the lock taken for this cycle is still held.
                if (locked && observed.equals(lockCycle)) {
                    consumed.accept(controller);
                }
            };
        });
        // Each isolated buffer also hides itself while its own slot is marked returning; slot is
        // copied because the lambda needs an effectively final value.
        for (int i = 0; i < isolated.length; i++) {
            int slot = i;
            isolated[i] = new ProviderBuffer(changed, () -> available.getAsBoolean() && !returnAll && !returning.get(slot));
        }
        manualItems = new ResourceTransaction.NativeItems(2) {
            @Override
            protected void onContentsChanged(int slot) {
                changed.run();
            }
        };
        // Integer.MAX_VALUE capacity means the tank's limit never caps manual fluid.
        manualFluid = new ResourceTransaction.NativeTank(Integer.MAX_VALUE) {
            @Override
            protected void onContentsChanged() {
                changed.run();
            }
        };
    }

    public WorkMode mode() {
        return mode;
    }

    public int group() {
        return group;
    }

    public boolean pending() {
        return returnAll || !returning.isEmpty();
    }

    /**
     * Return-all blocks every mode; crafting-lock mode blocks until unlock; blocking mode blocks
     * while the shared buffer holds anything. Isolation and enhanced blocking are never blocked
     * here.
     */
    public boolean busy() {
        return returnAll || (mode == WorkMode.CRAFTING_LOCK_MODE && locked) || (mode == WorkMode.BLOCKING_MODE && !shared.isEmpty());
    }

    public boolean accept(int slot, AEItemKey pattern, KeyCounter[] inputs) {
        // Rejects an out-of-range slot, a null pattern, a busy provider, or a slot still draining
        // its previous contents.
        if (slot < 0 || slot >= MePatternProviderBlockEntity.PATTERNS || pattern == null || busy() || returning.get(slot)) {
            return false;
        }
        // Enhanced blocking admits more pushes only of the same pattern: with pattern P buffered,
        // P is accepted again but Q is refused until the shared buffer empties.
        if (mode == WorkMode.ENHANCED_BLOCKING_MODE && !shared.isEmpty() && activePattern != null && !pattern.equals(activePattern)) {
            return false;
        }
        // The slot selects a buffer only in isolation mode; every other mode stages into the
        // shared buffer.
        ProviderBuffer buffer = mode == WorkMode.ISOLATION_INPUT ? isolated[slot] : shared;
        if (!buffer.accept(inputs)) {
            return false;
        }
        // Recorded in every mode, but only enhanced blocking reads it.
        activePattern = pattern;
        if (mode == WorkMode.CRAFTING_LOCK_MODE) {
            // Every new lock starts a fresh cycle.
            lockCycle = UUID.randomUUID();
            locked = true;
        }
        changed.run();
        return true;
    }

    public boolean locked() {
        return locked;
    }

    public void unlock() {
        if (locked) {
            locked = false;
            changed.run();
        }
    }

    /**
     * While a return-all is running, the request is only queued, replacing any earlier queued
     * mode. Switching into or out of ISOLATION_INPUT changes which buffers are used, so it queues
     * the mode and returns everything first; e.g. DEFAULT to ISOLATION_INPUT waits for tickReturn,
     * while DEFAULT to BLOCKING_MODE applies at once and clears the lock and active pattern.
     */
    public void setMode(WorkMode next) {
        if (returnAll) {
            pendingMode = next;
            changed.run();
            return;
        }
        if (next == mode) return;
        if ((mode == WorkMode.ISOLATION_INPUT) != (next == WorkMode.ISOLATION_INPUT)) {
            pendingMode = next;
            requestReturnAll();
        } else {
            mode = next;
            locked = false;
            activePattern = null;
            changed.run();
            topologyChanged.run();
        }
    }

    public void setGroup(int value) {
        // Accepts -1 through 65535; anything else, or the current value, is ignored.
        if (value < -1 || value > 65535 || value == group) return;
        group = value;
        changed.run();
        topologyChanged.run();
    }

    /**
     * A changed pattern makes its slot's leftover inputs stale, so a non-empty buffer is sent
     * back; slot must be 0 to 35 or the array access throws.
     */
    public void patternChanged(int slot) {
        if (!isolated[slot].isEmpty()) {
            returning.set(slot);
            changed.run();
        }
    }

    public void requestReturnAll() {
        returnAll = true;
        locked = false;
        // Marks all 36 slots, so no isolated buffer accepts or exposes inputs until it has
        // drained.
        returning.set(0, MePatternProviderBlockEntity.PATTERNS);
        changed.run();
        topologyChanged.run();
    }

    /**
     * Each buffer pushes what it can through insert; a slot stays marked until fully empty, so a
     * partial return repeats on later ticks.
     */
    public void tickReturn(ToLongBiFunction<AEKey, Long> insert) {
        if (!pending()) return;
        if (returnAll) {
            shared.returnToNetwork(insert);
        }
        // Clearing the current bit inside the loop is fine because the next search starts at i +
        // 1.
        for (int i = returning.nextSetBit(0); i >= 0; i = returning.nextSetBit(i + 1)) {
            isolated[i].returnToNetwork(insert);
            if (isolated[i].isEmpty()) {
                returning.clear(i);
                changed.run();
            }
        }
        // Only when the shared buffer and every slot are empty does return-all end, the queued
        // mode take effect and the active pattern reset.
        if (returnAll && returning.isEmpty() && shared.isEmpty()) {
            returnAll = false;
            if (pendingMode != null) {
                mode = pendingMode;
                pendingMode = null;
            }
            activePattern = null;
            changed.run();
            topologyChanged.run();
        }
    }

    public void appendInputs(HatchCollection.Builder builder, String tag,
                             MachineInputProvider.GroupAllocator allocator) {
        // Calls the full overload with a fixed dimension id and a BlockPos constant as the binding
        // location.
        appendInputs(builder, tag, allocator, new ResourceLocation("modular_machinery_reborn:unscoped"),
                BlockPos.f_121853_);
    }

    public void appendInputs(HatchCollection.Builder builder, String tag,
                             MachineInputProvider.GroupAllocator allocator, ResourceLocation dimension, BlockPos pos) {
        // Runs before any binding key is built, so the inputIncarnation they carry gets persisted.
        persistInputIdentity();
        // Manual ports join the provider's group except in isolation mode, where they stay
        // ungrouped at -1.
        int manualGroup = mode == WorkMode.ISOLATION_INPUT ? -1 : group;
        builder.addItemPort(new GuardedItems(), true, tag, manualGroup);
        builder.addFluidPort(new GuardedFluid(), true, tag, manualGroup);
        if (mode == WorkMode.ISOLATION_INPUT) {
            for (int i = 0; i < MePatternProviderBlockEntity.PATTERNS; i++) {
                // A negative result means no group was reserved and the slot contributes no ports;
                // otherwise the binding key ties the group to this incarnation, slot, dimension
                // and packed position.
                int allocated = allocator.reserve(isolated[i], groups[i]);
                if (allocated >= 0) {
                    builder.isolatedGroup(allocated,
                            new InputGroupBinding.Key(inputIncarnation, i, dimension, pos.m_121878_()));
                    append(builder, tag, allocated, isolated[i]);
                }
            }
        } else {
            append(builder, tag, group, shared);
        }
    }

    private static void append(HatchCollection.Builder builder, String tag, int group, ProviderBuffer buffer) {
        builder.addItemPort(buffer.items(), true, tag, group)
                .addFluidPort(buffer.fluids(), true, tag, group);
        Object gas = buffer.gas();
        // A gas port is added only when the buffer offers a gas handler.
        if (gas != null) builder.addGasPort(gas, true, tag, group);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Modes are stored as ordinals, so reordering WorkMode changes what saved data loads as;
        // readMode maps unknown values to DEFAULT.
        tag.m_128405_("mode", mode.ordinal());
        tag.m_128405_("group", group);
        tag.m_128385_("groups", groups.clone());
        tag.m_128362_("input_incarnation", inputIncarnation);
        tag.m_128362_("lock_cycle", lockCycle);
        tag.m_128379_("locked", locked);
        tag.m_128379_("return_all", returnAll);
        tag.m_128388_("returning", returning.toLongArray());
        if (pendingMode != null) tag.m_128405_("pending_mode", pendingMode.ordinal());
        if (activePattern != null) tag.m_128365_("active", activePattern.toTagGeneric());
        tag.m_128365_("shared", shared.save());
        ListTag buffers = new ListTag();
        for (ProviderBuffer buffer : isolated) buffers.add(buffer.save());
        tag.m_128365_("isolated", buffers);
        tag.m_128365_("manual_items", manualItems.serializeNBT());
        tag.m_128365_("manual_fluid", manualFluid.writeToNBT(new CompoundTag()));
        return tag;
    }

    /**
     * legacyMode and legacyLock are used only when the tag has no mode entry, and a legacy lock
     * counts only in crafting-lock mode.
     */
    public void load(CompoundTag tag, int legacyMode, boolean legacyLock) {
        // Without a saved identity the generated one is kept and marked for saving.
        if (tag.m_128403_("lock_cycle")) lockCycle = tag.m_128342_("lock_cycle");
        if (tag.m_128403_("input_incarnation")) {
            inputIncarnation = tag.m_128342_("input_incarnation");
            identityNeedsSave = false;
        } else identityNeedsSave = true;
        mode = readMode(tag.m_128441_("mode") ? tag.m_128451_("mode") : legacyMode);
        locked = tag.m_128441_("mode") ? tag.m_128471_("locked") : legacyLock && mode == WorkMode.CRAFTING_LOCK_MODE;
        // Out-of-range saved groups are clamped into -1..65535 rather than rejected.
        group = tag.m_128441_("group") ? Math.max(-1, Math.min(65535, tag.m_128451_("group"))) : -1;
        groups = tag.m_128465_("groups").clone();
        // Any array that is not exactly 36 long, including a missing one, resets every slot to -1.
        if (groups.length != MePatternProviderBlockEntity.PATTERNS) {
            groups = new int[MePatternProviderBlockEntity.PATTERNS];
            Arrays.fill(groups, -1);
        }
        pendingMode = tag.m_128441_("pending_mode") ? readMode(tag.m_128451_("pending_mode")) : null;
        returnAll = tag.m_128471_("return_all");
        returning.clear();
        BitSet saved = BitSet.valueOf(tag.m_128467_("returning"));
        // Only the first 36 saved bits are copied, so stray higher bits are dropped.
        for (int i = 0; i < MePatternProviderBlockEntity.PATTERNS; i++) if (saved.get(i)) returning.set(i);
        AEKey key = tag.m_128441_("active") ? AEKey.fromTagGeneric(tag.m_128469_("active")) : null;
        // A saved key that is not an item key leaves no active pattern.
        activePattern = key instanceof AEItemKey item ? item : null;
        shared.load(tag.m_128469_("shared"));
        ListTag list = tag.m_128437_("isolated", 10);
        for (int i = 0; i < MePatternProviderBlockEntity.PATTERNS; i++) {
            // Missing list entries load from an empty tag.
            isolated[i].load(i < list.size() ? list.m_128728_(i) : new CompoundTag());
        }
        manualItems.deserializeNBT(tag.m_128469_("manual_items"));
        manualFluid.readFromNBT(tag.m_128469_("manual_fluid"));
    }

    private static WorkMode readMode(int value) {
        return value >= 0 && value < WorkMode.values().length ? WorkMode.values()[value] : WorkMode.DEFAULT;
    }

    public CompoundTag summary() {
        return summary(0);
    }

    /**
     * Rows are paged 32 at a time. For 70 rows pages is (70 + 31) / 32 = 3; a request for page 5
     * is clamped to page 2, skipping 64 rows. With no rows there is still one page.
     */
    public CompoundTag summary(int requestedPage) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("group", group);
        tag.m_128379_("pending", pending());
        tag.m_128379_("return_all", returnAll);
        tag.m_128379_("locked", locked);
        if (pendingMode != null) tag.m_128405_("pending_mode", pendingMode.ordinal());
        int total = shared.rowCount();
        for (ProviderBuffer buffer : isolated) total += buffer.rowCount();
        int pages = Math.max(1, (total + 31) / 32);
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        int skip = page * 32;
        tag.m_128405_("page", page);
        tag.m_128405_("pages", pages);
        tag.m_128405_("total", total);

        ListTag rows = new ListTag();
        List<ProviderBuffer> all = new ArrayList<>();
        all.add(shared);
        all.addAll(Arrays.asList(isolated));
        // Walks the shared buffer, then slots 0 to 35, skipping whole buffers smaller than the
        // remaining skip; preview gets i - 1, so -1 for shared and the slot index otherwise. After
        // the first partly shown buffer, skip is zero for the rest.
        for (int i = 0; i < all.size() && rows.size() < 32; i++) {
            ProviderBuffer buffer = all.get(i);
            int count = buffer.rowCount();
            if (skip >= count) {
                skip -= count;
                continue;
            }
            for (CompoundTag row : buffer.preview(i - 1, 32 - rows.size(), skip)) {
                rows.add(row);
            }
            skip = 0;
        }
        tag.m_128365_("rows", rows);
        tag.m_128365_("manual_fluid", manualFluid.writeToNBT(new CompoundTag()));
        return tag;
    }

    private boolean readable() {
        return available.getAsBoolean() && !returnAll;
    }

    // Extract-only views of the manual inventory, hidden while the provider is unavailable or returning everything.
    private final class GuardedItems implements IItemHandler, ResourceTransaction.OpaquePort {
        /**
         * Extract-only: insertion returns the stack untouched and no item is valid, so the machine
         * can only draw from the manual slots.
         */
        @Override
        public int getSlots() {
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return readable() ? manualItems.getStackInSlot(slot) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return readable() ? manualItems.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return manualItems.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        public Object transactionView(ResourceTransaction tx) {
            // Enlists the readable check with a no-op second action, so a transaction over the
            // manual items is tied to the provider staying readable.
            tx.enlist(ProviderState.this::readable, () -> { });
            return tx.items(manualItems);
        }
    }

    /**
     * Fluid counterpart of GuardedItems: fill always takes 0 and both drains return empty whenever
     * the provider is not readable.
     */
    private final class GuardedFluid implements IFluidHandler, ResourceTransaction.OpaquePort {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return readable() ? manualFluid.getFluidInTank(tank) : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return manualFluid.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return readable() ? manualFluid.drain(resource, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return readable() ? manualFluid.drain(maxDrain, action) : FluidStack.EMPTY;
        }

        @Override
        public Object transactionView(ResourceTransaction tx) {
            // Same readable guard as the item view, applied to the manual tank.
            tx.enlist(ProviderState.this::readable, () -> { });
            return tx.fluids(manualFluid);
        }
    }
}
