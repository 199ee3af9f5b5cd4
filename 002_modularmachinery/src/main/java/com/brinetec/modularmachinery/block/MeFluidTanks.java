/*
 * Pools nine 8000 mB tanks into one fluid handler that accepts any fluid and runs a callback on
 * each tank change. fill tops up tanks already holding the same fluid before using empty ones, and
 * drain takes a matching fluid from tanks in index order; the ME bus logic also reaches single
 * tanks through tank(i). For recipe transactions it puts no cap beyond the candidate's own amount,
 * and it snapshots, compares and restores tank contents by copies so a transaction can roll back.
 * Contents persist as a list of per-tank tags.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * The fluid side of an ME fluid bus: nine 8000 mB tanks that accept any
 * fluid. It takes part in recipe transactions: its fill and drain order is the
 * one the transaction's working view follows, so it adds no limits of its own.
 */
public final class MeFluidTanks implements IFluidHandler,
        ResourceTransaction.CandidateFluids, ResourceTransaction.SnapshotParticipant {

    /**
     * SLOTS sets both the reported tank count and the length of every snapshot array; with
     * CAPACITY, totalCapacity comes to 9 × 8000 = 72000 mB.
     */
    public static final int SLOTS = 9;
    public static final int CAPACITY = 8_000;

    /**
     * Filled once in the constructor and never reassigned, so tank(i) always returns the same
     * FluidTank for a slot.
     */
    private final FluidTank[] tanks = new FluidTank[SLOTS];

    /** Every fill and drain of a tank runs {@code changed} (the bus sends its contents to clients). */
    public MeFluidTanks(Runnable changed) {
        for (int i = 0; i < SLOTS; i++) {
            tanks[i] = new FluidTank(CAPACITY) {
                @Override
                protected void onContentsChanged() {
                    changed.run();
                }
            };
        }
    }

    /** The tank holding a slot. */
    public FluidTank tank(int slot) {
        return tanks[slot];
    }

    public int tankCount() {
        return SLOTS;
    }

    public int totalCapacity() {
        return SLOTS * CAPACITY;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (FluidTank tank : tanks) {
            list.add(tank.writeToNBT(new CompoundTag()));
        }
        tag.m_128365_("tanks", list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        ListTag list = tag.m_128437_("tanks", 10);
        // Stops at the shorter of SLOTS and the stored list: a list with fewer entries leaves the
        // later tanks as they were, and extra entries are ignored.
        for (int i = 0; i < SLOTS && i < list.size(); i++) {
            tanks[i].readFromNBT(list.m_128728_(i));
        }
    }

    // --- recipe transactions ---

    @Override
    public int candidateFillLimit(List<FluidStack> candidateContents, FluidStack candidate) {
        // Returning the candidate's full amount adds no limit, so what fits is decided by the
        // transaction's working view alone.
        return candidate.getAmount();
    }

    @Override
    public int candidateDrainLimit(List<FluidStack> candidateContents, FluidStack candidate) {
        return candidate.getAmount();
    }

    @Override
    public Object transactionSnapshot() {
        FluidStack[] snapshot = new FluidStack[SLOTS];
        for (int i = 0; i < SLOTS; i++) {
            // Copies are taken so later fills and drains cannot alter the snapshot.
            snapshot[i] = tanks[i].getFluid().copy();
        }
        return snapshot;
    }

    @Override
    public boolean transactionUnchanged(Object snapshot) {
        FluidStack[] before = (FluidStack[]) snapshot;
        for (int i = 0; i < SLOTS; i++) {
            // Fluid, NBT and amount must all match in every tank; any single difference reports
            // the transaction as changed.
            if (!before[i].isFluidStackIdentical(tanks[i].getFluid())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void transactionRestore(Object snapshot) {
        FluidStack[] before = (FluidStack[]) snapshot;
        for (int i = 0; i < SLOTS; i++) {
            // Copied again so the same snapshot stays intact and can be restored more than once.
            tanks[i].setFluid(before[i].copy());
        }
    }

    @Override
    public int getTanks() {
        return SLOTS;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return tanks[tank].getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        // Every index reports the same capacity; unlike getFluidInTank, the index is not used to
        // reach the array here.
        return CAPACITY;
    }

    @Override
    public boolean isFluidValid(int tank, @Nullable FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return 0;
        }
        int filled = 0;
        int left = resource.getAmount();
        // Same fluid first, then empty tanks.
        for (FluidTank tank : tanks) {
            // The first pass skips empty tanks to keep a fluid together: with tank 0 holding 7000
            // mB of water, filling 3000 mB puts 1000 into tank 0 and 2000 into the first empty
            // tank.
            if (tank.getFluid().isEmpty()
                    || !tank.getFluid().isFluidEqual(resource)) {
                continue;
            }
            // Each tank is offered only what is still owed, so the total never exceeds the
            // resource's amount.
            int part = tank.fill(new FluidStack(resource, left), action);
            filled += part;
            left -= part;
            if (left <= 0) {
                return filled;
            }
        }
        // Tanks holding a different fluid are never used, so the result can be less than
        // requested, or zero, when matching and empty tanks are full.
        for (FluidTank tank : tanks) {
            if (!tank.getFluid().isEmpty()) {
                continue;
            }
            int part = tank.fill(new FluidStack(resource, left), action);
            filled += part;
            left -= part;
            if (left <= 0) {
                return filled;
            }
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty()) {
            return FluidStack.EMPTY;
        }
        int needed = resource.getAmount();
        int taken = 0;
        // Takes from matching tanks in index order until the request is met: draining 10000 mB
        // with tank 2 holding 8000 and tank 5 holding 4000 takes 8000 then 2000.
        for (FluidTank tank : tanks) {
            if (tank.getFluid().isEmpty() || !tank.getFluid().isFluidEqual(resource)) {
                continue;
            }
            FluidStack part = tank.drain(new FluidStack(resource, needed - taken), action);
            taken += part.getAmount();
            if (taken >= needed) {
                break;
            }
        }
        // Nothing drained gives EMPTY rather than a zero-amount stack; otherwise the result
        // carries the requested fluid and NBT.
        return taken == 0 ? FluidStack.EMPTY : new FluidStack(resource, taken);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (maxDrain <= 0) {
            return FluidStack.EMPTY;
        }
        // Drains the first held fluid type across all tanks holding it.
        for (FluidTank tank : tanks) {
            if (tank.getFluid().isEmpty()) {
                continue;
            }
            // The first non-empty tank picks the fluid, then the stack drain gathers that fluid
            // from every tank holding it, up to maxDrain.
            return drain(new FluidStack(tank.getFluid(), maxDrain), action);
        }
        return FluidStack.EMPTY;
    }
}
