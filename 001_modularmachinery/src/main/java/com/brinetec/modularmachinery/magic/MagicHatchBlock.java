/*
 * Block for one magic hatch, fixed at construction to a family and to an input or output role,
 * with its state kept in MagicHatchBlockEntity. It ticks that entity on both sides, forwards
 * neighbour updates to its backend, and opens the hatch screen for server players. When the block
 * becomes a different block, it hands each stored orb slot's stack to Containers.
 */
package com.brinetec.modularmachinery.magic;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

public final class MagicHatchBlock extends BaseEntityBlock {
    public final MagicFamily family;
    public final boolean input;
    public MagicHatchBlock(MagicFamily family, boolean input, BlockBehaviour.Properties properties) { super(properties); this.family = family; this.input = input; }
    @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new MagicHatchBlockEntity(pos, state); }
    @Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker exists when TYPE was never registered; otherwise it applies only to the hatch
        // type, and one lambda serves both sides.
        return MagicBlocks.TYPE == null ? null : m_152132_(type, MagicBlocks.TYPE.get(), (world, pos, blockState, blockEntity) -> {
            MagicHatchBlockEntity hatch = (MagicHatchBlockEntity) blockEntity;
            if (world.f_46443_) hatch.clientTick();
            else hatch.serverTick();
        });
    }
    @Override public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        // Runs only when the entity at pos is a hatch, so a missing or foreign entity is ignored.
        if (level.m_7702_(pos) instanceof MagicHatchBlockEntity hatch) hatch.backend().neighborChanged();
    }
    @Override public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Opens only on the server; the hatch is the menu provider, and pos is sent along for the
        // client.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof MagicHatchBlockEntity hatch)
            NetworkHooks.openScreen(serverPlayer, hatch, pos);
        return InteractionResult.m_19078_(level.f_46443_);
    }
    @Override public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a change to another block passes the orbs on, so state changes within the same
        // hatch keep them; this runs before the super call.
        if (!state.m_60713_(next.m_60734_()) && level.m_7702_(pos) instanceof MagicHatchBlockEntity hatch)
            for (int i = 0; i < hatch.orbs().getSlots(); i++)
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), hatch.orbs().getStackInSlot(i).m_41777_());
        super.m_6810_(state, level, pos, next, moving);
    }
}
