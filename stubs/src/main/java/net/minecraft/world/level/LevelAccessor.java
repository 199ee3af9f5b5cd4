/* Stand-in for Minecraft's LevelAccessor: a level as block code sees it (read, write, tick scheduling). */
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader, LevelWriter {
    /** getServer. */
    @Nullable
    MinecraftServer m_7654_();

    /** getChunkSource. */
    ChunkSource m_7726_();

    /** getBlockTicks. */
    LevelTickAccess<Block> m_183326_();

    /** getFluidTicks. */
    LevelTickAccess<Fluid> m_183324_();

    /** scheduleTick: a block tick at pos after delay game ticks. */
    void m_186460_(BlockPos pos, Block block, int delay);
}
