/*
 * Server and client container for an upgrade bus. Player inventory slots come first (indices
 * 0–35), then one slot per bus slot (36 onwards), in rows of at most nine, centred, from y 18. The
 * server builds it over the bus's own slots; the client reads the position and slot count the
 * server sent and uses the bus at that position in its own level, or a plain handler of that size
 * when it has none (the menu sync fills it either way). Shift-click moves player items into the bus
 * and bus items back to the player.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.UpgradeBusBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public final class UpgradeBusMenu extends AbstractContainerMenu {
    public static final String TITLE_KEY = "gui.modular_machinery_reborn.upgradebus.title";
    public static final int PLAYER_SLOTS = 36;
    public static final int SLOTS_TOP = 18;
    private static final int PER_ROW = 9;

    @Nullable
    private final UpgradeBusBlockEntity bus;
    private final IItemHandler handler;
    private final int busSlots;
    private final int playerInventoryTop;

    public UpgradeBusMenu(int id, Inventory inventory, UpgradeBusBlockEntity bus) {
        this(id, inventory, bus, bus.items());
    }

    public UpgradeBusMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, clientBus(inventory, buf), buf);
    }

    private UpgradeBusMenu(int id, Inventory inventory, @Nullable UpgradeBusBlockEntity bus, @Nullable FriendlyByteBuf buf) {
        // The slot count the server sent wins; a missing count (no extra data) falls back to the bus's own.
        this(id, inventory, bus, handlerFor(bus, buf == null ? -1 : buf.m_130242_()));
    }

    private UpgradeBusMenu(int id, Inventory inventory, @Nullable UpgradeBusBlockEntity bus, IItemHandler handler) {
        super(ModMenus.UPGRADE_BUS.get(), id);
        this.bus = bus;
        this.handler = handler;
        this.busSlots = handler.getSlots();
        int rows = Math.max(1, (busSlots + PER_ROW - 1) / PER_ROW);
        this.playerInventoryTop = SLOTS_TOP + rows * 18 + 14;
        addPlayerSlots(inventory, playerInventoryTop);
        int perRow = Math.min(PER_ROW, Math.max(1, busSlots));
        int left = 8 + (PER_ROW - perRow) * 9;
        for (int i = 0; i < busSlots; i++) {
            m_38897_(new SlotItemHandler(handler, i, left + i % PER_ROW * 18, SLOTS_TOP + i / PER_ROW * 18));
        }
    }

    @Nullable
    private static UpgradeBusBlockEntity clientBus(Inventory inventory, @Nullable FriendlyByteBuf buf) {
        if (buf == null) return null;
        return inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_()) instanceof UpgradeBusBlockEntity bus ? bus : null;
    }

    private static IItemHandler handlerFor(@Nullable UpgradeBusBlockEntity bus, int slots) {
        if (bus != null && (slots < 0 || bus.items().getSlots() == slots)) return bus.items();
        return new ItemStackHandler(Math.max(0, slots));
    }

    private void addPlayerSlots(Inventory inventory, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    /** The bus this menu shows; null on a client that has no bus at the position. */
    @Nullable
    public UpgradeBusBlockEntity bus() {
        return bus;
    }

    /** The slots the menu shows (the bus's, or the client's copy of them). */
    public IItemHandler handler() {
        return handler;
    }

    public int busSlots() {
        return busSlots;
    }

    public int playerInventoryTop() {
        return playerInventoryTop;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = index >= 0 && index < f_38839_.size() ? f_38839_.get(index) : null;
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < PLAYER_SLOTS) {
            if (!m_38903_(stack, PLAYER_SLOTS, PLAYER_SLOTS + busSlots, false)) return ItemStack.f_41583_;
        } else if (!m_38903_(stack, 0, PLAYER_SLOTS, true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        return BlockEntityMenuAccess.stillValid(player, bus);
    }
}
