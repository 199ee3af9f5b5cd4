/*
 * Binds a slotless menu to one MachineHatchBlockEntity and exposes its group input flag and group
 * id as two data values. The server reads them live from the hatch, while the client keeps copies
 * that sync writes into. The data is registered through IntContainerData, which splits the id into
 * 16-bit halves so ids outside sixteen bits arrive whole.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu that syncs a hatch's group input flag and group id to the client.
 * The group id is sent through {@link IntContainerData} so its full int range survives syncing.
 */
public final class HatchGroupMenu extends AbstractContainerMenu {
    public static final String TITLE_KEY = "gui.modular_machinery_reborn.groupinputconfig.title";
    public static final int DATA_GROUP_INPUT = 0;
    public static final int DATA_GROUP_ID = 1;
    private static final int DATA_COUNT = 2;

    private final MachineHatchBlockEntity hatch;
    /**
     * Client-side copies of the synced values, indexed by DATA_GROUP_INPUT and DATA_GROUP_ID.
     */
    private final int[] received = new int[DATA_COUNT];
    private final boolean clientSide;
    private final ContainerData data = new ContainerData() {
        @Override public int m_6413_(int index) {
            // On the client, reads come from received, and an out-of-range index returns 0. On the
            // server, reads go to the hatch, with the flag encoded as 1 or 0.
            if (clientSide) return index >= 0 && index < received.length ? received[index] : 0;
            return switch (index) {
                case DATA_GROUP_INPUT -> hatch.isGroupInput() ? 1 : 0;
                case DATA_GROUP_ID -> hatch.groupId();
                default -> 0;
            };
        }

        @Override public void m_8050_(int index, int value) {
            // Server-side writes are dropped, so sync cannot change hatch state.
            if (clientSide && index >= 0 && index < received.length) received[index] = value;
        }

        @Override public int m_6499_() { return DATA_COUNT; }
    };

    public HatchGroupMenu(int id, Inventory inventory, MachineHatchBlockEntity hatch) {
        super(ModMenus.HATCH_GROUP.get(), id);
        this.hatch = hatch;
        // The player's level decides which branch data uses for its whole life.
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
        // Registering the wrapper raises the synced slot count to 3, with slot 2 carrying the high
        // half of the group id.
        m_38884_(new IntContainerData(data, DATA_GROUP_ID));
    }

    public HatchGroupMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The position is read from buf and the block entity there is cast. A null lookup leaves
        // hatch null, which stillValid rejects.
        this(id, inventory, (MachineHatchBlockEntity) inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public MachineHatchBlockEntity hatch() { return hatch; }
    public boolean groupInput() { return data.m_6413_(DATA_GROUP_INPUT) != 0; }
    /**
     * Negative ids read as 0, so a received -5 reports 0.
     */
    public int groupId() { return Math.max(0, data.m_6413_(DATA_GROUP_ID)); }

    /**
     * With no slots, every index yields ItemStack.f_41583_.
     */
    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return BlockEntityMenuAccess.stillValid(player, hatch); }
}
