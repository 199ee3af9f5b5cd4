/*
 * Controller item whose tooltip shows the parent's lines followed by two translated deprecation
 * lines. The deprecation lines are skipped when ModConfig.disableMocDeprecatedTip() returns true.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.config.ModConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * 在控制器物品提示后追加弃用说明，可通过配置关闭。
 */
public final class MocMachineControllerItem extends MachineControllerItem {

    /**
     * Passes block, boundMachine (which may be null) and properties unchanged to
     * MachineControllerItem.
     */
    public MocMachineControllerItem(Block block, @Nullable ResourceLocation boundMachine,
            Item.Properties properties) {
        super(block, boundMachine, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The parent's lines are added first, so the deprecation notice always comes after them.
        super.m_7373_(stack, level, tooltip, flag);
        // The setting is checked each time the tooltip is built, not when the item is created.
        if (ModConfig.disableMocDeprecatedTip()) {
            return;
        }
        tooltip.add(Component.m_237115_("tile.modularmachinery.machinecontroller.deprecated.tip.0"));
        tooltip.add(Component.m_237115_("tile.modularmachinery.machinecontroller.deprecated.tip.1"));
    }
}
