/* Stand-in for PneumaticCraft's PNCCapabilities: the Forge capability under which machines expose their air handler. */
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class PNCCapabilities {
    public static final Capability<IAirHandlerMachine> AIR_HANDLER_MACHINE_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    private PNCCapabilities() {
    }
}
