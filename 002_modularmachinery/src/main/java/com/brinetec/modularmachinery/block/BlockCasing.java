/*
 * Defines a casing block whose block state carries a CASING variant, starting as PLAIN. Each
 * placed casing gets a MachineCasingBlockEntity. The static casing helper reads the variant back
 * from any state of this block.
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

/**
 * Generic machine casing. Its {@link #CASING} property selects the casing
 * variant, read back through {@link #casing(BlockState)}.
 */
public class BlockCasing extends Block implements EntityBlock {

    public static final EnumProperty<CasingType> CASING = EnumProperty.m_61587_("casing", CasingType.class);

    public BlockCasing(BlockBehaviour.Properties properties) {
        super(properties);
        // The property must already be declared in the state definition below for this default to
        // be set.
        m_49959_(m_49966_().m_61124_(CASING, CasingType.PLAIN));
    }

    /* ---------------------------------------------------------------- */
    /*  Block Entity                                                    */
    /* ---------------------------------------------------------------- */

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MachineCasingBlockEntity(pos, state);
    }

    public static CasingType casing(BlockState state) {
        // The state must come from a block that declares CASING.
        return state.m_61143_(CASING);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Declaring CASING here is what lets states of this block hold a variant at all.
        builder.m_61104_(CASING);
    }

}
