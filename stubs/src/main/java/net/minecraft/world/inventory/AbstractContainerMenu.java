/* Stand-in for Minecraft's AbstractContainerMenu: a menu's slots, synced ints, the carried stack and slot clicks. */
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    /** slots. */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** containerId. */
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType. */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** addSlot. */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlot. */
    protected DataSlot m_38895_(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    /** addDataSlots. */
    protected void m_38884_(ContainerData data) {
        for (int i = 0; i < data.m_6499_(); i++) {
            m_38895_(DataSlot.m_39406_(data, i));
        }
    }

    /** getSlot. */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** getItems. */
    public NonNullList<ItemStack> m_38927_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (Slot slot : f_38839_) {
            items.add(slot.m_7993_());
        }
        return items;
    }

    /** setSynchronizer: from now on changes go there; everything is sent once at once. */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        for (int i = 0; i < lastSlots.size(); i++) {
            lastSlots.set(i, ItemStack.f_41583_);
        }
        lastCarried = ItemStack.f_41583_;
        // This sends only slots and a carried stack that differ from EMPTY, each as its own
        // change. Minecraft's menu sends all slots, the carried stack and the data in one
        // sendInitialData call.
        m_38946_();
        for (int i = 0; i < dataSlots.size(); i++) {
            synchronizer.m_142145_(this, i, dataSlots.get(i).m_6501_());
        }
    }

    /** broadcastChanges: sends each slot, the carried stack and each data value that changed. */
    public void m_38946_() {
        // Only the synchronizer hears of changes here. Minecraft's menu also tells each registered
        // ContainerListener about slot and data changes.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                lastSlots.set(i, now.m_41777_());
                if (synchronizer != null) {
                    synchronizer.m_142074_(this, i, now.m_41777_());
                }
            }
        }
        if (!ItemStack.m_41728_(lastCarried, carried)) {
            lastCarried = carried.m_41777_();
            if (synchronizer != null) {
                synchronizer.m_142529_(this, carried.m_41777_());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.m_39409_() && synchronizer != null) {
                synchronizer.m_142145_(this, i, slot.m_6501_());
            }
        }
    }

    /** setItem: the client's copy of a slot changes. */
    public void m_182406_(int slot, int stateId, ItemStack stack) {
        // The state id is ignored in this stub. Minecraft's menu stores it as the menu's current
        // state id.
        m_38853_(slot).m_5852_(stack);
    }

    /** setData: the client's copy of a synced int changes. */
    public void m_7511_(int id, int value) {
        dataSlots.get(id).m_6422_(value);
    }

    /** clickMenuButton. */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** stillValid. */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack: shift-click; returns what was moved or EMPTY. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** getCarried. */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried. */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /** removed: the menu closes; the carried stack goes back to the player. */
    public void m_6877_(Player player) {
        // Runs for any player here. Minecraft's menu returns the carried stack only for a
        // server-side player, and drops it outright when that player is dead or disconnected.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_150079_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /** canTakeItemForPickAll. */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** clicked: a click on a slot (or outside, -999) with a mouse button or hotbar key. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        // No branch handles QUICK_CRAFT, so drag clicks do nothing in this stub. Minecraft spreads
        // the carried stack over the dragged slots and first lets items override stacked-on
        // clicks.
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) {
                    player.m_36176_(button == 0 ? carried : carried.m_41620_(1), true);
                    if (button == 0) {
                        carried = ItemStack.f_41583_;
                    }
                }
            } else if (slotId < 0) {
                return;
            } else if (clickType == ClickType.QUICK_MOVE) {
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) {
                    return;
                }
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_41656_(slot.m_7993_(), moved)) {
                    moved = m_7648_(player, slotId);
                }
            } else {
                clickPickup(f_38839_.get(slotId), button, player);
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            ItemStack held = inventory.m_8020_(button);
            ItemStack here = slot.m_7993_();
            if (held.m_41619_() && here.m_41619_()) {
                return;
            }
            if (held.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, here);
                    // The onSwapCraft call that Minecraft's menu makes here is skipped.
                    slot.m_5852_(ItemStack.f_41583_);
                    slot.m_142406_(player, here);
                }
            } else if (here.m_41619_()) {
                if (slot.m_5857_(held)) {
                    int max = slot.m_5866_(held);
                    if (held.m_41613_() > max) {
                        slot.m_269060_(held.m_41620_(max));
                    } else {
                        inventory.m_6836_(button, ItemStack.f_41583_);
                        slot.m_269060_(held);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(held)) {
                int max = slot.m_5866_(held);
                if (held.m_41613_() > max) {
                    slot.m_269060_(held.m_41620_(max));
                    slot.m_142406_(player, here);
                    if (!inventory.m_150079_(here)) {
                        player.m_36176_(here, true);
                    }
                } else {
                    inventory.m_6836_(button, here);
                    slot.m_269060_(held);
                    slot.m_142406_(player, here);
                }
            }
        } else if (clickType == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) {
                carried = slot.m_7993_().m_255036_(slot.m_7993_().m_41741_());
            }
        } else if (clickType == ClickType.THROW && carried.m_41619_() && slotId >= 0) {
            Slot slot = f_38839_.get(slotId);
            int count = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(count, Integer.MAX_VALUE, player);
            if (!thrown.m_41619_()) {
                player.m_36176_(thrown, true);
            }
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0 && !carried.m_41619_()) {
            // The scan always runs from first to last slot, whatever the clicked slot holds.
            // Minecraft's menu runs it only when the clicked slot is empty or cannot be picked up
            // from, and starts from the last slot when the button is not 0.
            for (int pass = 0; pass < 2; pass++) {
                for (Slot slot : f_38839_) {
                    if (carried.m_41613_() >= carried.m_41741_()) {
                        return;
                    }
                    ItemStack here = slot.m_7993_();
                    if (slot.m_6657_() && ItemStack.m_150942_(here, carried) && slot.m_8010_(player)
                            && m_5882_(carried, slot) && (pass != 0 || here.m_41613_() != here.m_41741_())) {
                        ItemStack taken = slot.m_150647_(here.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                        carried.m_41769_(taken.m_41613_());
                    }
                }
            }
        }
    }

    private void clickPickup(Slot slot, int button, Player player) {
        ItemStack here = slot.m_7993_();
        if (here.m_41619_()) {
            if (!carried.m_41619_()) {
                carried = slot.m_150659_(carried, button == 0 ? carried.m_41613_() : 1);
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int count = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
                Optional<ItemStack> taken = slot.m_150641_(count, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    carried = stack;
                    slot.m_142406_(player, stack);
                });
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(here, carried)) {
                    carried = slot.m_150659_(carried, button == 0 ? carried.m_41613_() : 1);
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack old = here;
                    slot.m_269060_(carried);
                    carried = old;
                    // onTake fires for the swapped-out stack here. Minecraft's menu swaps without
                    // calling it.
                    slot.m_142406_(player, old);
                }
            } else if (ItemStack.m_150942_(here, carried)) {
                slot.m_150641_(here.m_41613_(), carried.m_41741_() - carried.m_41613_(), player).ifPresent(stack -> {
                    carried.m_41769_(stack.m_41613_());
                    slot.m_142406_(player, stack);
                });
            }
        }
        slot.m_6654_();
    }

    /** moveItemStackTo: merges the stack into slots [start, end), then fills the first empty one; true if anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int total = here.m_41613_() + stack.m_41613_();
                    int max = slot.m_5866_(here);
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_269060_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    slot.m_6654_();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
