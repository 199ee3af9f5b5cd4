/*
 * Links a pattern-mirror entity through an AE2 memory card: a main-hand, non-sneaking click with a
 * card tries to bind it to the stored provider, and any other main-hand click reports the current
 * link. All of this runs on the server only.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.implementations.items.IMemoryCard;
import appeng.api.implementations.items.MemoryCardMessages;

import com.brinetec.modularmachinery.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Block that mirrors an ME pattern provider, linked by right-clicking with an AE2 memory card. */
public final class MePatternMirrorBlock extends Block implements EntityBlock {

    /** Settings name a memory card must carry to link a mirror. */
    public static final String CARD_KEY = "block.modular_machinery_reborn.me_pattern_provider";

    public MePatternMirrorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Creates the entity from the registered mirror type.
        return ModBlocks.ME_PATTERN_MIRROR_ENTITY.get().m_155264_(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass, so a click is handled once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client skips this block and goes straight to the shared result.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof MePatternMirrorBlockEntity mirror) {
            var held = player.m_21120_(hand);
            if (held.m_41720_() instanceof IMemoryCard card && !player.m_6144_()) {
                // Checks run in order, so bind is tried only after the settings-name check passes;
                // any failure sends INVALID_MACHINE and keeps the old link.
                if (!player.m_36326_()
                        || !CARD_KEY.equals(card.getSettingsName(held))
                        || !mirror.bind(card.getData(held))) {
                    card.notifyUser(player, MemoryCardMessages.INVALID_MACHINE);
                } else {
                    player.m_5661_(Component.m_237110_(
                            "gui.modular_machinery_reborn.mepatternprovider.linked", mirror.linkDescription()), false);
                }
            } else {
                // no card, or sneaking: report the current link
                player.m_5661_(Component.m_237110_(
                        "gui.modular_machinery_reborn.mepatternprovider.linked", mirror.linkDescription()), false);
            }
        }
        // Reached for every main-hand click on both sides, whether or not a card was held.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
