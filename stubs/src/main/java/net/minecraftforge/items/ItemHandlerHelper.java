/* Stand-in for Forge's ItemHandlerHelper: stacking checks, sized copies and the comparator level of a handler. */
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return false;
        }
        return ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) {
            return ItemStack.f_41583_;
        }
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }

    /** Inserts into the first slots that take the stack, returning the remainder. */
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.m_41619_()) {
            return stack;
        }
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.m_41619_()) {
                return ItemStack.f_41583_;
            }
        }
        return stack;
    }

    /** Tops up stacks of the same item first, then fills empty slots; returns the remainder. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) {
            return stack;
        }
        if (!stack.m_41753_()) {
            return insertItem(inventory, stack, simulate);
        }
        for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
            if (canItemStacksStack(inventory.getStackInSlot(i), stack)) {
                stack = inventory.insertItem(i, stack, simulate);
            }
        }
        for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
            if (inventory.getStackInSlot(i).m_41619_()) {
                stack = inventory.insertItem(i, stack, simulate);
            }
        }
        return stack;
    }

    /** Puts the stack into the player's main inventory; what doesn't fit is dropped at the player. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        ItemStack remainder = insertItemStacked(new PlayerMainInvWrapper(player.m_150109_()), stack, false);
        if (!remainder.m_41619_()) {
            player.m_36176_(remainder, false);
        }
    }

    /** Comparator signal 0..15: 0 when empty, else 1 plus the mean fill fraction scaled to 14. */
    public static int calcRedstoneFromInventory(IItemHandler inv) {
        if (inv == null) {
            return 0;
        }
        int itemsFound = 0;
        float proportion = 0.0F;
        for (int j = 0; j < inv.getSlots(); j++) {
            ItemStack stack = inv.getStackInSlot(j);
            if (!stack.m_41619_()) {
                proportion += (float) stack.m_41613_()
                        / (float) Math.min(inv.getSlotLimit(j), stack.m_41741_());
                itemsFound++;
            }
        }
        proportion /= (float) inv.getSlots();
        return (int) Math.floor(proportion * 14.0F) + (itemsFound > 0 ? 1 : 0);
    }
}
