/* Stand-in for Minecraft's Slot: one slot of a menu, showing a container slot at a screen position. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.Optional;

public class Slot {
    private final int slot;
    /** container. */
    public final Container f_40218_;
    /** index: the slot's position in its menu. */
    public int f_40219_;
    /** x. */
    public final int f_40220_;
    /** y. */
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** onTake. */
    public void m_142406_(Player player, ItemStack stack) {
        m_6654_();
    }

    /** mayPlace. */
    public boolean m_5857_(ItemStack stack) {
        return true;
    }

    /** getItem. */
    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    /** hasItem. */
    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    /** setByPlayer. */
    public void m_269060_(ItemStack stack) {
        m_5852_(stack);
    }

    /** set. */
    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    /** setChanged. */
    public void m_6654_() {
        f_40218_.m_6596_();
    }

    /** getMaxStackSize. */
    public int m_6641_() {
        return f_40218_.m_6893_();
    }

    /** getMaxStackSize for a stack. */
    public int m_5866_(ItemStack stack) {
        return Math.min(m_6641_(), stack.m_41741_());
    }

    /** remove: takes up to amount out of the slot. */
    public ItemStack m_6201_(int amount) {
        return f_40218_.m_7407_(slot, amount);
    }

    /** mayPickup. */
    public boolean m_8010_(Player player) {
        return true;
    }

    /** isActive. */
    public boolean m_6659_() {
        return true;
    }

    /** getContainerSlot. */
    public int m_150661_() {
        return slot;
    }

    /** Forge's getSlotIndex. */
    public int getSlotIndex() {
        return slot;
    }

    /** allowModification. */
    public boolean m_150651_(Player player) {
        return m_8010_(player) && m_5857_(m_7993_());
    }

    /** tryRemove: takes up to count if the player may, keeping within the given limit. */
    public Optional<ItemStack> m_150641_(int count, int limit, Player player) {
        if (!m_8010_(player)) {
            return Optional.empty();
        }
        if (!m_150651_(player) && limit < m_7993_().m_41613_()) {
            return Optional.empty();
        }
        count = Math.min(count, limit);
        ItemStack taken = m_6201_(count);
        if (taken.m_41619_()) {
            return Optional.empty();
        }
        if (m_7993_().m_41619_()) {
            m_5852_(ItemStack.f_41583_);
        }
        return Optional.of(taken);
    }

    /** safeTake: tryRemove, then onTake. */
    public ItemStack m_150647_(int count, int limit, Player player) {
        Optional<ItemStack> taken = m_150641_(count, limit, player);
        taken.ifPresent(stack -> m_142406_(player, stack));
        return taken.orElse(ItemStack.f_41583_);
    }

    /** safeInsert: puts up to count of the stack in; returns what is left of it. */
    public ItemStack m_150659_(ItemStack stack, int count) {
        if (stack.m_41619_() || !m_5857_(stack)) {
            return stack;
        }
        ItemStack here = m_7993_();
        int move = Math.min(Math.min(count, stack.m_41613_()), m_5866_(stack) - here.m_41613_());
        if (move <= 0) {
            return stack;
        }
        if (here.m_41619_()) {
            m_5852_(stack.m_41620_(move));
        } else if (ItemStack.m_150942_(here, stack)) {
            stack.m_41774_(move);
            here.m_41769_(move);
            m_5852_(here);
        }
        return stack;
    }

    /** safeInsert with the whole stack. */
    public ItemStack m_150656_(ItemStack stack) {
        return m_150659_(stack, stack.m_41613_());
    }
}
