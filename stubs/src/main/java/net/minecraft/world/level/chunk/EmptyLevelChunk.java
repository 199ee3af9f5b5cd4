/* Stand-in for Minecraft's EmptyLevelChunk: a chunk with only air. */
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos);
        this.biome = biome;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Minecraft's empty chunk answers every position with void air, while this stub returns
        // the default state of Blocks.f_50016_.
        return Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return Fluids.f_76191_.m_76145_();
    }

    @Nullable
    @Override
    public BlockEntity m_5685_(BlockPos pos, LevelChunk.EntityCreationType creationType) {
        return null;
    }

    @Override
    public Map<BlockPos, BlockEntity> m_62954_() {
        return Map.of();
    }

    /** getNoiseBiome. */
    public Holder<Biome> m_203495_(int x, int y, int z) {
        return biome;
    }
}
