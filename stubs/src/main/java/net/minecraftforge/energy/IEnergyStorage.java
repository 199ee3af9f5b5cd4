/* Stand-in for Forge's IEnergyStorage: an energy buffer with simulated receive and extract. */
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Returns the energy accepted (or that would be). */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Returns the energy removed (or that would be). */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
