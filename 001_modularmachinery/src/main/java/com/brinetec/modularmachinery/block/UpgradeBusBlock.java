/*
 * The upgrade bus: a structure part that holds upgrade items. Its tier is the TYPE state (set by
 * the tier's item when placed) and decides how many slots it has. Using it with the main hand
 * opens its screen on the server; when it becomes another block, its items drop.
 */
package com.brinetec.modularmachinery.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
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
import net.minecraftforge.items.ItemStackHandler;

public final class UpgradeBusBlock extends Block implements EntityBlock {
    public static final EnumProperty<UpgradeBusTier> TYPE = EnumProperty.m_61587_("type", UpgradeBusTier.class);

    public UpgradeBusBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(TYPE, UpgradeBusTier.NORMAL));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TYPE);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && hand == InteractionHand.MAIN_HAND
                && level.m_7702_(pos) instanceof UpgradeBusBlockEntity bus) {
            bus.open(player);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a change to another block drops the upgrades; a state change of the bus keeps them.
        if (!state.m_60713_(next.m_60734_()) && level.m_7702_(pos) instanceof UpgradeBusBlockEntity bus) {
            ItemStackHandler items = bus.items();
            for (int i = 0; i < items.getSlots(); i++) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), items.getStackInSlot(i).m_41777_());
            }
        }
        super.m_6810_(state, level, pos, next, moving);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new UpgradeBusBlockEntity(pos, state);
    }
}
