/*
 * Routes a use of this item to ConstructToolService. It only does so on the server, for a player
 * who passes the m_7500_ and m_20310_(2) checks. A sneaking player (m_6144_) opens the service
 * with no position, a click on a MachineControllerBlock opens it at that position, and any other
 * block is passed to click. onItemUseFirst and m_7203_ both lead into the same checks, so the
 * block-use and air-use paths share one permission rule. Players failing the checks get PASS, and
 * when level.f_46443_ is set the use reports SUCCESS without calling the service.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.selection.ConstructToolService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

/**
 * Creative + OP tool: click the controller to open its construct editor, or another block
 * to pass it to the construct tool service.
 */
public final class ConstructToolItem extends Item {

    public ConstructToolItem(Properties properties) {
        super(properties);
    }

    /** Tool use requires a server-side creative player with command permission. */
    public static boolean maySelect(boolean clientSide, boolean creative, boolean mayUseCommands) {
        // True only for the combination clientSide false, creative true and mayUseCommands true;
        // for example (false, true, false) gives false.
        return !clientSide && creative && mayUseCommands;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Delegates to m_6225_ so the block path runs through the same checks, whichever of the
        // two hooks is reached first.
        return m_6225_(context);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        // Without a player there is nobody to check or to hand to the service, so the use is
        // passed on.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!(player.m_7500_() && player.m_20310_(2))) {
            return InteractionResult.PASS;
        }
        // Once the permission checks pass, the f_46443_ side reports SUCCESS without touching the
        // service; only the other side goes on to open or click.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // The service takes a ServerPlayer, so any other Player type passes.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        // The sneak check runs before the block lookup, so a sneaking player never reaches click
        // or the controller branch; open gets null instead of a position.
        if (player.m_6144_()) {
            ConstructToolService.open(sp, null);
            return InteractionResult.SUCCESS;
        }
        BlockPos pos = context.m_8083_();
        if (level.m_8055_(pos).m_60734_() instanceof MachineControllerBlock) {
            ConstructToolService.open(sp, pos); // on the controller: open this machine's editor
        } else {
            ConstructToolService.click(sp, pos); // otherwise: hand the clicked block to the service
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Shift-right-click in the air opens the editor without a controller.
        if (player.m_7500_() && player.m_20310_(2) && player.m_6144_()) {
            if (player instanceof ServerPlayer sp) {
                ConstructToolService.open(sp, null);
            }
            // m_19092_ receives level.f_46443_, so the result depends on the side, while the
            // service is only called for a ServerPlayer.
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
        }
        // Non-sneaking players and players failing the checks land here, leaving block clicks to
        // m_6225_.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Both lines are fixed translation keys styled GRAY, added whatever the stack, level or
        // flag.
        tooltip.add(Component.m_237115_("tooltip.constructtool.creative").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.constructtool.usage").m_130940_(ChatFormatting.GRAY));
    }
}
