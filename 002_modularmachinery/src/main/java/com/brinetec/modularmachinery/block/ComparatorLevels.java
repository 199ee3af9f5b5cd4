/*
 * Converts container contents into redstone comparator levels from 0 to 15. A null handler or a
 * capacity of zero or less gives 0. Fill fractions are scaled by 15, rounded and clamped.
 * Controllers map their working and formed flags to fixed levels.
 */
package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/** Comparator output levels for item, fluid and energy contents and for controllers. */
final class ComparatorLevels {

    private ComparatorLevels() {
    }

    static int items(@Nullable final IItemHandler handler) {
        return handler == null ? 0 : ItemHandlerHelper.calcRedstoneFromInventory(handler);
    }

    /** 0 for an empty tank, 15 for a full one. */
    static int tank(@Nullable final FluidTank tank) {
        if (tank == null) {
            return 0;
        }
        final int capacity = tank.getCapacity();
        // Also avoids dividing by zero.
        if (capacity <= 0) {
            return 0;
        }
        // Example: 500 of 1000 mB gives round(7.5) = 8.
        return clamp(Math.round(15F * ((float) tank.getFluidAmount() / capacity)));
    }

    static int energy(@Nullable final EnergyStorage energy) {
        if (energy == null) {
            return 0;
        }
        final int capacity = energy.getMaxEnergyStored();
        if (capacity <= 0) {
            return 0;
        }
        // The ratio is taken in double before scaling; e.g. 1 of 100 FE gives round(0.15) = 0.
        return clamp(Math.round(15F * (float) ((double) energy.getEnergyStored() / capacity)));
    }

    /** 15 while working, 1 while formed, 0 otherwise. */
    static int controller(final boolean working, final boolean formed) {
        return working ? 15 : (formed ? 1 : 0);
    }

    private static int clamp(final int level) {
        // Keeps the level within 0..15 even if the stored amount exceeds capacity.
        return Math.max(0, Math.min(15, level));
    }

}
