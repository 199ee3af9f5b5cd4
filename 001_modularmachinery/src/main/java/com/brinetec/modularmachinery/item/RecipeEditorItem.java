/*
 * Opens RecipeEditorService for a player who passes the m_7500_ and m_20310_(2) checks, using the
 * machine id of the clicked controller when there is one. The block-use and air-use paths gate on
 * the same checks and only call the service for a ServerPlayer. An empty string is what the
 * service receives when there is no machine.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.authoring.RecipeEditorService;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Creative + OP tool: right-clicking a controller opens the recipe editor for its machine;
 * using it in the air opens the editor without a machine.
 */
public final class RecipeEditorItem extends Item {

    public RecipeEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Routing through m_6225_ keeps one check path for both hooks.
        return m_6225_(context);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Any failing check, or no player at all, passes the use on.
        if (player == null || !player.m_7500_() || !player.m_20310_(2)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            // Any block entity other than a MachineControllerBlockEntity, or no block entity at
            // all, leaves machine null.
            BlockEntity be = context.m_43725_().m_7702_(context.m_8083_());
            ResourceLocation machine =
                    be instanceof MachineControllerBlockEntity controller
                            ? controller.previewMachineId() : null;
            // A null id becomes the empty string, the same value m_7203_ sends for an air use.
            RecipeEditorService.open(sp, machine == null ? "" : machine.toString());
        }
        // Reached after the checks pass on either side; m_19078_ receives level.f_46443_, so the
        // result depends on the side even though the service is only called for a ServerPlayer.
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player.m_7500_() && player.m_20310_(2)) {
            if (player instanceof ServerPlayer sp) {
                // Air use always opens with no machine, and unlike the block path no controller
                // lookup happens.
                RecipeEditorService.open(sp, "");
            }
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("editor.modular_machinery_reborn.toolItemHelp")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("editor.modular_machinery_reborn.permission")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
