/* Stand-in for Mekanism's IGasHandler: indexed gas tanks; insert returns the remainder, extract what was taken. */
package mekanism.api.chemical.gas;

import mekanism.api.Action;

public interface IGasHandler {
    int getTanks();

    GasStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, GasStack stack);

    long getTankCapacity(int tank);

    boolean isValid(int tank, GasStack stack);

    GasStack insertChemical(int tank, GasStack stack, Action action);

    GasStack extractChemical(int tank, long amount, Action action);

    default GasStack getEmptyStack() {
        return GasStack.EMPTY;
    }

    /** Offers the stack to every tank in order; returns what no tank took. */
    default GasStack insertChemical(GasStack stack, Action action) {
        GasStack remaining = stack;
        for (int tank = 0; tank < getTanks() && !remaining.isEmpty(); tank++) {
            remaining = insertChemical(tank, remaining, action);
        }
        return remaining;
    }

    /** Takes up to {@code amount} of the first gas found, from every tank holding it. */
    default GasStack extractChemical(long amount, Action action) {
        GasStack target = GasStack.EMPTY;
        for (int tank = 0; tank < getTanks() && target.isEmpty(); tank++) {
            GasStack inTank = getChemicalInTank(tank);
            if (!inTank.isEmpty()) {
                target = inTank;
            }
        }
        return target.isEmpty() ? GasStack.EMPTY : extractChemical(new GasStack(target, amount), action);
    }

    /** Takes up to the stack's amount of its gas, from every tank holding it. */
    default GasStack extractChemical(GasStack stack, Action action) {
        if (stack.isEmpty()) {
            return GasStack.EMPTY;
        }
        long remaining = stack.getAmount();
        long taken = 0;
        for (int tank = 0; tank < getTanks() && remaining > 0; tank++) {
            if (getChemicalInTank(tank).isTypeEqual(stack)) {
                GasStack out = extractChemical(tank, remaining, action);
                if (!out.isEmpty() && out.isTypeEqual(stack)) {
                    taken += out.getAmount();
                    remaining -= out.getAmount();
                }
            }
        }
        return taken <= 0 ? GasStack.EMPTY : new GasStack(stack, taken);
    }
}
