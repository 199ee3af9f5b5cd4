/* Stand-in for Jade's BlockAccessor: the looked-at block, its state and block entity. */
package snownee.jade.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAccessor extends Accessor<Object> {
    Block getBlock();

    BlockState getBlockState();

    @Nullable
    BlockEntity getBlockEntity();

    BlockPos getPosition();

    @Override
    default Object getTarget() {
        return getBlockEntity();
    }
}
