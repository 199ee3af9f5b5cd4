/* Stand-in for Minecraft's LevelWriter: write access to a level's blocks. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** setBlock: flags 1 = update neighbours, 2 = send to clients, 64 = moved by piston. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    /** removeBlock. */
    boolean m_7471_(BlockPos pos, boolean movedByPiston);

    /** destroyBlock. */
    default boolean m_46961_(BlockPos pos, boolean dropBlock) {
        return m_7740_(pos, dropBlock, null, 512);
    }

    /** destroyBlock(pos, drop, breaker, recursionLeft). */
    boolean m_7740_(BlockPos pos, boolean dropBlock, @javax.annotation.Nullable net.minecraft.world.entity.Entity breaker, int recursionLeft);
}
