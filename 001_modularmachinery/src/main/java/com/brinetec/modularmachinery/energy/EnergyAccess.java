/*
 * Reads and moves energy on any IEnergyStorage in long amounts: a LongEnergyAccess is asked
 * directly, a plain int storage is asked in int-sized steps.
 */
package com.brinetec.modularmachinery.energy;

import net.minecraftforge.energy.IEnergyStorage;

public final class EnergyAccess {
    private EnergyAccess() {
    }

    /** Saturates a long to the int range's non-negative part. */
    public static int asInt(long value) {
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, value));
    }

    public static long stored(IEnergyStorage storage) {
        if (storage == null) return 0L;
        return storage instanceof LongEnergyAccess wide ? wide.getEnergyStoredL() : Math.max(0, storage.getEnergyStored());
    }

    public static long capacity(IEnergyStorage storage) {
        if (storage == null) return 0L;
        return storage instanceof LongEnergyAccess wide ? wide.getMaxEnergyStoredL() : Math.max(0, storage.getMaxEnergyStored());
    }

    /** Energy accepted; a plain storage is offered int-sized chunks until it takes less than offered. */
    public static long receive(IEnergyStorage storage, long amount, boolean simulate) {
        if (storage == null || amount <= 0) return 0L;
        if (storage instanceof LongEnergyAccess wide) return Math.max(0L, wide.receiveEnergyL(amount, simulate));
        if (simulate) return Math.max(0, storage.receiveEnergy(asInt(amount), true));
        long moved = 0L;
        while (moved < amount) {
            int offer = asInt(amount - moved);
            int taken = storage.receiveEnergy(offer, false);
            if (taken <= 0) break;
            moved += taken;
            if (taken < offer) break;
        }
        return moved;
    }

    /** Energy given out; a plain storage is asked in int-sized chunks until it gives less than asked. */
    public static long extract(IEnergyStorage storage, long amount, boolean simulate) {
        if (storage == null || amount <= 0) return 0L;
        if (storage instanceof LongEnergyAccess wide) return Math.max(0L, wide.extractEnergyL(amount, simulate));
        if (simulate) return Math.max(0, storage.extractEnergy(asInt(amount), true));
        long moved = 0L;
        while (moved < amount) {
            int ask = asInt(amount - moved);
            int given = storage.extractEnergy(ask, false);
            if (given <= 0) break;
            moved += given;
            if (given < ask) break;
        }
        return moved;
    }
}
