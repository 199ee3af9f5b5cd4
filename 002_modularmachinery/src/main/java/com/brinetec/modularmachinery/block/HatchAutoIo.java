package com.brinetec.modularmachinery.block;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Automatic item and energy transfer for hatches: a backoff timer that
 * decides when a hatch works, and the transfers themselves.
 */
final class HatchAutoIo {

    /** Fastest cadence: every {@value} ticks once the counter saturates. */
    static final int MIN_WORK_DELAY = 5;
    /** Slowest cadence: a hatch without successes works every {@value} ticks. */
    static final int MAX_WORK_DELAY = 60;

    /** (MAX_WORK_DELAY - MIN_WORK_DELAY) / 5 steps of 5 ticks each. */
    private static final int MAX_SUCCESS_COUNTER = 11;

    private HatchAutoIo() {
    }

    /* ---------------------------------------------------------------- */
    /*  Backoff timer                                                   */
    /* ---------------------------------------------------------------- */

    /**
     * Whether an item hatch moves anything this tick.
     *
     * <p>An inventory change runs immediately. Otherwise the delay starts at
     * {@code MAX_WORK_DELAY} and shrinks by 5 ticks per success counted,
     * down to {@code MIN_WORK_DELAY}.</p>
     */
    static boolean shouldWork(final int ticksExisted, final int successCounter,
                              final boolean inventoryChanged) {
        if (inventoryChanged) {
            return true;
        }
        if (successCounter <= 0) {
            return ticksExisted % MAX_WORK_DELAY == 0;
        }
        // Example: counter 4 gives 60 - 20 = 40 ticks, and counter 11 gives 60 - 55 = 5. The max
        // keeps any larger counter from going under MIN_WORK_DELAY.
        final int workDelay = Math.max(MIN_WORK_DELAY, MAX_WORK_DELAY - successCounter * 5);
        return ticksExisted % workDelay == 0;
    }

    static int onSuccess(final int successCounter) {
        // The cap stops further successes from shortening the delay below MIN_WORK_DELAY.
        return Math.min(MAX_SUCCESS_COUNTER, successCounter + 1);
    }

    static int onFailure(final int successCounter) {
        // Each failure lengthens the delay by only 5 ticks, and the counter never drops below 0.
        return Math.max(0, successCounter - 1);
    }

    /* ---------------------------------------------------------------- */
    /*  Transfers                                                       */
    /* ---------------------------------------------------------------- */

    /**
     * Pulls external items into empty or mergeable internal slots.
     *
     * @return whether anything moved
     */
    static boolean pull(final IItemHandler external, final ItemStackHandler internal) {
        boolean moved = false;
        for (int fromSlot = 0; fromSlot < external.getSlots(); fromSlot++) {
            ItemStack incoming = external.getStackInSlot(fromSlot);
            if (incoming.m_41619_()) {
                continue;
            }
            for (int toSlot = 0; toSlot < internal.getSlots(); toSlot++) {
                final ItemStack resident = internal.getStackInSlot(toSlot);
                // This is the amount to try from the source slot, capped by the stack's own limit.
                // It is recomputed for every target slot because extraction shrinks the source.
                final int space = Math.min(incoming.m_41613_(), incoming.m_41741_());

                if (resident.m_41619_()) {
                    // An empty target slot takes the extracted stack whole.
                    final ItemStack taken = external.extractItem(fromSlot,
                            Math.min(space, internal.getSlotLimit(toSlot)), false);
                    if (!taken.m_41619_()) {
                        internal.setStackInSlot(toSlot, taken);
                        moved = true;
                        // The source is re-read because extraction changed it, and later merges
                        // must see only what remains.
                        incoming = external.getStackInSlot(fromSlot);
                        if (incoming.m_41619_()) {
                            break; // source drained — next source slot
                        }
                    }
                    // Whether or not anything was taken, the loop moves on to the next target
                    // slot.
                    continue;
                }

                final int maxStacking = Math.min(resident.m_41741_(), internal.getSlotLimit(toSlot));
                // Targets already at their stack or slot limit are skipped, as are targets the
                // stack comparison rejects against the incoming stack.
                if (resident.m_41613_() >= maxStacking || !ItemStack.m_150942_(resident, incoming)) {
                    continue;
                }
                // Example: resident 40, limit 64 and space 30 give min(24, 30) = 24.
                final int wanted = Math.min(maxStacking - resident.m_41613_(), space);
                if (wanted <= 0) {
                    continue;
                }
                final ItemStack taken = external.extractItem(fromSlot, wanted, false);
                if (taken.m_41619_()) {
                    continue;
                }
                // A copy is grown and written back through setStackInSlot, so the handler records
                // the change.
                final ItemStack grown = resident.m_41777_();
                grown.m_41769_(taken.m_41613_());
                internal.setStackInSlot(toSlot, grown);
                moved = true;
                incoming = external.getStackInSlot(fromSlot);
                if (incoming.m_41619_()) {
                    break;
                }
            }
        }
        return moved;
    }

