/*
 * Decides whether a player may keep a block-entity menu open: the check fails on a null entity,
 * when m_58901_ is true, or when the entity's m_58904_ level is not the player's level.
 */
package com.brinetec.modularmachinery.menu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class BlockEntityMenuAccess {
    private BlockEntityMenuAccess() {
    }

    static boolean stillValid(Player player, BlockEntity blockEntity) {
        if (blockEntity == null
                || blockEntity.m_58901_()
                || blockEntity.m_58904_() != player.m_9236_()) {
            return false;
        }
        Level level = blockEntity.m_58904_();
        BlockPos pos = blockEntity.m_58899_();
        // The final identity comparison fails once the position holds a different block entity
        // instance, so a replaced block closes the menu even at the same spot.
        return level != null
                && pos.m_203195_(player.m_20182_(), 8.0)
                && level.m_46805_(pos)
                && level.m_7702_(pos) == blockEntity;
    }
}
