/*
 * The side of a LongEnergyStorage that pipes see: an input port only receives, an output port only
 * gives out. The machine itself moves energy through the storage directly.
 */
package com.brinetec.modularmachinery.energy;

public final class EnergyPort implements LongEnergyAccess {
    private final LongEnergyStorage storage;
    private final boolean input;

    public EnergyPort(LongEnergyStorage storage, boolean input) {
        this.storage = storage;
        this.input = input;
    }

    public long maxReceiveL() {
        return input ? storage.maxReceiveL() : 0L;
    }

    public long maxExtractL() {
        return input ? 0L : storage.maxExtractL();
    }

    /** Signed move in the port's direction only; returns what moved. */
    public long modify(long delta) {
        if (delta > 0 && !input || delta < 0 && input) return 0L;
        return storage.modify(delta);
    }

    @Override
    public long receiveEnergyL(long maxReceive, boolean simulate) {
        return input ? storage.receiveEnergyL(maxReceive, simulate) : 0L;
    }

    @Override
    public long extractEnergyL(long maxExtract, boolean simulate) {
        return input ? 0L : storage.extractEnergyL(maxExtract, simulate);
    }

    @Override
    public long getEnergyStoredL() {
        return storage.getEnergyStoredL();
    }

    @Override
    public long getMaxEnergyStoredL() {
        return storage.getMaxEnergyStoredL();
    }

    @Override
    public boolean canExtract() {
        return !input && storage.canExtract();
    }

    @Override
    public boolean canReceive() {
        return input && storage.canReceive();
    }
}
