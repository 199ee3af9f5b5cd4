/*
 * What the machine and the factory controller's menus share: the controller's own slots (the
 * blueprint slot, which takes one blueprint; further slots go leftwards) before the player's
 * inventory, the synced status and formed flag, shift-click and the validity check. The synced
 * values are read live from the controller on the server (serverValue, per menu); the client keeps
 * the copies the sync writes. Only the menus of this package extend it.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.machine.ControllerStatus;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public abstract class AbstractControllerMenu extends AbstractContainerMenu {
    public static final int DATA_STATUS = 0;
    public static final int DATA_FORMED = 1;

    /** Where the controller's first slot (the blueprint) sits; further slots go leftwards. */
    public static final int CONTROLLER_SLOT_X = 152;
    public static final int CONTROLLER_SLOT_Y = 18;
    /** Top of the player's main inventory rows; the hotbar is 58 pixels lower. */
    public static final int PLAYER_INVENTORY_Y = 140;

    @Nullable
    private final MachineControllerBlockEntity machine;
    private final boolean clientSide;
    private final int controllerSlots;
    /** Client-side copies of the synced values. */
    private final int[] received;
    final ContainerData data;

    AbstractControllerMenu(MenuType<?> type, int id, Inventory inventory,
            @Nullable MachineControllerBlockEntity machine, int dataCount) {
        super(type, id);
        this.machine = machine;
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
        this.received = new int[dataCount];
        this.data = new ContainerData() {
            @Override
            public int m_6413_(int index) {
                if (clientSide || AbstractControllerMenu.this.machine == null) {
                    return index >= 0 && index < received.length ? received[index] : 0;
                }
                return serverValue(AbstractControllerMenu.this.machine, index);
            }

            @Override
            public void m_8050_(int index, int value) {
                // Server-side writes are dropped, so the sync can never change the controller.
                if (clientSide && index >= 0 && index < received.length) received[index] = value;
            }

            @Override
            public int m_6499_() {
                return dataCount;
            }
        };
        ItemStackHandler items = machine == null ? null : machine.items();
        this.controllerSlots = items == null ? 0 : items.getSlots();
        // Controller slots come first (indices 0 to controllerSlots - 1), then the player's 36.
        for (int slot = 0; slot < controllerSlots; slot++) {
            m_38897_(new SlotItemHandler(items, slot, CONTROLLER_SLOT_X - slot * 18, CONTROLLER_SLOT_Y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // The slot holds a blueprint, which names the machine to preview or assemble.
                    return stack.m_41720_() instanceof BlueprintItem && super.m_5857_(stack);
                }

                @Override
                public int m_6641_() {
                    // One blueprint per slot.
                    return 1;
                }

                @Override
                public int m_5866_(ItemStack stack) {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, PLAYER_INVENTORY_Y + 58));
        }
    }

    /** The synced value at index, read from the controller on the server. */
    abstract int serverValue(MachineControllerBlockEntity controller, int index);

    /** The controller this menu shows. */
    @Nullable
    public MachineControllerBlockEntity machine() {
        return machine;
    }

    public ControllerStatus status() {
        return ControllerStatus.byOrdinal(data.m_6413_(DATA_STATUS));
    }

    public boolean isFormed() {
        return data.m_6413_(DATA_FORMED) != 0;
    }

    /**
     * Shift-click: a controller slot empties into the player's inventory, hotbar first from the
     * end; a player stack goes into the controller slots (one item each).
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return BlockEntityMenuAccess.quickMove(f_38839_, index, controllerSlots, this::m_38903_);
    }

    @Override
    public boolean m_6875_(Player player) {
        return BlockEntityMenuAccess.stillValid(player, machine);
    }
}
