/*
 * A block whose states carry a CASING property over the CasingType values, starting from
 * CasingType.PLAIN, and which creates a MachineCasingBlockEntity for each placed position.
 * casing() reads that property back from any state of this block.
 */
package com.brinetec.modularmachinery.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BlockCasing extends Block implements EntityBlock {
    public static final EnumProperty<CasingType> CASING = EnumProperty.m_61587_("casing", CasingType.class);

    public BlockCasing(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(CASING, CasingType.PLAIN));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MachineCasingBlockEntity(pos, state);
    }

    public static CasingType casing(BlockState state) {
        return state.m_61143_(CASING);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // CASING must be added to the state builder here, because the constructor's default state
        // and casing() both rely on the property existing on this block's states.
        builder.m_61104_(CASING);
    }
}
