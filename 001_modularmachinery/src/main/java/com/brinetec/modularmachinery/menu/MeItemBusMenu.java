/*
 * Server and client container for an ME item hatch. Player inventory slots always come first
 * (indices 0–35). Input buses then get a locked 4×4 config grid and a 4×4 view of the hatch's item
 * handler, while output buses get a 9×4 view instead. Shift-click ranges depend on that fixed
 * order, and one synced data value carries the bus's online flag to the client. On an input bus,
 * button clicks reach MeConfigAmount on the server after side, level and range checks.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.MeBusAccess;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public final class MeItemBusMenu extends AbstractContainerMenu {

    public static final int CONFIG_SLOTS = 16;
    /**
     * An input bus has one internal slot per config slot, so both 4×4 grids share this count.
     */
    public static final int INPUT_INTERNAL_SLOTS = CONFIG_SLOTS;
    public static final int OUTPUT_INTERNAL_SLOTS = 36;
    private static final int PLAYER_SLOTS = 36;

    private final MachineHatchBlockEntity hatch;
    @Nullable
    private final MeBusAccess bus;
    private final boolean input;
    private final int playerInventoryY;
    /**
     * Client copy of the online flag, written only through the data slot's setter when the
     * server's value arrives.
     */
    private int clientOnline;
    /**
     * Single synced value at index 0. On the server it is read live from the bus (1 online, 0
     * offline or no bus), and on the client it returns the last received value. Other indices read
     * 0 and ignore writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (index != 0) {
                return 0;
            }
            if (isClientSide()) {
                return clientOnline;
            }
            return bus != null && bus.meOnline() ? 1 : 0;
        }

        @Override
        public void m_8050_(int index, int value) {
            if (index == 0) {
                clientOnline = value;
            }
        }

        @Override
        public int m_6499_() {
            return 1;
        }
    };

    public MeItemBusMenu(int windowId, Inventory inventory, MachineHatchBlockEntity hatch) {
        super(ModMenus.ME_ITEM_BUS.get(), windowId);
        this.hatch = hatch;
        // Hatches without MeBusAccess leave bus null, which makes the online flag 0 and rejects
        // every button click.
        this.bus = hatch instanceof MeBusAccess access ? access : null;
        this.input = hatch.kind() == HatchKind.ME_ITEM_INPUT;
        this.playerInventoryY = input ? 123 : 113;
        // Player slots are added first so they hold indices 0–35 in both layouts, which the
        // shift-click ranges rely on.
        addPlayerSlots(inventory, playerInventoryY);

        if (input) {
            for (int i = 0; i < CONFIG_SLOTS; i++) {
                // Config slots take indices 36–51 in a 4×4 grid from (8,35); for example i = 5
                // lands at x 26, y 53. They refuse both insertion and pickup.
                m_38897_(new Slot(new SimpleContainer(CONFIG_SLOTS), i, 8 + i % 4 * 18, 35 + i / 4 * 18) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean m_8010_(Player player) {
                        return false;
                    }
                });
            }
            ItemStackHandler internal = this.hatch.itemHandler();
            // Without an item handler no internal slots are added, leaving only the player and
            // config slots.
            if (internal != null) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        // Internal slots 52–67 mirror handler slots 0–15, row by row, in a second
                        // grid starting at x 98.
                        m_38897_(new SlotItemHandler(internal, col + row * 4, 98 + col * 18, 35 + row * 18));
                    }
                }
            }
            // Registers the online flag so the container sync delivers it to the client's copy.
            m_38884_(data);
        } else {
            ItemStackHandler internal = this.hatch.itemHandler();
            if (internal != null) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 9; col++) {
                        // Handler slot col + row*9 becomes menu index 36 plus that value; for
                        // example row 2, col 3 is handler slot 21, menu index 57, drawn at
                        // (62,60).
                        m_38897_(new SlotItemHandler(internal, col + row * 9, 8 + col * 18, 24 + row * 18));
                    }
                }
            }
            m_38884_(data);
        }
    }

    public MeItemBusMenu(int windowId, Inventory inventory, FriendlyByteBuf buf) {
        // Client constructor: the buffer must carry the hatch position, which is looked up in the
        // player's own level and cast to the hatch type unchecked.
        this(windowId, inventory, (MachineHatchBlockEntity) inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    private void addPlayerSlots(Inventory inventory, int top) {
        // Main inventory (player slots 9–35) in three rows, then the hotbar (0–8) 58 pixels below
        // the top, 4 pixels lower than a fourth row would sit.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    private boolean isClientSide() {
        // A missing level counts as server side, so the data slot then queries the bus directly.
        return hatch.m_58904_() != null && hatch.m_58904_().f_46443_;
    }

    public MachineHatchBlockEntity hatch() {
        return hatch;
    }

    public boolean isInput() {
        return input;
    }

    public boolean meOnline() {
        // Works on both sides because it reads through the data slot: live bus state on the
        // server, the synced copy on the client.
        return data.m_6413_(0) == 1;
    }

    /**
     * From a player slot the stack goes into the internal slots; from any other slot it returns to
     * the player inventory, filled from the end. A failed move returns empty so the transfer
     * stops. Otherwise the source slot is cleared or marked changed, and the copy taken before the
     * move is returned.
     */
    public ItemStack m_7648_(Player player, int index) {
        @Nullable Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < PLAYER_SLOTS) {
            // Input buses skip the config slots and move into the internal slots behind them.
            int first = input ? PLAYER_SLOTS + CONFIG_SLOTS : PLAYER_SLOTS;
            // End bounds are exclusive: input 52 + 16 = 68, output 36 + 36 = 72.
            int last = input ? first + INPUT_INTERNAL_SLOTS : first + OUTPUT_INTERNAL_SLOTS;
            if (!m_38903_(stack, first, last, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, PLAYER_SLOTS, true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Stays open only while the hatch exists and the player is within 8 blocks of its centre
        // (squared distance 64).
        return !hatch.m_58901_()
                && player.m_20238_(Vec3.m_82512_(hatch.m_58899_())) <= 64.0;
    }

    @Override
    public boolean m_6366_(Player player, int action) {
        // The checks short-circuit, so MeConfigAmount.apply runs only on the server, for an input
        // bus with an ME bus and a player in range in the hatch's level. Its result reports
        // whether the click was handled.
        return input && bus != null && hatch.m_58904_() != null
                && !hatch.m_58904_().f_46443_ && hatch.m_58904_() == player.m_9236_() && m_6875_(player)
                && MeConfigAmount.apply(bus, action);
    }
}
