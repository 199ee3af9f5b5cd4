/*
 * An energy storage that also speaks in long amounts. The int-width IEnergyStorage methods are
 * derived from the long ones, saturating at Integer.MAX_VALUE.
 */
package com.brinetec.modularmachinery.energy;

import net.minecraftforge.energy.IEnergyStorage;

public interface LongEnergyAccess extends IEnergyStorage {
    long receiveEnergyL(long maxReceive, boolean simulate);

    long extractEnergyL(long maxExtract, boolean simulate);

    long getEnergyStoredL();

    long getMaxEnergyStoredL();

    @Override
    boolean canExtract();

    @Override
    boolean canReceive();

    @Override
    default int receiveEnergy(int maxReceive, boolean simulate) {
        return EnergyAccess.asInt(receiveEnergyL(maxReceive, simulate));
    }

    @Override
    default int extractEnergy(int maxExtract, boolean simulate) {
        return EnergyAccess.asInt(extractEnergyL(maxExtract, simulate));
    }

    @Override
    default int getEnergyStored() {
        return EnergyAccess.asInt(getEnergyStoredL());
    }

    @Override
    default int getMaxEnergyStored() {
        return EnergyAccess.asInt(getMaxEnergyStoredL());
    }
}
