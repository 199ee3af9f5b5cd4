/* Stand-in for AE2's IEnergyService: the grid's shared AE power buffer. */
package appeng.api.networking.energy;

import appeng.api.config.Actionable;

public interface IEnergyService extends IEnergySource {
    double getStoredPower();

    double getMaxStoredPower();

    /** Adds power; returns what did not fit. */
    double injectPower(double amt, Actionable mode);

    boolean isNetworkPowered();
}
