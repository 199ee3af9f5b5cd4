/*
 * Stages recipe changes to item, fluid, energy and opaque handlers so that they reach the real
 * handlers all at once or not at all. Each view records the source's state when it is first
 * requested and enlists a check that the source is still unchanged, together with a restore
 * action. Mutations then go to a working copy, and a deferred operation against the real source is
 * recorded for each one. commit runs every check, then the operations in order, and on failure
 * runs the restores in reverse. Views should be requested and used before commit, because these
 * lists are never cleared.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.block.MeFluidTanks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.IntTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;

public final class ResourceTransaction {

    /**
     * Keyed by identity rather than equals, so each distinct handler object gets exactly one
     * staged view however often it is requested.
     */
    private final IdentityHashMap<Object, Object> views = new IdentityHashMap<>();
    /**
     * A handler listed here skips source simulation in fill and drain, and refuses both while its
     * supplier returns true; the map is read at call time, so a blocker added after the view
     * exists still applies.
     */
    private final IdentityHashMap<IFluidHandler, BooleanSupplier> fluidBlockers = new IdentityHashMap<>();
    /**
     * Filled in pairs by enlist, so validations and restores share indexes; operations keep the
     * order in which mutations were staged.
     */
    private final List<BooleanSupplier> validations = new ArrayList<>();
    private final List<BooleanSupplier> operations = new ArrayList<>();
    private final List<Runnable> restores = new ArrayList<>();

    /**
     * Called by every view constructor; the check should return false once the source differs from
     * the state recorded when the view was made.
     */
    public void enlist(BooleanSupplier unchanged, Runnable restore) {
        this.validations.add(unchanged);
        this.restores.add(restore);
    }

    public void record(BooleanSupplier operation) {
        this.operations.add(operation);
    }

    /**
     * Returns false without touching any source if a single check fails. For example, if a hopper
     * changed a slot after its view was taken, no recorded operation runs at all.
     */
    public boolean commit() {
        for (BooleanSupplier check : validations) {
            if (!check.getAsBoolean()) {
                return false;
            }
        }
        boolean success = true;
        try {
            for (BooleanSupplier op : operations) {
                if (!op.getAsBoolean()) {
                    success = false;
                    break;
                }
            }
        }catch (RuntimeException e) {
            // A throwing operation may have applied part of the batch, so every source is restored
            // before rethrowing, and a failure during restore is attached to the original
            // exception rather than hiding it.
            try {
                rollback();
            } catch (RuntimeException rollbackError) {
                e.addSuppressed(rollbackError);
            }
            throw e;
        }

        // Operations before the failing one have already changed their sources; rollback runs
        // every restore, and each restore first compares against its recorded state.
        if (!success) {
            rollback();
            return false;
        }
        return true;
    }

    private void rollback() {
        // Reverse order undoes later enlisted views first, mirroring how they were layered.
        for (int i = restores.size() - 1; i >= 0; i--) {
            restores.get(i).run();
        }
    }

    public IItemHandler items(IItemHandler source) {
        // The source's state is recorded only on the first call for that source; later calls
        // return the same view with its staged changes.
        return (IItemHandler) views.computeIfAbsent(source, key -> new Items(source));
    }

    public IFluidHandler fluids(IFluidHandler source) {
        return (IFluidHandler) views.computeIfAbsent(source, key -> new Fluids(source));
    }

    public IFluidHandler coupleFluidTank(FluidTank source, BooleanSupplier blocked) {
        // Registered before the view is created, so the first fill or drain already sees the
        // blocker.
        fluidBlockers.put(source, blocked);
        return fluids(source);
    }

    public IEnergyStorage energy(IEnergyStorage source) {
        return (IEnergyStorage) views.computeIfAbsent(source, key -> new Energy(source));
    }

    public Object opaque(Object source) {
        // The port builds its own view and can call enlist and record on this transaction; any
        // other type throws IllegalStateException.
        return views.computeIfAbsent(source, key -> {
            if (source instanceof OpaquePort port) {
                return port.transactionView(this);
            }
            throw new IllegalStateException("Opaque recipe port must implement ResourceTransaction.OpaquePort: " + source.getClass().getName());
        });
    }

    /** External opaque recipe ports participate by creating a staged view. */
    public interface OpaquePort {
        Object transactionView(ResourceTransaction transaction);
    }

    /**
     * A working item handler sized to the source, whose slot limits and validity delegate to the
     * source.
     */
    private final class Items extends ItemStackHandler {
        final IItemHandler source;
        final List<ItemStack> before = new ArrayList<>();

        Items(IItemHandler source) {
            super(source.getSlots());
            this.source = source;
            // before keeps the source slots as first seen, and the working slots start from them.
            for (int i = 0; i < getSlots(); i++) {
                before.add(source.getStackInSlot(i).m_41777_());
                setStackInSlot(i, before.get(i).m_41777_());
            }
            // The check compares every slot with ItemStack.m_41728_; the restore rewrites only the
            // slots that differ.
            enlist(() -> {
                for (int i = 0; i < getSlots(); i++) {
                    if (!ItemStack.m_41728_(before.get(i), source.getStackInSlot(i))){
                        return false;
                    }
                }
                return true;
            }, () -> {
                for (int i = 0; i < getSlots(); i++) {
                    if(!ItemStack.m_41728_(before.get(i), source.getStackInSlot(i))) {
                        // A modifiable handler is set directly. Otherwise the slot is emptied with
                        // an unbounded extract and refilled, and any leftover from that insert
                        // aborts the rollback with an exception.
                        if(source instanceof IItemHandlerModifiable modifiable) {
                            modifiable.setStackInSlot(i, before.get(i).m_41777_());
                        } else if (!ItemStack.m_41728_(before.get(i), source.getStackInSlot(i))) {
                            source.extractItem(i, Integer.MAX_VALUE, false);
                            if (!source.insertItem(i, before.get(i).m_41777_(), false).m_41619_()) {
                                throw new IllegalStateException("Item rollback refused");
                            }
                        }
                    }
                }
            });
        }
        @Override
        public int getSlotLimit(int slot) {
            return source.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return source.isItemValid(slot, stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The amount is bounded first by what the source would take, then by what the working
            // slot takes. For example, a stack of 10 whose source simulation leaves 4 gives 6; if
            // the working slot fits 6, the recorded operation inserts 6 and fails unless nothing
            // is left over.
            int sourceAccepted = stack.m_41613_() - source.insertItem(slot, stack.m_41777_(), true).m_41613_();
            if (sourceAccepted <= 0) {
                return stack;
            }
            int offered = Math.min(sourceAccepted, stack.m_41613_());
            ItemStack offer = stack.m_255036_(offered);
            int accepted = offer.m_41613_() - super.insertItem(slot, offer, simulate).m_41613_();
            if (!simulate && accepted > 0) {
                ItemStack exact = stack.m_255036_(accepted);
                record(() -> source.insertItem(slot, exact.m_41777_(), false).m_41619_());
            }
            // Returns ItemStack.f_41583_ when everything was accepted, otherwise the input reduced
            // by the accepted count.
            return accepted == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The extraction is capped by both the source's simulated yield and the working slot,
            // and the recorded operation succeeds only if the real extraction matches the staged
            // stack.
            int sourceAvailable = source.extractItem(slot, amount, true).m_41613_();
            ItemStack result = super.extractItem(slot, Math.min(amount, sourceAvailable), simulate);
            if (!simulate && !result.m_41619_()) {
                ItemStack exact = result.m_41777_();
                record(() -> ItemStack.m_41728_(exact, source.extractItem(slot, exact.m_41613_(), false)));
            }
            return result;
        }
    }

    /**
     * Stages fluid changes in one FluidTank per source tank and reports the staged contents, not
     * the live ones.
     */
    private final class Fluids implements IFluidHandler {
        final IFluidHandler source;
        final FluidStack[] before;
        final FluidTank[] working;

        Fluids(IFluidHandler source) {
            this.source = source;
            before = new FluidStack[source.getTanks()];
            working = new FluidTank[before.length];
            for (int i = 0; i < before.length; i++) {
                int tank = i;
                before[i] = source.getFluidInTank(i).copy();
                // Each working tank copies its source tank's capacity and asks the source whether
                // a fluid is valid for that index.
                working[i] = new FluidTank(source.getTankCapacity(i), stack -> source.isFluidValid(tank, stack));
                working[i].setFluid(before[i].copy());
            }

            enlist(() -> {
                for (int i= 0; i < before.length ; i++){
                    if (!before[i].isFluidStackIdentical(source.getFluidInTank(i))){
                        return false;
                    }
                }
                return true;
            }, () -> {
                // If every tank still matches its recorded state, nothing is written.
                boolean unchanged = true;
                for (int i = 0; i < before.length; i++) {
                    unchanged &= before[i].isFluidStackIdentical(source.getFluidInTank(i));
                }
                if(unchanged) {
                    return;
                }
                // A single FluidTank is restored from index 0, and MeFluidTanks is restored tank
                // by tank. Any other handler is drained of its current contents and refilled, and
                // a short fill throws.
                if(source instanceof FluidTank tank) {
                    tank.setFluid(before[0].copy());
                } else if (source instanceof MeFluidTanks meTanks) {
                    for (int i = 0; i < before.length; i++) {
                        meTanks.tank(i).setFluid(before[i].copy());
                    }
                } else {
                    for (int i = 0 ; i < before.length; i++) {
                        FluidStack current = source.getFluidInTank(i).copy();
                        if(!current.isEmpty()){
                            source.drain(current, FluidAction.EXECUTE);
                        }
                    }
                    for (FluidStack stack : before) {
                        if (!stack.isEmpty() && source.fill(stack.copy(), FluidAction.EXECUTE) != stack.getAmount()) {
                            throw new IllegalStateException("Fluid rollback refused");
                        }
                    }
                }
            });
        }
        @Override
        public int getTanks() {
            return working.length;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return working[tank].getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return working[tank].getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return source.isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()){
                return 0;
            }
            // A blocked coupled tank accepts nothing while blocked; an unblocked one trusts only
            // the working tanks instead of simulating on the source.
            BooleanSupplier blocker = fluidBlockers.get(source);
            if (blocker != null && blocker.getAsBoolean()) {
                return 0;
            }
            // For example, a fill of 1000 whose source simulation allows 600 starts with 600
            // remaining; a matching tank taking 400 and then an empty tank taking 200 gives 600
            // accepted.
            int remaining = blocker == null
                    ? Math.min(resource.getAmount(), source.fill(resource, FluidAction.SIMULATE))
                    : resource.getAmount();
            int offered = remaining;
            // Tanks already holding the same fluid are filled before empty ones, so a fluid merges
            // instead of spreading across tanks.
            for (FluidTank tank : working){// matching tanks first
                if(remaining <= 0){
                    break;
                }
                if (!tank.isEmpty() && tank.getFluid().isFluidEqual(resource)) {
                    remaining -= tank.fill(new FluidStack(resource, remaining), action);
                }
            }
            for (FluidTank tank : working) { // then empty tanks
                if (remaining <= 0) {
                    break;
                }
                if (tank.isEmpty()) {
                    remaining -= tank.fill(new FluidStack(resource, remaining), action);
                }
            }
            int accepted = offered - remaining;
            if (action.execute() && accepted > 0) {
                FluidStack exact = new FluidStack(resource, accepted);
                // The commit-time fill must take exactly the staged amount or the whole
                // transaction rolls back.
                record(() -> source.fill(exact.copy(), FluidAction.EXECUTE) == accepted);
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            BooleanSupplier blocker = fluidBlockers.get(source);
            if (blocker != null && blocker.getAsBoolean()) {
                return FluidStack.EMPTY;
            }
            // The same capping as fill: the source's simulated drain bounds the request unless a
            // blocker is registered.
            int remaining = blocker == null
                    ? Math.min(resource.getAmount(), source.drain(resource, FluidAction.SIMULATE).getAmount())
                    : resource.getAmount();
            int offered = remaining;
            for (FluidTank tank : working) {
                if (remaining <= 0) {
                    break;
                }
                // FluidTank.drain with a stack only removes matching fluid, so tanks holding
                // another fluid contribute nothing.
                remaining -= tank.drain(new FluidStack(resource, remaining), action).getAmount();
            }
            int extracted = offered - remaining;
            if (action.execute() && extracted > 0) {
                FluidStack exact = new FluidStack(resource, extracted);
                // Succeeds only if the source yields a stack identical to the staged one, fluid
                // and amount alike.
                record(() -> exact.isFluidStackIdentical(source.drain(exact.copy(), FluidAction.EXECUTE)));
            }
            return extracted == 0 ? FluidStack.EMPTY : new FluidStack(resource, extracted);
        }

        /** Drains the fluid of the first non-empty working tank. */
        public FluidStack drain(int amount, FluidAction action) {
            // Delegates to the stack form, so blocking, capping and recording all apply; only the
            // first non-empty tank's fluid is drained.
            for (FluidTank tank : working) {
                if (!tank.isEmpty()) {
                    return drain(new FluidStack(tank.getFluid(), amount), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }
    /**
     * Stages an energy level in stored, bounded by the source's capacity and its simulated
     * transfers.
     */
    private final class Energy implements IEnergyStorage
    {
        final IEnergyStorage source;
        final int before;
        int stored;
        Energy(IEnergyStorage source) {
            this.source = source;
            before = stored = source.getEnergyStored();

            // stored is the staged level; source is only changed when the transaction commits
            enlist(() -> source.getEnergyStored() == before, () -> {
                // EnergyStorage is reset by deserializing the recorded level. Otherwise the
                // difference is pushed back: with 500 recorded and 300 now, delta is 200 and
                // receiveEnergy must accept all 200, or an exception is thrown.
                if (source instanceof EnergyStorage mutable) {
                    mutable.deserializeNBT(IntTag.m_128679_(before));
                } else {
                    int delta = before - source.getEnergyStored();
                    int changed = delta > 0 ? source.receiveEnergy(delta, false) : -source.extractEnergy(-delta, false);
                    if (changed != delta) {
                        throw new IllegalStateException("Energy rollback refused");
                    }
                }
            });
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // The amount is the smallest of the request, the staged free space and the source's
            // simulated acceptance. With 1000 capacity, 900 staged and a request of 500, the
            // result is at most 100.
            int accepted = Math.max(0, Math.min(Math.min(maxReceive, getMaxEnergyStored() - stored), source.receiveEnergy(maxReceive, true)));
            if (!simulate && accepted > 0) {
                stored += accepted;
                record(() -> source.receiveEnergy(accepted, false) == accepted);
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Capped by the staged level, so staged extractions can never exceed what was recorded
            // plus staged receipts.
            int extracted = Math.max(0, Math.min(Math.min(maxExtract, stored), source.extractEnergy(maxExtract, true)));
            if (!simulate && extracted > 0) {
                stored -= extracted;
                record(() -> source.extractEnergy(extracted, false) == extracted);
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Reports the staged level, so recipe code sees its own pending changes.
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return source.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return source.canExtract();
        }

        @Override
        public boolean canReceive() {
            return source.canReceive();
        }
    }
}
