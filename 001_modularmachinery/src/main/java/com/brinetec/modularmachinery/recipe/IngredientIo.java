/*
 * Counting and taking items that pass a test from a list of item handlers, slot by slot in list
 * order.
 */
package com.brinetec.modularmachinery.recipe;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public final class IngredientIo {
    private IngredientIo() {
    }

    /** Items passing the test, summed over every slot and saturating at Integer.MAX_VALUE. */
    public static int count(List<IItemHandler> handlers, Predicate<ItemStack> test) {
        long total = 0;
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.m_41619_() && test.test(stack)) {
                    total += stack.m_41613_();
                    if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
                }
            }
        }
        return (int) total;
    }

    /**
     * Takes amount items passing the test. A short supply returns false before anything is taken;
     * otherwise each matching slot gives what it can until the amount is met.
     */
    public static boolean extract(List<IItemHandler> handlers, Predicate<ItemStack> test, int amount) {
        if (amount <= 0) return true;
        if (count(handlers, test) < amount) return false;
        int remaining = amount;
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.m_41619_() || !test.test(stack)) continue;
                ItemStack taken = handler.extractItem(slot, Math.min(remaining, stack.m_41613_()), false);
                remaining -= taken.m_41613_();
            }
            if (remaining <= 0) break;
        }
        return remaining <= 0;
    }

    /** How many of the stack fit into the handlers (up to its count), without changing them. */
    public static int room(List<IItemHandler> handlers, ItemStack stack) {
        return stack.m_41613_() - insert(handlers, stack, true);
    }

    /**
     * Inserts the stack, first into slots already holding it, then into the rest; returns what
     * did not fit.
     */
    public static int insert(List<IItemHandler> handlers, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return 0;
        int remaining = stack.m_41613_();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (IItemHandler handler : handlers) {
                for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                    boolean empty = handler.getStackInSlot(slot).m_41619_();
                    if (pass == 0 == empty) continue;
                    // A simulated pass cannot see its own earlier inserts, so a simulation counts
                    // each slot once: the first pass fills partial stacks, the second empty slots.
                    ItemStack left = handler.insertItem(slot, stack.m_255036_(remaining), simulate);
                    remaining = left.m_41613_();
                }
            }
        }
        return remaining;
    }
}
