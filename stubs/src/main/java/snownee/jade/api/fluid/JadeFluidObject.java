/* Stand-in for Jade's JadeFluidObject: a fluid, an amount and an optional tag. */
package snownee.jade.api.fluid;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;

public record JadeFluidObject(Fluid getType, long getAmount, @Nullable CompoundTag getTag) {
    public static JadeFluidObject of(Fluid fluid, long amount) {
        return new JadeFluidObject(fluid, amount, null);
    }

    public static JadeFluidObject of(Fluid fluid, long amount, @Nullable CompoundTag tag) {
        return new JadeFluidObject(fluid, amount, tag);
    }
}
