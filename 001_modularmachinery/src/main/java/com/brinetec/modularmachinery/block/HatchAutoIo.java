/*
 * Schedules and performs one-way item and energy transfers between a hatch's internal storage and
 * an external neighbour. A success counter kept within 0..11 rises through onSuccess and falls
 * through onFailure. A higher count shortens the polling interval, and failures stretch it back
 * toward 60 ticks. A dirty flag forces an immediate attempt. pull and push walk every pair of
 * slots and report whether anything moved, while pushEnergy offers energy in a simulated call
 * before moving it.
 */
package com.brinetec.modularmachinery.block;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/** Timing and transfer rules for one-way automation hatches. */
final class HatchAutoIo {
    static final int MIN_WORK_DELAY = 5;
    static final int MAX_WORK_DELAY = 60;
    private static final int MAX_SUCCESS_COUNTER = 11;

    private HatchAutoIo() {
    }

    static boolean shouldWork(int ticks, int successCounter, boolean dirty) {
        if (dirty) return true;
        if (successCounter <= 0) return ticks % MAX_WORK_DELAY == 0;
        // Each success trims 5 ticks. Example: a counter of 3 gives max(5, 60-15) = 45, so work
        // runs on ticks divisible by 45. At a counter of 11 the delay reaches its floor of 5.
        int delay = Math.max(MIN_WORK_DELAY, MAX_WORK_DELAY - successCounter * 5);
        return ticks % delay == 0;
    }

    static int onSuccess(int successCounter) {
        return Math.min(MAX_SUCCESS_COUNTER, successCounter + 1);
    }

    static int onFailure(int successCounter) {
        return Math.max(0, successCounter - 1);
    }

    static boolean pull(IItemHandler external, ItemStackHandler internal) {
        boolean moved = false;

        // External slots
        for (int i = 0; i < external.getSlots(); i++) {
            ItemStack extStack = external.getStackInSlot(i);
            if (extStack.m_41619_()) continue;

            // Try to insert into internal
            for (int j = 0; j < internal.getSlots(); j++) {
                ItemStack inStack = internal.getStackInSlot(j);

                // Calculate how much we can actually take
                int maxToTake = Math.min(extStack.m_41613_(), extStack.m_41741_());

                if (inStack.m_41619_()) {
                    // Try to take directly
                    ItemStack taken = external.extractItem(i, Math.min(maxToTake, internal.getSlotLimit(j)), false);
                    if (!taken.m_41619_()) {
                        // The extracted stack fills the empty slot as is. The external stack is
                        // then read again, because the extraction changed it.
                        internal.setStackInSlot(j, taken);
                        moved = true;
                        extStack = external.getStackInSlot(i);
                        if (extStack.m_41619_()) break;
                    }
                    continue;
                }

                // Check space and stackability
                int slotLimit = Math.min(inStack.m_41741_(), internal.getSlotLimit(j));
                // Slots already at the lower of the item's limit and the handler's limit are
                // skipped before the items are compared.
                if (inStack.m_41613_() >= slotLimit) continue;
                if (!ItemStack.m_150942_(inStack, extStack)) continue;

                int space = slotLimit - inStack.m_41613_();
                // Example: an internal slot holds 40 with a limit of 64, so space is 24. With 30
                // items outside, toTake is 24.
                int toTake = Math.min(space, maxToTake);
                if (toTake <= 0) continue;

                ItemStack taken = external.extractItem(i, toTake, false);
                if (!taken.m_41619_()) {
                    ItemStack newInStack = inStack.m_41777_();
                    newInStack.m_41769_(taken.m_41613_());
                    // The grown stack is written back through setStackInSlot, so the handler
                    // records the change.
                    internal.setStackInSlot(j, newInStack);
                    moved = true;
                    // Update extStack
                    extStack = external.getStackInSlot(i);
                    if (extStack.m_41619_()) break;
                }
            }
        }
        return moved;
    }

    static boolean push(ItemStackHandler internal, IItemHandler external) {
        boolean moved = false;

        // External slots
        for (int i = 0; i < external.getSlots(); i++) {
            ItemStack extStack = external.getStackInSlot(i);

            // Optimization: check if slot is full
            if (!extStack.m_41619_() && extStack.m_41613_() >= external.getSlotLimit(i)) continue;

            // Internal slots
            for (int j = 0; j < internal.getSlots(); j++) {
                ItemStack inStack = internal.getStackInSlot(j);
                if (inStack.m_41619_()) continue;

                // Refresh extStack
                extStack = external.getStackInSlot(i);

                // Check compatibility
                boolean match = extStack.m_41619_() || ItemStack.m_150942_(extStack, inStack);
                if (!match) continue;

                // Check space
                if (!extStack.m_41619_()) {
                    if (extStack.m_41613_() >= external.getSlotLimit(i)) {
                        // External slot got full during loop
                        break; // Break inner loop (filling this slot)
                    }
                }

                int initialCount = inStack.m_41613_();
                // insertItem returns whatever did not fit, and that remainder becomes the new
                // content of the internal slot.
                ItemStack remainder = external.insertItem(i, inStack, false);

                int inserted = initialCount - remainder.m_41613_();
                if (inserted <= 0) break; // Slot accepts nothing more
                internal.setStackInSlot(j, remainder);
                moved = true;
                if (remainder.m_41619_()) break; // Source depleted
            }
        }
        return moved;
    }

    /** Pushes at most {@code maxTransfer} FE (simulate-then-commit). Returns the amount moved. */
    static int pushEnergy(EnergyStorage internal, IEnergyStorage external, int maxTransfer) {
        if (external == null || !external.canReceive() || maxTransfer <= 0) return 0;
        // Example: with maxTransfer 100 and 40 stored, amount is 40. If the external side
        // simulates accepting 25, only 25 is extracted and offered.
        int amount = Math.min(maxTransfer, internal.getEnergyStored());
        if (amount <= 0) return 0;
        // Simulate first so the internal store is only debited as much as the external side actually accepts.
        int accepted = external.receiveEnergy(amount, true);
        if (accepted <= 0) return 0;
        int extracted = internal.extractEnergy(accepted, false);
        if (extracted <= 0) return 0;
        // The real receive may take less than the simulated one did. The returned value is what
        // actually arrived, not what was extracted.
        int moved = external.receiveEnergy(extracted, false);
        if (moved < extracted) internal.receiveEnergy(extracted - moved, false); // give back any remainder
        return moved;
    }
}
