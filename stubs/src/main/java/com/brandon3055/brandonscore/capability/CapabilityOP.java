/* Stand-in for Brandon's Core's CapabilityOP (Draconic Evolution's library): the capability of its long (OP) energy storages. */
package com.brandon3055.brandonscore.capability;

import com.brandon3055.brandonscore.api.power.IOPStorage;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class CapabilityOP {
    public static final Capability<IOPStorage> OP = CapabilityManager.get(new CapabilityToken<>() {});

    private CapabilityOP() {
    }
}
