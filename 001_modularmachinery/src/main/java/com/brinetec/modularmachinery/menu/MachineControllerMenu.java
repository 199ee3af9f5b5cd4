/*
 * Container behind a machine controller's screen. It holds the controller's own slots (the
 * blueprint slot, which takes one blueprint) and the player's inventory, and syncs the
 * controller's status, formed flag, progress, recipe time and parallelism as data values: the
 * server reads them live from the controller, the client keeps the copies the sync writes.
 * Progress, time and parallelism go through IntContainerData so values above sixteen bits arrive
 * whole. Texts (failure key and cause, recipe ids, the smart interface values) are read from the
 * controller block entity, which the game keeps in step with the server through its update tag.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.machine.ControllerStatus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public final class MachineControllerMenu extends AbstractContainerMenu {
    public static final int DATA_STATUS = 0;
    public static final int DATA_FORMED = 1;
    public static final int DATA_PROGRESS = 2;
    public static final int DATA_MAX_PROGRESS = 3;
    public static final int DATA_PARALLELISM = 4;
    private static final int DATA_COUNT = 5;

    /** Where the controller's first slot (the blueprint) sits; further slots go leftwards. */
    public static final int CONTROLLER_SLOT_X = 152;
    public static final int CONTROLLER_SLOT_Y = 18;
    /** Top of the player's main inventory rows; the hotbar is 58 pixels lower. */
    public static final int PLAYER_INVENTORY_Y = 140;
    private static final int PLAYER_SLOTS = 36;

    private final MachineControllerBlockEntity machine;
    private final boolean clientSide;
    private final int controllerSlots;
    /** Client-side copies of the synced values, indexed by the DATA_ constants. */
    private final int[] received = new int[DATA_COUNT];
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (clientSide || machine == null) return index >= 0 && index < received.length ? received[index] : 0;
            return switch (index) {
                case DATA_STATUS -> machine.status().ordinal();
                case DATA_FORMED -> machine.isFormed() ? 1 : 0;
                case DATA_PROGRESS -> machine.progress();
                case DATA_MAX_PROGRESS -> machine.maxProgress();
                case DATA_PARALLELISM -> machine.activeParallelism();
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            // Server-side writes are dropped, so the sync can never change the controller.
            if (clientSide && index >= 0 && index < received.length) received[index] = value;
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    };

    public MachineControllerMenu(int id, Inventory inventory, MachineControllerBlockEntity machine) {
        super(ModMenus.MACHINE_CONTROLLER.get(), id);
        this.machine = machine;
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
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
        m_38884_(new IntContainerData(data, DATA_PROGRESS, DATA_MAX_PROGRESS, DATA_PARALLELISM));
    }

    public MachineControllerMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The controller position comes from the server; a missing or other block entity leaves
        // machine null, which stillValid rejects.
        this(id, inventory, inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_())
                instanceof MachineControllerBlockEntity controller ? controller : null);
    }

    /** The controller this menu shows. */
    public MachineControllerBlockEntity machine() {
        return machine;
    }

    public ControllerStatus status() {
        return ControllerStatus.byOrdinal(data.m_6413_(DATA_STATUS));
    }

    public boolean isFormed() {
        return data.m_6413_(DATA_FORMED) != 0;
    }

    public int progress() {
        return Math.max(0, data.m_6413_(DATA_PROGRESS));
    }

    public int maxProgress() {
        return Math.max(0, data.m_6413_(DATA_MAX_PROGRESS));
    }

    public int parallelism() {
        return Math.max(1, data.m_6413_(DATA_PARALLELISM));
    }

    /** Progress of the running recipe in whole percent, 0 while nothing runs. */
    public int progressPercent() {
        int max = maxProgress();
        return max <= 0 ? 0 : (int) Math.min(100L, progress() * 100L / max);
    }

    /** Count of the controller's own slots, which sit before the player's. */
    public int controllerSlots() {
        return controllerSlots;
    }

    /**
     * Shift-click: a controller slot empties into the player's inventory, hotbar first from the
     * end; a player stack goes into the controller slots (one item each).
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < controllerSlots) {
            if (!m_38903_(stack, controllerSlots, controllerSlots + PLAYER_SLOTS, true)) return ItemStack.f_41583_;
        } else if (controllerSlots == 0 || !m_38903_(stack, 0, controllerSlots, false)) {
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
        return BlockEntityMenuAccess.stillValid(player, machine);
    }
}
