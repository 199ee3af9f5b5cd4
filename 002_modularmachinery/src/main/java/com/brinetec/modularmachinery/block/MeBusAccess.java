package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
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
}
