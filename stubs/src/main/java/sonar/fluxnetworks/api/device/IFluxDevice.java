/* Stand-in for Flux Networks' IFluxDevice: a device connected to a flux network. */
package sonar.fluxnetworks.api.device;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import sonar.fluxnetworks.common.connection.TransferHandler;

public interface IFluxDevice {
    int getNetworkID();

    FluxDeviceType getDeviceType();

    long getMaxTransferLimit();

    ItemStack getDisplayStack();

    boolean isChunkLoaded();

    TransferHandler getTransferHandler();

    UUID getOwnerUUID();

    String getCustomName();
}
