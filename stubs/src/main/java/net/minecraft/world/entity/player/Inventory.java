/* Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 hotbar), 4 armour slots and the offhand. */
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    /** items. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(INVENTORY_SIZE, ItemStack.f_41583_);
    /** armor. */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand. */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    /** selected: the hotbar slot in hand. */
    public int f_35977_;
    /** player. */
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected. */
    public ItemStack m_36056_() {
        // No range check in this stub, so a selected index of 36 or more throws. Minecraft's
        // Inventory returns EMPTY when selected is outside the hotbar (0-8).
        return f_35974_.get(f_35977_);
    }

    /** getFreeSlot. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack here, ItemStack stack) {
        return !here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41753_()
                && here.m_41613_() < Math.min(here.m_41741_(), m_6893_());
    }

    /** getSlotWithRemainingSpace: the selected slot, the offhand, then the main slots. */
    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) {
            return f_35977_;
        }
        if (hasRemainingSpaceForItem(m_8020_(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < f_35974_.size(); i++) {
            if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) {
            slot = m_36062_();
        }
        if (slot == -1) {
            return stack.m_41613_();
        }
        ItemStack here = m_8020_(slot);
        if (here.m_41619_()) {
            here = stack.m_255036_(0);
            m_6836_(slot, here);
        }
        int room = Math.min(here.m_41741_(), m_6893_()) - here.m_41613_();
        int move = Math.min(stack.m_41613_(), room);
        here.m_41769_(move);
        return stack.m_41613_() - move;
    }

    /** add: puts the stack in, shrinking it by what fit; true when all of it fit (creative players lose the rest). */
    public boolean m_150079_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            stack.m_41764_(addResource(stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_ != null && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    private NonNullList<ItemStack> compartment(int slot, int[] local) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                local[0] = slot;
                return list;
            }
            slot -= list.size();
        }
        return null;
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] local = new int[1];
        // A negative slot gives EMPTY in this stub. Minecraft's Inventory.getItem has no such
        // check, so a negative slot throws an index error there.
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot, local);
        return list == null ? ItemStack.f_41583_ : list.get(local[0]);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        int[] local = new int[1];
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot, local);
        if (list == null || list.get(local[0]).m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = list.get(local[0]).m_41620_(count);
        if (list.get(local[0]).m_41619_()) {
            list.set(local[0], ItemStack.f_41583_);
        }
        // Here a removal bumps the change counter. Minecraft's Inventory.removeItem does not call
        // setChanged.
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        int[] local = new int[1];
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot, local);
        if (list == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = list.get(local[0]);
        list.set(local[0], ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] local = new int[1];
        NonNullList<ItemStack> list = slot < 0 ? null : compartment(slot, local);
        if (list != null) {
            list.set(local[0], stack);
        }
    }

    @Override
    public void m_6596_() {
        timesChanged++;
    }

    /** getTimesChanged. */
    public int m_36072_() {
        return timesChanged;
    }

    @Override
    public boolean m_6542_(Player player) {
        // True only for the owning player. Minecraft's Inventory instead returns false for a
        // removed owner or for a player more than 8 blocks away (squared distance over 64).
        return f_35978_ == player;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_7755_() {
        return Component.m_237115_("container.inventory");
    }
}
