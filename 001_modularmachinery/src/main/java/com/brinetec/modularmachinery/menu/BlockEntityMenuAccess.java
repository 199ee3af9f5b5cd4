/*
 * Decides whether a player may keep a block-entity menu open: the check fails on a null entity,
 * when m_58901_ is true, or when the entity's m_58904_ level is not the player's level. Also the
 * shift-click of a menu whose own slots come before the player's inventory.
 */
package com.brinetec.modularmachinery.menu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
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

    private static final int PLAYER_SLOTS = 36;

    /** A menu's moveItemStackTo (m_38903_), which only the menu itself may call. */
    interface StackMover {
        boolean move(ItemStack stack, int start, int end, boolean reverse);
    }

    /**
     * Shift-click in a menu whose own slots (indices 0 to ownSlots - 1) come before the player's
     * 36: an own slot empties into the player's inventory, filled from the end; a player stack
     * goes into the own slots. Returns a copy of the stack as it was, or empty when nothing moved.
     */
    static ItemStack quickMove(List<Slot> slots, int index, int ownSlots, StackMover mover) {
        if (index < 0 || index >= slots.size()) return ItemStack.f_41583_;
        Slot slot = slots.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < ownSlots) {
            if (!mover.move(stack, ownSlots, ownSlots + PLAYER_SLOTS, true)) return ItemStack.f_41583_;
        } else if (ownSlots == 0 || !mover.move(stack, 0, ownSlots, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }
}
