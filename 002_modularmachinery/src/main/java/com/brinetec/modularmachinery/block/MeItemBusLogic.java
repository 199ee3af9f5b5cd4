package com.brinetec.modularmachinery.block;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Tick logic for a ME item bus, kept separate from the slot handler and
 * the AE2 storage. A configured slot names an exact target stack: the bus
 * pulls only that item and returns anything in the slot that does not
 * match. An unconfigured slot returns whatever it holds to the network.
 */
public final class MeItemBusLogic {

    /** The slice of the ME network the bus needs. */
    public interface Storage {

        /** Inserts as much as the network accepts and returns the accepted count. */
        int insert(ItemStack stack);

        /** Pulls up to {@code count} items matching the prototype and returns the moved count. */
        int extract(ItemStack filter, int count);
    }

    private MeItemBusLogic() {
    }

    /**
     * Pulls toward the configured targets and returns anything not matching
     * its slot to the network.
     */
    public static boolean tickInput(
            ItemStackHandler slots, ItemStackHandler configHandler, Storage storage,
            int[] failures, boolean ambientFlush) {
        boolean moved = false;
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            // Re-arm a backed-off slot only on the ambient flush; the
            // ordinary pass must not clear the adaptive backoff.
            if (!ambientFlush && failures[slot] > 0) {
                continue;
            }
            if (ambientFlush) {
                failures[slot] = 0;
            }

            ItemStack target = configHandler.getStackInSlot(slot);
            ItemStack held = slots.getStackInSlot(slot);

            if (target.m_41619_()) {
                // Unconfigured slots return any held stack to the network.
                if (!held.m_41619_()) {
                    int returned = insert(storage, held);
                    if (returned > 0) {
                        shrink(held, returned);
                        slots.setStackInSlot(slot, held);
                        moved = true;
                    }
                }
                continue;
            }

            // A mismatching stack in the slot goes back first, so the slot
            // is only ever refilled with its configured item. What the
            // network refuses stays behind and the slot backs off.
            if (!held.m_41619_() && !ItemStack.m_150942_(held, target)) {
                int returned = insert(storage, held);
                if (returned > 0) {
                    shrink(held, returned);
                    slots.setStackInSlot(slot, held);
                    moved = true;
                }
                // A slot that still holds a mismatching stack never gets a refill on this tick.
                if (!held.m_41619_()) {
                    failures[slot]++;
                    continue;
                }
            }

            int desired = target.m_41613_();

            // Above the configured count: return the surplus.
            if (held.m_41613_() > desired) {
                ItemStack surplus = held.m_255036_(held.m_41613_() - desired);
                int returned = insert(storage, surplus);
                if (returned > 0) {
                    shrink(held, returned);
                    slots.setStackInSlot(slot, held);
                    moved = true;
                }
                if (returned < surplus.m_41613_()) {
                    failures[slot]++;
                }
                // Returning a surplus and pulling items never happen in the same slot on the same
                // tick.
                continue;
            }

            // Below the configured count: pull the missing count.
            if (held.m_41613_() < desired) {
                int missing = desired - held.m_41613_();
                // The requested count and the clamp both use missing, so the slot never grows past
                // the configured count.
                int pulled = extract(storage, target.m_255036_(missing), missing);
                if (pulled > 0) {
                    if (held.m_41619_()) {
                        // Built from the configured stack, so its NBT
                        // carries over.
                        slots.setStackInSlot(slot, target.m_255036_(pulled));
                    } else {
                        // The held stack is grown in place and then written back, so the handler
                        // registers the change.
                        held.m_41769_(pulled);
                        slots.setStackInSlot(slot, held);
                    }
                    moved = true;
                }
                // A partial pull is counted as a failure, so the slot waits for the ambient flush
                // before retrying.
                if (pulled < missing) {
                    failures[slot]++;
                }
            }
        }
        return moved;
    }

    /** Sends every held stack to the network and empties what is accepted. */
    public static boolean tickOutput(
            ItemStackHandler slots, Storage storage, int[] failures, boolean ambientFlush) {
        boolean moved = false;
        for (int slot = 0; slot < slots.getSlots(); slot++) {
            // A slot with a recorded failure is skipped until an ambient flush clears the counter.
            if (!ambientFlush && failures[slot] > 0) {
                continue;
            }
            if (ambientFlush) {
                failures[slot] = 0;
            }
            ItemStack held = slots.getStackInSlot(slot);
            if (held.m_41619_()) {
                continue;
            }
            int sent = insert(storage, held);
            if (sent > 0) {
                shrink(held, sent);
                slots.setStackInSlot(slot, held);
                moved = true;
            }
            // Anything left in the slot after the insert counts as a failure, even if part of it
            // was sent.
            if (!held.m_41619_()) {
                failures[slot]++;
            }
        }
        return moved;
    }

    /**
     * Moves a stack into the network. The reported count is clamped
     * between zero and the stack's count.
     */
    private static int insert(Storage storage, ItemStack stack) {
        // The clamp means a negative report is treated as zero, and an over-report cannot shrink
        // the stack below zero.
        return Math.max(0, Math.min(stack.m_41613_(), storage.insert(stack.m_41777_())));
    }

    /** Same clamping as {@link #insert}, for items pulled from the network. */
    private static int extract(Storage storage, ItemStack prototype, int count) {
        return Math.max(0, Math.min(count, storage.extract(prototype, count)));
    }

    private static void shrink(ItemStack stack, int count) {
        stack.m_41774_(count);
    }
}
