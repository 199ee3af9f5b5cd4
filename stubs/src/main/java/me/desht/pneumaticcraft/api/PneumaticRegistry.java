/* Stand-in for PneumaticCraft's PneumaticRegistry: the entry point other mods get PneumaticCraft's factories from. */
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachineFactory;
import me.desht.pneumaticcraft.common.pressure.MachineAirHandler;

public final class PneumaticRegistry {
    private static final IPneumaticCraftInterface INSTANCE = () -> MachineAirHandler::new;

    private PneumaticRegistry() {
    }

    public static IPneumaticCraftInterface getInstance() {
        return INSTANCE;
    }

    public interface IPneumaticCraftInterface {
        IAirHandlerMachineFactory getAirHandlerMachineFactory();
    }
}
