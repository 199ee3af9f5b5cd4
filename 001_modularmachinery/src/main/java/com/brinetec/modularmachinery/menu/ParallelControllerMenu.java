/*
 * Binds a slotless menu to one ParallelControllerBlockEntity and exposes its parallelism and its
 * tier's limit as two data values. The server reads them live from the controller, while the client
 * keeps copies that sync writes into. Both go through IntContainerData, since the config allows
 * limits beyond sixteen bits.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.ParallelControllerBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;

public final class ParallelControllerMenu extends AbstractContainerMenu {
    public static final String TITLE_KEY = "gui.modular_machinery_reborn.parallelcontroller.title";
    public static final int DATA_PARALLELISM = 0;
    public static final int DATA_MAX_PARALLELISM = 1;
    private static final int DATA_COUNT = 2;

    private final ParallelControllerBlockEntity controller;
    /** Client-side copies of the synced values. */
    private final int[] received = new int[DATA_COUNT];
    private final boolean clientSide;
    private final ContainerData data = new ContainerData() {
        @Override public int m_6413_(int index) {
            if (clientSide) return index >= 0 && index < received.length ? received[index] : 0;
            if (controller == null) return 0;
            return switch (index) {
                case DATA_PARALLELISM -> controller.parallelism();
                case DATA_MAX_PARALLELISM -> controller.maxParallelism();
                default -> 0;
            };
        }

        @Override public void m_8050_(int index, int value) {
            // Server-side writes are dropped: only the update packet changes the controller.
            if (clientSide && index >= 0 && index < received.length) received[index] = value;
        }

        @Override public int m_6499_() { return DATA_COUNT; }
    };

    public ParallelControllerMenu(int id, Inventory inventory, ParallelControllerBlockEntity controller) {
        super(ModMenus.PARALLEL_CONTROLLER.get(), id);
        this.controller = controller;
        this.clientSide = inventory.f_35978_.m_9236_().m_5776_();
        m_38884_(new IntContainerData(data, DATA_PARALLELISM, DATA_MAX_PARALLELISM));
    }

    public ParallelControllerMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // A position that holds no parallel controller leaves controller null, which stillValid rejects.
        this(id, inventory, inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_())
                instanceof ParallelControllerBlockEntity controller ? controller : null);
    }

    public ParallelControllerBlockEntity controller() { return controller; }
    public int parallelism() { return data.m_6413_(DATA_PARALLELISM); }
    public int maxParallelism() { return data.m_6413_(DATA_MAX_PARALLELISM); }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
    @Override public boolean m_6875_(Player player) { return BlockEntityMenuAccess.stillValid(player, controller); }
}
