/*
 * Container behind a standard hatch's screen (item, fluid and energy hatches of every tier). An
 * item hatch shows its slots in rows of nine, centred while there are fewer than nine; players may
 * put items into an input hatch and take them from either kind. A fluid hatch syncs its tank's
 * amount and capacity, an energy hatch its stored energy and capacity as longs split into two
 * ints, and an input hatch its group flag and group id; the server reads them live, the client
 * keeps the copies the sync writes. Menu button 0 on an input hatch opens the hatch's group input
 * screen (HatchGroupMenu) in place of this one.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

public final class MachineHatchMenu extends AbstractContainerMenu {
    /** Menu button that opens the group input screen of an input hatch. */
    public static final int BUTTON_GROUP_CONFIG = 0;

    public static final int DATA_FLUID_AMOUNT = 0;
    public static final int DATA_FLUID_CAPACITY = 1;
    public static final int DATA_ENERGY_LOW = 2;
    public static final int DATA_ENERGY_HIGH = 3;
    public static final int DATA_CAPACITY_LOW = 4;
    public static final int DATA_CAPACITY_HIGH = 5;
    public static final int DATA_GROUP_INPUT = 6;
    public static final int DATA_GROUP_ID = 7;
    private static final int DATA_COUNT = 8;

    /** Top of the hatch's content (slot rows or gauge). */
    public static final int CONTENT_Y = 18;

    @Nullable
    private final MachineHatchBlockEntity hatch;
    private final boolean clientSide;
    private final int hatchSlots;
    private final int contentRows;
    private final int playerInventoryY;
    private final int[] received = new int[DATA_COUNT];
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            if (clientSide || hatch == null) return index >= 0 && index < received.length ? received[index] : 0;
            FluidTank tank = hatch.fluidTank();
            LongEnergyStorage energy = hatch.energyStorage();
            long stored = energy == null ? 0L : energy.getEnergyStoredL();
            long capacity = energy == null ? 0L : energy.getMaxEnergyStoredL();
            return switch (index) {
                case DATA_FLUID_AMOUNT -> tank == null ? 0 : tank.getFluidAmount();
                case DATA_FLUID_CAPACITY -> tank == null ? 0 : tank.getCapacity();
                case DATA_ENERGY_LOW -> (int) stored;
                case DATA_ENERGY_HIGH -> (int) (stored >>> 32);
                case DATA_CAPACITY_LOW -> (int) capacity;
                case DATA_CAPACITY_HIGH -> (int) (capacity >>> 32);
                case DATA_GROUP_INPUT -> hatch.isGroupInput() ? 1 : 0;
                case DATA_GROUP_ID -> hatch.groupId();
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            if (clientSide && index >= 0 && index < received.length) received[index] = value;
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    };

    public MachineHatchMenu(int id, Inventory inventory, @Nullable MachineHatchBlockEntity hatch) {
        super(ModMenus.MACHINE_HATCH.get(), id);
        this.hatch = hatch;
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
        ItemStackHandler items = hatch == null ? null : hatch.itemHandler();
        this.hatchSlots = items == null ? 0 : items.getSlots();
        int rows = (hatchSlots + 8) / 9;
        // Fluid and energy gauges take the height of three slot rows, as do small item hatches.
        this.contentRows = Math.max(3, rows);
        this.playerInventoryY = CONTENT_Y + contentRows * 18 + 14;
        boolean input = hatch != null && hatch.kind().isInput();
        int columns = Math.min(9, hatchSlots);
        // Fewer than nine slots are centred: 4 slots start at x 8 + 5 * 9 = 53.
        int left = 8 + (9 - columns) * 9;
        for (int slot = 0; slot < hatchSlots; slot++) {
            int x = left + (slot % 9) * 18;
            int y = CONTENT_Y + (slot / 9) * 18;
            m_38897_(new SlotItemHandler(items, slot, x, y) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Output hatches only give items back; the machine fills them.
                    return input && super.m_5857_(stack);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, playerInventoryY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, playerInventoryY + 58));
        }
        m_38884_(new IntContainerData(data, DATA_FLUID_AMOUNT, DATA_FLUID_CAPACITY, DATA_ENERGY_LOW,
                DATA_ENERGY_HIGH, DATA_CAPACITY_LOW, DATA_CAPACITY_HIGH, DATA_GROUP_ID));
    }

    public MachineHatchMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_())
                instanceof MachineHatchBlockEntity hatch ? hatch : null);
    }

    @Nullable
    public MachineHatchBlockEntity hatch() {
        return hatch;
    }

    public HatchKind.Family family() {
        return hatch == null ? HatchKind.Family.ITEM : hatch.kind().family();
    }

    public boolean isInput() {
        return hatch != null && hatch.kind().isInput();
    }

    public boolean canGroupInput() {
        return hatch != null && hatch.canGroupInput();
    }

    /** Slot rows (or gauge height in rows) above the player's inventory; at least three. */
    public int contentRows() {
        return contentRows;
    }

    public int playerInventoryY() {
        return playerInventoryY;
    }

    public int fluidAmount() {
        return Math.max(0, data.m_6413_(DATA_FLUID_AMOUNT));
    }

    public int fluidCapacity() {
        return Math.max(0, data.m_6413_(DATA_FLUID_CAPACITY));
    }

    /** The tank's fluid with the synced amount; empty without a tank or fluid. */
    public FluidStack fluid() {
        FluidTank tank = hatch == null ? null : hatch.fluidTank();
        int amount = fluidAmount();
        if (tank == null || tank.getFluid().isEmpty() || amount <= 0) return FluidStack.EMPTY;
        return new FluidStack(tank.getFluid().getFluid(), amount);
    }

    public long energyStored() {
        return join(DATA_ENERGY_LOW, DATA_ENERGY_HIGH);
    }

    public long energyCapacity() {
        return join(DATA_CAPACITY_LOW, DATA_CAPACITY_HIGH);
    }

    private long join(int low, int high) {
        return ((long) data.m_6413_(high) << 32) | (data.m_6413_(low) & 0xFFFFFFFFL);
    }

    public boolean groupInput() {
        return data.m_6413_(DATA_GROUP_INPUT) != 0;
    }

    public int groupId() {
        return Math.max(0, data.m_6413_(DATA_GROUP_ID));
    }

    /**
     * Button 0 opens the group input screen, on the server and only for a hatch that can be
     * grouped; the hatch menu closes as the new one opens.
     */
    @Override
    public boolean m_6366_(Player player, int buttonId) {
        if (buttonId != BUTTON_GROUP_CONFIG || hatch == null || !hatch.canGroupInput()
                || !(player instanceof ServerPlayer server) || !m_6875_(player)) {
            return false;
        }
        MachineHatchBlockEntity target = hatch;
        NetworkHooks.openScreen(server, new SimpleMenuProvider(
                (windowId, inventory, p) -> new HatchGroupMenu(windowId, inventory, target),
                Component.m_237115_(HatchGroupMenu.TITLE_KEY)), target.m_58899_());
        return true;
    }

    /**
     * Shift-click: a hatch slot empties into the player's inventory (filled from the end); a player
     * stack goes into the hatch slots of an input hatch.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return BlockEntityMenuAccess.quickMove(f_38839_, index, hatchSlots, this::m_38903_);
    }

    @Override
    public boolean m_6875_(Player player) {
        return BlockEntityMenuAccess.stillValid(player, hatch);
    }
}
