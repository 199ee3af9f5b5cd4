/* Stand-in for PneumaticCraft's IAirHandlerMachineFactory: makes the air handlers of machines. */
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandlerMachineFactory {
    /** A handler of the given volume (mL) rated for tier two: danger at 20 bar, critical at 25 bar. */
    IAirHandlerMachine createTierTwoAirHandler(int volume);
}
