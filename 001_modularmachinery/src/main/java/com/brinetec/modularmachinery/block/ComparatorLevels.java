/*
 * Turns hatch and controller contents into a 0–15 comparator signal. Inventories go through
 * Forge's inventory helper, while tanks and energy stores scale their fill fraction to 15 and
 * round it. Every null or zero-capacity source gives 0.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.energy.EnergyAccess;

import javax.annotation.Nullable;

import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

final class ComparatorLevels {
    private ComparatorLevels() {
    }

    static int items(@Nullable IItemHandler handler) {
        return handler == null ? 0 : ItemHandlerHelper.calcRedstoneFromInventory(handler);
    }

    static int tank(@Nullable FluidTank tank) {
        if (tank == null) return 0;
        int cap = tank.getCapacity();
        if (cap <= 0) return 0;
        // Example: 333 mB in a 1000 mB tank gives 15 × 0.333 = 4.995, which rounds to 5. clamp
        // keeps an overfilled amount at 15.
        return clamp(Math.round(15.0F * (tank.getFluidAmount() / (float) cap)));
    }

    static int energy(@Nullable EnergyStorage energy) {
        if (energy == null) return 0;
        long cap = EnergyAccess.capacity(energy);
        if (cap <= 0) return 0;
        // The ratio is taken in double before it is narrowed to float, so large long stored and
        // capacity values keep their precision.
        return clamp(Math.round(15.0F * (float) ((double) EnergyAccess.stored(energy) / cap)));
    }

    /** A formed controller is always weak signal while idle; active recipes are full signal. */
    static int controller(boolean working, boolean formed) {
        return working ? 15 : formed ? 1 : 0;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(15, value));
    }
}
