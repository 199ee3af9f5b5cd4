/* Stand-in for Minecraft's LevelChunk: a view of one chunk of a level; blocks and block entities live in the level. */
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk extends ChunkAccess {
    /** level. */
    final Level f_62776_;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.f_62776_ = level;
    }

    /** getLevel. */
    public Level m_62953_() {
        return f_62776_;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return f_62776_.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return f_62776_.m_6425_(pos);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return m_5685_(pos, EntityCreationType.CHECK);
    }

    /** getBlockEntity(pos, creationType): IMMEDIATE creates a missing entity the state calls for. */
    @Nullable
    public BlockEntity m_5685_(BlockPos pos, EntityCreationType creationType) {
        return creationType == EntityCreationType.IMMEDIATE ? f_62776_.m_7702_(pos) : f_62776_.existingBlockEntity(pos);
    }

    /** getBlockEntities: the block entities in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return f_62776_.blockEntitiesIn(f_187604_);
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
