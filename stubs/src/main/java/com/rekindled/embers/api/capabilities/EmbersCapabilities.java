/* Stand-in for Embers' EmbersCapabilities: the Forge capability under which blocks hold ember. */
package com.rekindled.embers.api.capabilities;

import com.rekindled.embers.api.power.IEmberCapability;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

public final class EmbersCapabilities {
    public static final Capability<IEmberCapability> EMBER_CAPABILITY = CapabilityManager.get(new CapabilityToken<>() {});

    private EmbersCapabilities() {
    }
}
