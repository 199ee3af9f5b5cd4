/* Stand-in for Forge's FluidUtil: moving fluid between tanks and item containers such as buckets. */
package net.minecraftforge.fluids;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Moves fluid between handlers by first simulating a drain and a fill, then doing them; the
 * container helpers act on the handler of a one-item copy and return the changed container.
 */
public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid handler of a one-item copy of the stack (its own capability, or a bucket's wrapper). */
    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        ItemStack copy = ItemHandlerHelper.copyStackWithSize(itemStack, 1);
        if (copy.m_41619_()) {
            return LazyOptional.empty();
        }
        LazyOptional<IFluidHandlerItem> cap = copy.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM);
        if (cap.isPresent()) {
            return cap;
        }
        return FluidBucketWrapper.isBucket(copy) ? LazyOptional.of(() -> new FluidBucketWrapper(copy)) : LazyOptional.empty();
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.m_41619_()) {
            return Optional.empty();
        }
        return getFluidHandler(container).map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE));
    }

    /** Moves up to maxAmount from source to destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, int maxAmount,
                                              boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (drainable.isEmpty()) {
            return FluidStack.EMPTY;
        }
        int fillableAmount = fluidDestination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillableAmount <= 0) {
            return FluidStack.EMPTY;
        }
        drainable.setAmount(fillableAmount);
        if (!doTransfer) {
            return drainable;
        }
        FluidStack drained = fluidSource.drain(drainable, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) {
            return FluidStack.EMPTY;
        }
        drained.setAmount(fluidDestination.fill(drained, IFluidHandler.FluidAction.EXECUTE));
        return drained;
    }

    /** Fills one item of the container from the source; the result is the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount,
                                                     Player player, boolean doFill) {
        // The player argument goes unused in this stub; Forge's tryFillContainer plays the fluid's
        // bucket-fill sound for a non-null player when doFill is true.
        return getFluidHandler(container).map(handler -> {
            FluidStack simulated = tryFluidTransfer(handler, fluidSource, maxAmount, false);
            if (simulated.isEmpty()) {
                return FluidActionResult.FAILURE;
            }
            if (doFill) {
                tryFluidTransfer(handler, fluidSource, maxAmount, true);
            } else {
                handler.fill(simulated, IFluidHandler.FluidAction.EXECUTE);
            }
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties one item of the container into the destination; the result is the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination,
                                                      int maxAmount, Player player, boolean doDrain) {
        // Here too the player goes unused, so no bucket-empty sound plays, unlike Forge when the
        // drain is done for a player.
        return getFluidHandler(container).map(handler -> {
            FluidStack transfer = tryFluidTransfer(fluidDestination, handler, maxAmount, doDrain);
            if (transfer.isEmpty()) {
                return FluidActionResult.FAILURE;
            }
            if (!doDrain) {
                handler.drain(transfer, IFluidHandler.FluidAction.EXECUTE);
            }
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /**
     * Fills one container of the stack. A single container becomes the result; from a larger stack the
     * filled one goes into the inventory and the result is the stack less one. Creative players keep
     * the container as it was.
     */
    public static FluidActionResult tryFillContainerAndStow(ItemStack container, IFluidHandler fluidSource,
                                                            IItemHandler inventory, int maxAmount, Player player,
                                                            boolean doFill) {
        if (container.m_41619_()) {
            return FluidActionResult.FAILURE;
        }
        if (player != null && player.m_150110_().f_35937_) {
            FluidActionResult filledReal = tryFillContainer(container, fluidSource, maxAmount, player, doFill);
            return filledReal.isSuccess() ? new FluidActionResult(container) : FluidActionResult.FAILURE;
        }
        if (container.m_41613_() == 1) {
            return tryFillContainer(container, fluidSource, maxAmount, player, doFill);
        }
        FluidActionResult filledSimulated = tryFillContainer(container, fluidSource, maxAmount, player, false);
        return stow(container, filledSimulated, inventory, player, doFill,
                () -> tryFillContainer(container, fluidSource, maxAmount, player, doFill));
    }

    /** Like tryFillContainerAndStow, emptying the container into the destination. */
    public static FluidActionResult tryEmptyContainerAndStow(ItemStack container, IFluidHandler fluidDestination,
                                                             IItemHandler inventory, int maxAmount, Player player,
                                                             boolean doDrain) {
        if (container.m_41619_()) {
            return FluidActionResult.FAILURE;
        }
        if (player != null && player.m_150110_().f_35937_) {
            FluidActionResult emptiedReal = tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain);
            return emptiedReal.isSuccess() ? new FluidActionResult(container) : FluidActionResult.FAILURE;
        }
        if (container.m_41613_() == 1) {
            return tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain);
        }
        FluidActionResult emptiedSimulated = tryEmptyContainer(container, fluidDestination, maxAmount, player, false);
        return stow(container, emptiedSimulated, inventory, player, doDrain,
                () -> tryEmptyContainer(container, fluidDestination, maxAmount, player, doDrain));
    }

    private static FluidActionResult stow(ItemStack container, FluidActionResult simulated, IItemHandler inventory,
                                          Player player, boolean doIt,
                                          java.util.function.Supplier<FluidActionResult> real) {
        if (!simulated.isSuccess()) {
            return FluidActionResult.FAILURE;
        }
        if (!ItemHandlerHelper.insertItemStacked(inventory, simulated.getResult(), true).m_41619_() && player == null) {
            return FluidActionResult.FAILURE;
        }
        FluidActionResult done = real.get();
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(inventory, done.getResult(), !doIt);
        if (!remainder.m_41619_() && player != null && doIt) {
            ItemHandlerHelper.giveItemToPlayer(player, remainder);
        }
        ItemStack rest = container.m_41777_();
        rest.m_41774_(1);
        return new FluidActionResult(rest);
    }
}
