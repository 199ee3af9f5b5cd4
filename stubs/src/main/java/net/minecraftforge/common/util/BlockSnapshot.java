/* Stand-in for Forge's BlockSnapshot: a block state (and block entity data) at a position, to restore later. */
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final BlockPos pos;
    private final int flags;
    private final BlockState block;
    private final CompoundTag nbt;
    private final LevelAccessor level;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state,
                          CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.block = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.m_7702_(pos);
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos), be == null ? null : be.m_187480_(), flag);
    }

    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }

    public BlockState getReplacedBlock() {
        return block;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getFlag() {
        return flags;
    }

    public CompoundTag getTag() {
        return nbt;
    }

    public boolean restore() {
        return restore(false);
    }

    public boolean restore(boolean force) {
        return restore(force, true);
    }

    /** Puts the snapshot's state back unless the block changed since (then only when forced). */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        BlockState current = getCurrentBlock();
        // Only the blocks are compared here, so a new state of the same block is still
        // overwritten; Forge compares whole states and, unless forced, refuses then.
        if (current.m_60734_() != block.m_60734_() && !force) {
            return false;
        }
        level.m_7731_(pos, block, notifyNeighbors ? flags : flags & ~1);
        BlockEntity be = level.m_7702_(pos);
        if (nbt != null && be != null) {
            be.m_142466_(nbt);
            be.m_6596_();
        }
        return true;
    }
}
