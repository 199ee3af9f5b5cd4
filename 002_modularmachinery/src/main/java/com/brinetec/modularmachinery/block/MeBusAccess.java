package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * ME 总线方块（item 或 fluid）对外暴露的访问接口：
 * <ul>
 *   <li>{@link #configHandler()} 配置 handler</li>
 *   <li>{@link #meOnline()} 是否仍挂接到 ME 网络</li>
 *   <li>槽位访问：{@link #configItemAt(int)} 返回该槽配置的 {@link ItemStack}；流体标记通过
 *       {@link #fluidMarkAt(int)} + {@link #fluidMarkAmount(int)} 读取</li>
 *   <li>写入：{@link #setConfigItem(int, ItemStack)} / {@link #setConfigFluid(int, Fluid, int)}，默认不做任何事</li>
 * </ul>
 */
public interface MeBusAccess {

    /**
     * May be null, so callers must check before using the handler.
     */
    @Nullable
    ItemStackHandler configHandler();

    boolean meOnline();

    /** 整张流体罐；默认没有。 */
    @Nullable
    default MeFluidTanks fluidTanks() {
        return null;
    }

    @Nullable
    default ItemStack configItemAt(int slotId) {
        return null;
    }

    @Nullable
    default Fluid fluidMarkAt(int slotId) {
        return null;
    }

    /**
     * Defaults to 0, matching the null mark that fluidMarkAt returns by default.
     */
    default int fluidMarkAmount(int slotId) {
        return 0;
    }

    /**
     * Ignored unless overridden, so reading the slot afterwards may still return null.
     */
    default void setConfigItem(int slotId, @Nullable ItemStack ghost) {
        // no-op
    }

    default void setConfigFluid(int slotId, @Nullable Fluid fluid, int amount) {
        // no-op
    }

    /** The fluid mark of a row with its amount and NBT, as a copy; empty when the row has none. */
    default FluidStack fluidMarkStackAt(int slotId) {
        Fluid fluid = fluidMarkAt(slotId);
        return fluid == null ? FluidStack.EMPTY : new FluidStack(fluid, Math.max(1, fluidMarkAmount(slotId)));
    }

    /** Marks a row for a fluid stack (its NBT kept); an empty stack unmarks it. */
    default void setConfigFluidStack(int slotId, FluidStack stack) {
        setConfigFluid(slotId, stack.isEmpty() ? null : stack.getFluid(), stack.getAmount());
    }

    /** The bus's gas tanks and marks; null when the bus has no gas side (Mekanism absent). */
    @Nullable
    default MeGasStorage gasTanks() {
        return null;
    }

    /** Whether gas can reach an ME network at all (Applied Mekanistics present). */
    default boolean gasNetworkAvailable() {
        return false;
    }

    /** Marks a row for a gas by registry id; a null id clears the row's gas mark. */
    default void setConfigGas(int slotId, @Nullable ResourceLocation gas, int amount) {
        // no-op
    }

    /** The gas an AE2 encoded-stack item stands for, or null. */
    @Nullable
    default MeGasStorage.Entry encodedGas(ItemStack stack) {
        return null;
    }
}
