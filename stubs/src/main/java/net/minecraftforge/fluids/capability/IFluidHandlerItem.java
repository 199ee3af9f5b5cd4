/* Stand-in for Forge's IFluidHandlerItem: the fluid handler of an item container such as a bucket. */
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains so far (a bucket turns into another item). */
    ItemStack getContainer();
}
