/* Stand-in for Minecraft's BlockGetter: read access to block states and block entities by position. */
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    /** getBlockEntity. */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState. */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getLightEmission. */
    default int m_7146_(BlockPos pos) {
        return m_8055_(pos).m_60791_();
    }
}
