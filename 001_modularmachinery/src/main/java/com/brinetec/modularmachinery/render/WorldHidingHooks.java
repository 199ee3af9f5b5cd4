/*
 * Answers render-time questions about whether a block position is hidden, by checking it against
 * the current snapshot of the shared INDEX. Each query first resolves the view to a world and
 * requires it to be the exact world the snapshot was built for. Any other world, or the empty
 * initial snapshot, hides nothing. The class also hands out fixed default block and fluid states
 * for callers that put something else in place of a hidden block.
 */
package com.brinetec.modularmachinery.render;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Static hooks that decide whether machine blocks are hidden from rendering. */
public final class WorldHidingHooks {
    public static final WorldVisibilityIndex INDEX = new WorldVisibilityIndex();

    private WorldHidingHooks() {
    }

    /**
     * A RenderView reports the world it stands for, so Snapshot.matches compares against that
     * world rather than the view object; any other object is compared as it is.
     */
    private static Object world(Object view) {
        return view instanceof RenderView renderView ? renderView.mmr$visibilityWorld() : view;
    }

    public static boolean hiddenModel(Object view, BlockPos pos) {
        WorldVisibilityIndex.Snapshot mask = INDEX.snapshot();
        return mask.matches(world(view)) && mask.models().contains(pos.m_121878_());
    }

    public static boolean hiddenComponent(Object view, BlockPos pos) {
        WorldVisibilityIndex.Snapshot mask = INDEX.snapshot();
        return mask.matches(world(view)) && mask.components().contains(pos.m_121878_());
    }

    public static boolean hiddenComponentAt(Object view, int x, int y, int z) {
        WorldVisibilityIndex.Snapshot mask = INDEX.snapshot();
        return mask.matches(world(view)) && mask.components().contains(BlockPos.m_121882_(x, y, z));
    }

    /**
     * Checks the block one step toward side in the models set, which also holds controller
     * positions; e.g. pos (5,64,5) with side UP checks (5,65,5).
     */
    public static boolean hiddenNeighbor(Object view, BlockPos pos, Direction side) {
        WorldVisibilityIndex.Snapshot mask = INDEX.snapshot();
        return mask.matches(world(view)) && mask.models().contains(BlockPos.m_121882_(
                pos.m_123341_() + side.m_122429_(), pos.m_123342_() + side.m_122430_(),
                pos.m_123343_() + side.m_122431_()));
    }

    /**
     * Uses the components set, so a block entity at a controller key position is not hidden by
     * this check; only part positions count.
     */
    public static boolean hiddenBlockEntity(BlockEntity entity) {
        return hiddenComponent(entity.m_58904_(), entity.m_58899_());
    }

    public static BlockState air() {
        return Blocks.f_50016_.m_49966_();
    }

    public static FluidState emptyFluid() {
        return Fluids.f_76191_.m_76145_();
    }

    public interface RenderView {
        Object mmr$visibilityWorld();
    }
}
