/*
 * Moves a pattern's input amounts from AE2 key counters into a machine's item and fluid input
 * hatches through a transactional view, succeeding only if every amount fits.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class PatternInputTransfer {
    private PatternInputTransfer() {
    }

    // Inserts all inputs into a transactional view of the hatches; commits only if everything fit.
    public static boolean push(HatchCollection ports, KeyCounter[] holders) {
        ResourceTransaction transaction = new ResourceTransaction();
        HatchCollection planned = ports.transactionView(transaction);
        for (KeyCounter holder : holders) {
            for (Object2LongMap.Entry<AEKey> entry : holder) {
                long amount = entry.getLongValue();
                // Amounts below zero or above Integer.MAX_VALUE abort the whole push, since stacks
                // count in ints.
                if (amount < 0L || amount > Integer.MAX_VALUE) {
                    return false;
                }
                int remaining = (int) amount;
                if (remaining == 0) {
                    continue;
                }
                if (entry.getKey() instanceof AEItemKey key) {
                    ItemStack stack = key.toStack(remaining);
                    for (IItemHandler input : planned.itemInputs()) {
                        for (int slot = 0; slot < input.getSlots() && remaining > 0; slot++) {
                            // Each slot gets a copy sized to what is left, and the returned
                            // leftover becomes the new remainder: 100 items into a slot taking 64
                            // leaves 36 for the next slot.
                            remaining = input.insertItem(slot, stack.m_255036_(remaining), false).m_41613_();
                        }
                    }
                } else if (entry.getKey() instanceof AEFluidKey fluidKey) {
                    FluidStack stack = fluidKey.toStack(remaining);
                    for (IFluidHandler input : planned.fluidInputs()) {
                        if (remaining <= 0) {
                            break;
                        }
                        // fill returns the amount accepted: 1000 mB into a tank taking 600 leaves
                        // 400 for the next tank.
                        remaining -= input.fill(new FluidStack(stack, remaining), IFluidHandler.FluidAction.EXECUTE);
                    }
                } else {
                    // Keys that are neither items nor fluids reject the push.
                    return false;
                }
                if (remaining != 0) {
                    // Any early return here skips the commit, so the planned inserts are never
                    // applied.
                    return false;
                }
            }
        }
        return transaction.commit();
    }
}
