/*
 * A slotless container menu that shows a hatch's group-input flag and group id and keeps them in
 * sync with the client through ContainerData. On the server the data reads live from the hatch; on
 * the client it returns the values last received. The server builds the menu with the hatch
 * directly. The buffer constructor reads a block position and looks the hatch up in the player's
 * level.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;

public final class HatchGroupMenu extends AbstractContainerMenu {
    public static final String TITLE_KEY = "gui.modular_machinery_reborn.groupinputconfig.title";
    public static final int DATA_GROUP_INPUT = 0;
    public static final int DATA_GROUP_ID = 1;
    private static final int DATA_COUNT = 2;

    private final MachineHatchBlockEntity hatch;
    /**
     * Holds the synced values; it is written only on the client, through set.
     */
    private final int[] received = new int[DATA_COUNT];
    private final boolean clientSide;
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (clientSide) {
                // An index outside the array reads as 0 rather than throwing.
                return index >= 0 && index < received.length ? received[index] : 0;
            }
            return switch (index) {
                case DATA_GROUP_INPUT -> hatch.isGroupInput() ? 1 : 0;
                case DATA_GROUP_ID -> hatch.groupId();
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            // On the server, writes are ignored because the values always come from the hatch.
            if (clientSide && index >= 0 && index < received.length) {
                received[index] = value;
            }
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    };

    public HatchGroupMenu(int id, Inventory inventory, MachineHatchBlockEntity hatch) {
        super(ModMenus.HATCH_GROUP.get(), id);
        this.hatch = hatch;
        // Client or server is decided once, from the player's level, when the menu is built.
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
        // Registers the two values with the menu so they are sent to the client as they change.
        m_38884_(data);
    }

    public HatchGroupMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, (MachineHatchBlockEntity) inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public MachineHatchBlockEntity hatch() {
        return hatch;
    }

    public boolean groupInput() {
        return data.m_6413_(DATA_GROUP_INPUT) != 0;
    }

    public int groupId() {
        // A negative id reads as 0, so callers never see one below zero.
        return Math.max(0, data.m_6413_(DATA_GROUP_ID));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // With no slots, shift-clicking moves nothing and returns the empty stack.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while a hatch exists and the player is within 8.0 of its block
        // position.
        return hatch != null && hatch.m_58899_().m_203195_(player.m_20182_(), 8.0D);
    }
}
