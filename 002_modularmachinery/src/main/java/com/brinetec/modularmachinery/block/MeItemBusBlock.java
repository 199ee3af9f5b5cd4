/*
 * Base for the two ME item bus hatch blocks. The constructor rejects any kind that is not an ME
 * bus, tier returns the first entry of the kind's ladder whatever the block state, and the block
 * entity comes from the AE2 compat factory. Input and Output each take their SIZE property from
 * their HatchKind and start in the ME_INPUT or ME_OUTPUT tier.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.compat.ae2.Ae2ItemBusEntityFactory;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A ME item bus hatch wired to the AE2 network. Its block entity comes from
 * the AE2 compat factory, and its tier is always the first step of its
 * kind's ladder.
 */
public abstract class MeItemBusBlock extends MachineHatchBlock {

    protected MeItemBusBlock(HatchKind kind, BlockBehaviour.Properties properties) {
        super(kind, properties);
        // The check runs after the super constructor, so a wrong kind fails with an
        // IllegalArgumentException naming it.
        if (!kind.isMeBus()) {
            throw new IllegalArgumentException("MeItemBusBlock needs a ME bus kind, got " + kind);
        }
    }

    @Override
    public HatchTier tier(BlockState state) {
        // The state is not read, so a state carrying another SIZE value still reports ladder entry
        // 0.
        return kind().ladder().get(0);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Input and Output share this factory; the bus direction is not passed to it beyond pos
        // and state.
        return Ae2ItemBusEntityFactory.create(pos, state);
    }

    /** Pulls chosen items out of the network. */
    public static final class Input extends MeItemBusBlock {

        /**
         * Read once per class so sizeProperty and the state builder hand out the same property
         * object.
         */
        public static final EnumProperty<HatchTier> SIZE = HatchKind.ME_ITEM_INPUT.sizeProperty();

        public Input(BlockBehaviour.Properties properties) {
            super(HatchKind.ME_ITEM_INPUT, properties);
            m_49959_(m_49966_().m_61124_(SIZE, HatchTier.ME_INPUT));
        }

        @Override
        public EnumProperty<HatchTier> sizeProperty() {
            return SIZE;
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(SIZE);
        }
    }

    /** Sends produced items into the network. */
    public static final class Output extends MeItemBusBlock {

        public static final EnumProperty<HatchTier> SIZE = HatchKind.ME_ITEM_OUTPUT.sizeProperty();

        public Output(BlockBehaviour.Properties properties) {
            super(HatchKind.ME_ITEM_OUTPUT, properties);
            m_49959_(m_49966_().m_61124_(SIZE, HatchTier.ME_OUTPUT));
        }

        @Override
        public EnumProperty<HatchTier> sizeProperty() {
            return SIZE;
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(SIZE);
        }
    }
}
