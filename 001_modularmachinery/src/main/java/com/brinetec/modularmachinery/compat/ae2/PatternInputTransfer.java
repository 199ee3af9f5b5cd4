/*
 * Pushes AE2 pattern inputs into a machine's hatches on an all-or-nothing basis. Items and fluids
 * go into the item and fluid inputs of a transaction view, and other key types go to a replaceable
 * AdditionalInput hook. The transaction is committed only if every entry fits completely.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

@Deprecated(forRemoval = false, since = "0.121.79")
public final class PatternInputTransfer {
    private PatternInputTransfer() {}

    @FunctionalInterface
    public interface AdditionalInput { boolean push(HatchCollection ports, AEKey key, long amount); }

    /**
     * By default the hook refuses, so any key that is neither item nor fluid fails the whole push
     * until a hook is installed.
     */
    private static AdditionalInput additionalInput = (ports, key, amount) -> false;

    /**
     * Null is rejected, so the hook is never absent.
     */
    public static void setAdditionalInput(AdditionalInput input) { additionalInput = Objects.requireNonNull(input); }

    // Inserts all inputs into a transactional view of the hatches; commits only if everything fits.
    public static boolean push(HatchCollection ports, KeyCounter[] inputs) {
        ResourceTransaction transaction = new ResourceTransaction();
        HatchCollection transactional = ports.transactionView(transaction);
        for (KeyCounter input : inputs) for (Object2LongMap.Entry<AEKey> entry : input) {
            long requested = entry.getLongValue();
            // Hatch amounts are int-sized, so a negative amount or one above Integer.MAX_VALUE
            // aborts. Returning before commit leaves the transaction uncommitted.
            if (requested < 0L || requested > Integer.MAX_VALUE) return false;
            int remaining = (int) requested;
            if (remaining == 0) continue;
            if (entry.getKey() instanceof AEItemKey itemKey) {
                ItemStack stack = itemKey.toStack(remaining);
                for (IItemHandler items : transactional.itemInputs()) {
                    // Fills slot by slot, carrying the leftover forward: 100 items with 64
                    // accepted leaves 36 for the next slot.
                    for (int slot = 0; slot < items.getSlots() && remaining > 0; slot++)
                        remaining = items.insertItem(slot, stack.m_255036_(remaining), false).m_41613_();
                }
            } else if (entry.getKey() instanceof AEFluidKey fluidKey) {
                FluidStack stack = fluidKey.toStack(remaining);
                for (IFluidHandler fluids : transactional.fluidInputs()) {
                    if (remaining <= 0) break;
                    remaining -= fluids.fill(new FluidStack(stack, remaining), IFluidHandler.FluidAction.EXECUTE);
                }
            } else if (additionalInput.push(transactional, entry.getKey(), requested)) {
                remaining = 0;
            } else return false;
            // A partial fit aborts the whole push.
            if (remaining != 0) return false;
        }
        return transaction.commit();
    }
}
