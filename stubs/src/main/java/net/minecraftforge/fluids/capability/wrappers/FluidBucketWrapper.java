/* Stand-in for Forge's FluidBucketWrapper: the fluid handler of a bucket (empty, or full with 1000 mB of one fluid). */
package net.minecraftforge.fluids.capability.wrappers;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Exposes a bucket stack as one 1000 mB tank that works only for a single-item stack, replacing
 * the held ItemStack with an empty or filled bucket when a fill or drain executes.
 */
public class FluidBucketWrapper implements IFluidHandlerItem, ICapabilityProvider {
    public static final int BUCKET_VOLUME = 1000;

    private final LazyOptional<IFluidHandlerItem> holder = LazyOptional.of(() -> this);
    protected ItemStack container;

    public FluidBucketWrapper(ItemStack container) {
        this.container = container;
    }

    private static Item emptyBucket() {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "bucket"));
    }

    /** The fluid whose bucket item this is, or null. */
    private static Fluid fluidOfBucket(Item item) {
        for (Fluid fluid : ForgeRegistries.FLUIDS.getValues()) {
            if (fluid != Fluids.f_76191_ && fluid.m_6859_() == item) {
                return fluid;
            }
        }
        return null;
    }

    /** Whether the stack is an empty bucket or a bucket of some registered fluid. */
    public static boolean isBucket(ItemStack stack) {
        Item item = stack.m_41720_();
        return !stack.m_41619_() && (item == emptyBucket() || fluidOfBucket(item) != null);
    }

    @Override
    public ItemStack getContainer() {
        return container;
    }

    public FluidStack getFluid() {
        Fluid fluid = fluidOfBucket(container.m_41720_());
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, BUCKET_VOLUME);
    }

    protected void setFluid(FluidStack fluidStack) {
        container = fluidStack.isEmpty() ? new ItemStack(emptyBucket()) : new ItemStack(fluidStack.getFluid().m_6859_());
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        return BUCKET_VOLUME;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return !stack.isEmpty() && stack.getFluid().m_6859_() != null && isBucket(new ItemStack(stack.getFluid().m_6859_()));
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < BUCKET_VOLUME
                || container.m_41720_() != emptyBucket() || !isFluidValid(0, resource)) {
            return 0;
        }
        if (action.execute()) {
            setFluid(resource);
        }
        return BUCKET_VOLUME;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (container.m_41613_() != 1 || resource.getAmount() < BUCKET_VOLUME) {
            return FluidStack.EMPTY;
        }
        FluidStack fluidStack = getFluid();
        if (!fluidStack.isEmpty() && fluidStack.isFluidEqual(resource)) {
            if (action.execute()) {
                setFluid(FluidStack.EMPTY);
            }
            return fluidStack;
        }
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.m_41613_() != 1 || maxDrain < BUCKET_VOLUME) {
            return FluidStack.EMPTY;
        }
        FluidStack fluidStack = getFluid();
        if (!fluidStack.isEmpty() && action.execute()) {
            setFluid(FluidStack.EMPTY);
        }
        return fluidStack;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction facing) {
        return ForgeCapabilities.FLUID_HANDLER_ITEM.orEmpty(capability, holder);
    }
}