    /**
     * Pushes internal items into external slots that still have room.
     *
     * @return whether anything moved
     */
    static boolean push(final ItemStackHandler internal, final IItemHandler external) {
        boolean moved = false;
        for (int outSlot = 0; outSlot < external.getSlots(); outSlot++) {
            ItemStack into = external.getStackInSlot(outSlot);
            // Target slots already at their slot limit are skipped before any internal slot is
            // scanned.
            if (!into.m_41619_() && into.m_41613_() >= external.getSlotLimit(outSlot)) {
                continue; // target already full
            }
            for (int intSlot = 0; intSlot < internal.getSlots(); intSlot++) {
                final ItemStack over = internal.getStackInSlot(intSlot);
                if (over.m_41619_()) {
                    continue;
                }
                // The target is re-read on each pass, because earlier inserts in this loop may
                // have filled it.
                into = external.getStackInSlot(outSlot);
                if (!into.m_41619_()) {
                    if (!ItemStack.m_150942_(into, over)) {
                        continue;
                    }
                    if (into.m_41613_() >= external.getSlotLimit(outSlot)) {
                        break; // target filled up — next target slot
                    }
                }

                final int sent = over.m_41613_();
                // This is a real insert, not a simulation. Whatever the target rejects comes back
                // as the remainder and is written back to the internal slot.
                final ItemStack remainder = external.insertItem(outSlot, over, false);
                final int accepted = sent - remainder.m_41613_();
                if (accepted <= 0) {
                    // The target took nothing, so no other internal stack is tried for this slot.
                    break;
                }
                internal.setStackInSlot(intSlot, remainder);
                moved = true;
                if (remainder.m_41619_()) {
                    break;
                }
            }
        }
        return moved;
    }

    /**
     * Pushes up to {@code maxTransfer} energy from an internal buffer into an
     * external receiver. Energy the target does not take is returned to the
     * buffer.
     *
     * @return energy actually moved
     */
    static int pushEnergy(final EnergyStorage buffer, final IEnergyStorage target,
                          final int maxTransfer) {
        if (target == null || !target.canReceive() || maxTransfer <= 0) {
            return 0;
        }
        // The request never exceeds what the buffer holds.
        final int request = Math.min(maxTransfer, buffer.getEnergyStored());
        if (request <= 0) {
            return 0;
        }
        // The simulation runs first, so only what the target will accept leaves the buffer.
        final int accepted = target.receiveEnergy(request, true);
        if (accepted <= 0) {
            return 0;
        }
        final int pending = buffer.extractEnergy(accepted, false);
        if (pending <= 0) {
            return 0;
        }
        // The real receive may still take less than the simulation promised.
        final int given = target.receiveEnergy(pending, false);
        if (given < pending) {
            buffer.receiveEnergy(pending - given, false); // never discard the shortfall
        }
        return given;
    }

}
