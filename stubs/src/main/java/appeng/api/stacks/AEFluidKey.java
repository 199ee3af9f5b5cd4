/* Stand-in for AE2's AEFluidKey: a fluid plus its NBT tag, compared by value. */
package appeng.api.stacks;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class AEFluidKey extends AEKey {
    public static final int AMOUNT_BUCKET = 1000;
    public static final AEKeyType TYPE = AEKeyType.register(
            new AEKeyType(new ResourceLocation("ae2", "f"), AEFluidKey.class, 125, AEFluidKey::fromTag));

    private final Fluid fluid;
    @Nullable
    private final CompoundTag tag;

    private AEFluidKey(Fluid fluid, @Nullable CompoundTag tag) {
        this.fluid = fluid;
        this.tag = tag == null ? null : tag.m_6426_();
    }

    public static AEFluidKey of(Fluid fluid) {
        return new AEFluidKey(fluid, null);
    }

    public static AEFluidKey of(Fluid fluid, @Nullable CompoundTag tag) {
        return new AEFluidKey(fluid, tag);
    }

    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return new AEFluidKey(stack.getFluid(), stack.getTag());
    }

    @Nullable
    public static AEFluidKey fromTag(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        Fluid fluid = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        if (fluid == null) {
            return null;
        }
        return new AEFluidKey(fluid, tag.m_128441_("tag") ? tag.m_128469_("tag") : null);
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Nullable
    public CompoundTag getTag() {
        return tag == null ? null : tag.m_6426_();
    }

    public boolean matches(FluidStack stack) {
        return stack != null && !stack.isEmpty() && stack.getFluid() == fluid
                && Objects.equals(tag, stack.getTag());
    }

    public FluidStack toStack(int amount) {
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount, tag);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public ResourceLocation getId() {
        return ForgeRegistries.FLUIDS.getKey(fluid);
    }

    @Override
    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();
        out.m_128359_("id", String.valueOf(getId()));
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    @Override
    public Component getDisplayName() {
        return toStack(1).getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEFluidKey other && other.fluid == fluid && Objects.equals(other.tag, tag);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fluid) * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return getId() + (tag == null ? "" : String.valueOf(tag));
    }
}
