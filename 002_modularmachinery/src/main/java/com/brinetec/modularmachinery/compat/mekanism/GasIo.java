/*
 * Static helpers that treat a list of hatch ports as one pool of gas: entries that are not an
 * IGasHandler are skipped, and the rest are read or filled in list order. count and capacity
 * report stored and free amounts for one gas type, clamped to Integer.MAX_VALUE. extract and
 * insert first check that the whole amount fits, using count or the simulated canInsert, and only
 * then transfer handler by handler, so a short pool leaves every handler untouched.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

final class GasIo {
    private GasIo() {
    }

    private static IGasHandler gasOf(Object port) {
        return port instanceof IGasHandler handler ? handler : null;
    }

    /**
     * Sums every tank holding the same gas type in a long so large tanks cannot wrap, and returns
     * Integer.MAX_VALUE as soon as the sum reaches it. Example: tanks with 300 and 900 of the gas
     * plus one tank holding another gas give 1200.
     */
    static int count(List<?> handlers, GasStack gas) {
        long total = 0L;
        for (Object port : handlers) {
            IGasHandler handler = gasOf(port);
            if (handler == null) continue;
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                GasStack stored = handler.getChemicalInTank(tank);
                if (!stored.isEmpty() && stored.isTypeEqual(gas)) {
                    total += stored.getAmount();
                    if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
                }
            }
        }
        return (int) total;
    }

    /**
     * An amount of zero or less succeeds without touching any handler. Each handler is asked for
     * whatever is still missing, so 500 requested from ports holding 200 and 400 drains 200 and
     * then 300.
     */
    static boolean extract(List<?> handlers, GasStack gas, int amount) {
        if (amount <= 0) return true;
        if (count(handlers, gas) < amount) return false;
        long remaining = amount;
        for (Object port : handlers) {
            IGasHandler handler = gasOf(port);
            if (handler == null) continue;
            if (remaining <= 0L) break;
            GasStack drained = handler.extractChemical(new GasStack(gas, remaining), Action.EXECUTE);
            remaining -= drained.getAmount();
        }
        return remaining <= 0L;
    }

    /**
     * Each handler is simulated with only what earlier handlers would leave over, so the check
     * follows the same order and split that insert uses when it executes.
     */
    static boolean canInsert(List<?> handlers, GasStack gas, int amount) {
        if (amount <= 0) return true;
        long remaining = amount;
        for (Object port : handlers) {
            IGasHandler handler = gasOf(port);
            if (handler == null) continue;
            if (remaining <= 0L) break;
            GasStack leftover = handler.insertChemical(new GasStack(gas, remaining), Action.SIMULATE);
            remaining = leftover.getAmount();
        }
        return remaining <= 0L;
    }

    static boolean insert(List<?> handlers, GasStack gas, int amount) {
        if (amount <= 0) return true;
        if (!canInsert(handlers, gas, amount)) return false;
        long remaining = amount;
        for (Object port : handlers) {
            IGasHandler handler = gasOf(port);
            if (handler == null) continue;
            if (remaining <= 0L) break;
            GasStack leftover = handler.insertChemical(new GasStack(gas, remaining), Action.EXECUTE);
            remaining = leftover.getAmount();
        }
        // Reached only if the executed pass left gas that the simulation said would fit.
        if (remaining > 0L) {
            throw new IllegalStateException("Gas insertion disagreed with its own simulation for "
                    + gas.getTypeRegistryName() + " x" + amount + " (leftover " + remaining + ")");
        }
        return true;
    }

    /**
     * Free space usable for this gas: empty tanks count fully, tanks holding the same gas count
     * capacity minus contents, and tanks holding another gas are skipped. Example: a 1000 tank
     * holding 300 of the gas plus an empty 500 tank give 1200.
     */
    static int capacity(List<?> handlers, GasStack gas) {
        long capacity = 0L;
        for (Object port : handlers) {
            IGasHandler handler = gasOf(port);
            if (handler == null) continue;
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                GasStack stored = handler.getChemicalInTank(tank);
                long free = handler.getTankCapacity(tank);
                if (!stored.isEmpty()) {
                    if (!stored.isTypeEqual(gas)) continue;
                    free -= stored.getAmount();
                }
                if (free > 0L) capacity += free;
                if (capacity >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            }
        }
        return (int) capacity;
    }
}
