/*
 * Exposes the gas keys of a ProviderBuffer as Mekanism chemical tanks, one per gas key in the
 * buffer's order, rejecting all insertion and drawing out only through the buffer's take. The key
 * list is recomputed on every call, and in a transaction a new port wraps the shadow buffer.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.stacks.AEKey;

import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.List;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

/** Extract-only Mekanism gas handler over the gas keys of a {@link ProviderBuffer}. */
public final class ProviderGasPort implements IGasHandler, ResourceTransaction.OpaquePort {
    private final ProviderBuffer buffer;

    public ProviderGasPort(ProviderBuffer buffer) {
        this.buffer = buffer;
    }

    public static boolean isGas(AEKey key) {
        // A key counts as gas only when it has form 0 and holds a non-empty GasStack.
        return key instanceof MekanismKey chemical
                && chemical.getForm() == 0
                && chemical.getStack() instanceof GasStack gas
                && !gas.isEmpty();
    }

    private List<AEKey> keys() {
        return buffer.keys(ProviderGasPort::isGas);
    }

    @Override
    public int getTanks() {
        return keys().size();
    }

    @Override
    public GasStack getChemicalInTank(int tank) {
        List<AEKey> keys = keys();
        if (!buffer.accessible() || tank < 0 || tank >= keys.size()) return GasStack.EMPTY;
        MekanismKey key = (MekanismKey) keys.get(tank);
        // Unlike the item and fluid handlers, the full long amount is reported without clamping.
        return new GasStack(
                (GasStack) key.getStack(),
                buffer.amount(key));
    }

    @Override
    public void setChemicalInTank(int tank, GasStack stack) {
        throw new UnsupportedOperationException("Read-only input storage");
    }

    @Override
    public long getTankCapacity(int tank) {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean isValid(int tank, GasStack stack) {
        return false;
    }

    @Override
    public GasStack insertChemical(int tank, GasStack stack, Action action) {
        return stack;
    }

    @Override
    public GasStack extractChemical(int tank, long amount, Action action) {
        List<AEKey> keys = keys();
        // Accessibility is checked inside take, which then returns 0.
        if (tank < 0 || tank >= keys.size()) return GasStack.EMPTY;
        MekanismKey key = (MekanismKey) keys.get(tank);
        return new GasStack(
                (GasStack) key.getStack(),
                buffer.take(key, amount, action.execute()));
    }

    @Override
    public Object transactionView(ResourceTransaction tx) {
        return new ProviderGasPort((ProviderBuffer) tx.opaque(buffer));
    }
}
