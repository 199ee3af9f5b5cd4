package com.brinetec.modularmachinery.block;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.ItemStackHandler;

/** Drops the contents of an item handler into the world. */
final class ItemStackDrops {

    private ItemStackDrops() {
    }

    /**
     * Drain {@code items}, handing a copy of every non-empty stack to
     * {@code sink} and blanking the slot.
     *
     * @return the number of stacks handed to {@code sink}
     */
    static int clearInto(final ItemStackHandler items, final Consumer<ItemStack> sink) {
        int moved = 0;
        for (int slot = 0; slot < items.getSlots(); slot++) {
            final ItemStack stack = items.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // The sink gets a copy, so blanking the slot next cannot change the stack it was
                // handed.
                sink.accept(stack.m_41777_());
                // Because each slot is blanked as it is handed over, a second call drops nothing
                // and returns 0.
                items.setStackInSlot(slot, ItemStack.f_41583_);
                moved++;
            }
        }
        return moved;
    }

    /**
     * Spill {@code items} into the world at {@code pos}.
     *
     * <p>No-op on the client side and when there is no handler.</p>
     */
    static void pop(final Level level, final BlockPos pos, @Nullable final ItemStackHandler items) {
        // Only the server spawns drops.
        if (items == null || level.f_46443_) {
            return;
        }
        // Each non-empty slot becomes its own drop at pos.
        clearInto(items, stack -> Block.m_49840_(level, pos, stack));
    }

}
