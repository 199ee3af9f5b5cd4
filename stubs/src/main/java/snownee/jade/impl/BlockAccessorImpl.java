/* Stand-in for Jade's BlockAccessorImpl: a plain BlockAccessor built from its parts. */
package snownee.jade.impl;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import snownee.jade.api.BlockAccessor;

public class BlockAccessorImpl implements BlockAccessor {
    private final Level level;
    private final Player player;
    private final CompoundTag serverData;
    private final boolean showDetails;
    private final BlockPos pos;

    public BlockAccessorImpl(Level level, Player player, CompoundTag serverData, boolean showDetails, BlockPos pos) {
        this.level = level;
        this.player = player;
        this.serverData = serverData;
        this.showDetails = showDetails;
        this.pos = pos;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public CompoundTag getServerData() {
        return serverData;
    }

    @Override
    public boolean showDetails() {
        return showDetails;
    }

    @Override
    public Block getBlock() {
        return getBlockState().m_60734_();
    }

    /**
     * Both the state and the block entity are read from the level on every call, while Jade's own
     * accessor returns those captured when it was built.
     */
    @Override
    public BlockState getBlockState() {
        return level.m_8055_(pos);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity() {
        return level.m_7702_(pos);
    }

    @Override
    public BlockPos getPosition() {
        return pos;
    }
}
