/* Stand-in for Forge's FluidStack: a fluid with an amount in millibuckets and an optional NBT tag. */
package net.minecraftforge.fluids;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds a fluid, an amount and an optional tag, reading as empty when the fluid is the empty one
 * or the amount is at most zero.
 */
public class FluidStack {
    private static final int TAG_STRING = 8;
    private static final int TAG_COMPOUND = 10;

    public static final FluidStack EMPTY = new FluidStack(Fluids.f_76191_, 0);

    private final Fluid fluid;
    private int amount;
    private CompoundTag tag;
    private boolean isEmpty;

    public FluidStack(Fluid fluid, int amount) {
        // A null fluid becomes the empty fluid here, whereas Forge's constructor throws
        // IllegalArgumentException for a null fluid.
        this.fluid = fluid == null ? Fluids.f_76191_ : fluid;
        this.amount = amount;
        updateEmpty();
    }

    public FluidStack(Fluid fluid, int amount, CompoundTag nbt) {
        this(fluid, amount);
        if (nbt != null) {
            tag = nbt.m_6426_();
        }
    }

    public FluidStack(FluidStack stack, int amount) {
        this(stack.getFluid(), amount, stack.tag);
    }

    public static FluidStack loadFluidStackFromNBT(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128425_("FluidName", TAG_STRING)) {
            return EMPTY;
        }
        ResourceLocation fluidName = ResourceLocation.m_135820_(nbt.m_128461_("FluidName"));
        Fluid fluid = fluidName == null ? null : ForgeRegistries.FLUIDS.getValue(fluidName);
        if (fluid == null) {
            return EMPTY;
        }
        FluidStack stack = new FluidStack(fluid, nbt.m_128451_("Amount"));
        if (nbt.m_128425_("Tag", TAG_COMPOUND)) {
            stack.tag = nbt.m_128469_("Tag");
        }
        return stack;
    }

    public CompoundTag writeToNBT(CompoundTag nbt) {
        nbt.m_128359_("FluidName", fluidName(getFluid()).toString());
        nbt.m_128405_("Amount", amount);
        if (tag != null) {
            nbt.m_128365_("Tag", tag);
        }
        return nbt;
    }

    public void writeToPacket(FriendlyByteBuf buf) {
        buf.m_130085_(fluidName(getFluid()));
        buf.m_130130_(getAmount());
        buf.m_130079_(tag);
    }

    public static FluidStack readFromPacket(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        int amount = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(id);
        if (fluid == null || fluid == Fluids.f_76191_) {
            return EMPTY;
        }
        return new FluidStack(fluid, amount, tag);
    }

    private static ResourceLocation fluidName(Fluid fluid) {
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid);
        return id != null ? id : new ResourceLocation("minecraft", "empty");
    }

    public final Fluid getFluid() {
        return isEmpty ? Fluids.f_76191_ : fluid;
    }

    public final Fluid getRawFluid() {
        return fluid;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    protected void updateEmpty() {
        isEmpty = fluid == Fluids.f_76191_ || amount <= 0;
    }

    public int getAmount() {
        return isEmpty ? 0 : amount;
    }

    public void setAmount(int amount) {
        // Only the shared EMPTY instance is refused, here and in setTag; Forge refuses any stack
        // whose raw fluid is the empty fluid.
        if (this == EMPTY) {
            throw new IllegalStateException("Can't modify the empty stack.");
        }
        this.amount = amount;
        updateEmpty();
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public boolean hasTag() {
        return tag != null;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public void setTag(CompoundTag tag) {
        if (this == EMPTY) {
            throw new IllegalStateException("Can't modify the empty stack.");
        }
        this.tag = tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            setTag(new CompoundTag());
        }
        return tag;
    }

    /** Translation key "fluid_type.<namespace>.<path>", as Forge names a fluid's type. */
    public String getTranslationKey() {
        if (getFluid() == Fluids.f_76191_) {
            return "block.minecraft.air";
        }
        // The key is built from the fluid's registry name; Forge asks the fluid's FluidType, whose
        // description id can differ from it.
        ResourceLocation id = fluidName(getFluid());
        return "fluid_type." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component getDisplayName() {
        return Component.m_237115_(getTranslationKey());
    }

    public FluidStack copy() {
        return new FluidStack(getFluid(), amount, tag);
    }

    /** Same fluid and tag, whatever the amounts. */
    public boolean isFluidEqual(FluidStack other) {
        return getFluid() == other.getFluid() && isFluidStackTagEqual(other);
    }

    public boolean isFluidEqual(ItemStack other) {
        return FluidUtil.getFluidContained(other).map(this::isFluidEqual).orElse(false);
    }

    private boolean isFluidStackTagEqual(FluidStack other) {
        return tag == null ? other.tag == null : other.tag != null && tag.equals(other.tag);
    }

    public static boolean areFluidStackTagsEqual(FluidStack stack1, FluidStack stack2) {
        return stack1.isFluidStackTagEqual(stack2);
    }

    public boolean containsFluid(FluidStack other) {
        return isFluidEqual(other) && amount >= other.amount;
    }

    /** Same fluid, tag and amount. */
    public boolean isFluidStackIdentical(FluidStack other) {
        return isFluidEqual(other) && getAmount() == other.getAmount();
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getFluid(), tag);
    }

    /** Like Forge, equality ignores the amount. */
    @Override
    public final boolean equals(Object o) {
        return o instanceof FluidStack other && isFluidEqual(other);
    }

    @Override
    public String toString() {
        return getAmount() + "mb " + fluidName(getFluid());
    }
}
