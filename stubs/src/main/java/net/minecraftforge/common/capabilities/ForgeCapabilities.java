/* Stand-in for Forge's ForgeCapabilities: the built-in energy, item and fluid handler capabilities. */
package net.minecraftforge.common.capabilities;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    /**
     * Registered on class load here; Forge only fetches them by token then.
     */
    public static final Capability<IEnergyStorage> ENERGY = CapabilityManager.INSTANCE.register(IEnergyStorage.class);
    public static final Capability<IFluidHandler> FLUID_HANDLER = CapabilityManager.INSTANCE.register(IFluidHandler.class);
    public static final Capability<IFluidHandlerItem> FLUID_HANDLER_ITEM = CapabilityManager.INSTANCE.register(IFluidHandlerItem.class);
    public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.INSTANCE.register(IItemHandler.class);

    private ForgeCapabilities() {
    }
}
