/*
 * Declares the controller block's type state, which starts at NORMAL, and creates a
 * ParallelControllerBlockEntity for each placement. A use passes the player to that entity's open
 * method only when the hand and the level flag allow it.
 */
package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Placed parallelism controller; using it with the main hand opens its block entity's menu on the server. */
public final class ParallelControllerBlock extends Block implements EntityBlock {
    /**
     * Property named "type" ranging over every ParallelControllerTier value.
     */
    public static final EnumProperty<ParallelControllerTier> TYPE =
            EnumProperty.m_61587_("type", ParallelControllerTier.class);

    public ParallelControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(TYPE, ParallelControllerTier.NORMAL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Opening happens only when f_46443_ is false and the main hand was used; any other case
        // skips it.
        if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND) {
            // If the entity at pos is missing or of another class, nothing opens, yet the same
            // result is still returned.
            if (level.m_7702_(pos) instanceof ParallelControllerBlockEntity controller) {
                controller.open(player);
            }
            // Both returns build the result from f_46443_ alone, so the hand check gates only the
            // opening, not the reported outcome.
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ParallelControllerBlockEntity(pos, state);
    }
}
