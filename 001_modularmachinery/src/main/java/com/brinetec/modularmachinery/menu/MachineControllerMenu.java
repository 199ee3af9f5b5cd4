/*
 * Container behind a machine controller's screen. It holds the controller's own slots (the
 * blueprint slot, which takes one blueprint) and the player's inventory, and syncs the
 * controller's status, formed flag, progress, recipe time and parallelism as data values: the
 * server reads them live from the controller, the client keeps the copies the sync writes.
 * Progress, time and parallelism go through IntContainerData so values above sixteen bits arrive
 * whole. Texts (failure key and cause, recipe ids, the smart interface values) are read from the
 * controller block entity, which the game keeps in step with the server through its update tag.
 * The slots, the status and formed flag, shift-click and the validity check are
 * AbstractControllerMenu's, shared with the factory controller's menu.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public final class MachineControllerMenu extends AbstractControllerMenu {
    // DATA_STATUS (0) and DATA_FORMED (1) come from AbstractControllerMenu.
    public static final int DATA_PROGRESS = 2;
    public static final int DATA_MAX_PROGRESS = 3;
    public static final int DATA_PARALLELISM = 4;
    private static final int DATA_COUNT = 5;

    public MachineControllerMenu(int id, Inventory inventory, MachineControllerBlockEntity machine) {
        super(ModMenus.MACHINE_CONTROLLER.get(), id, inventory, machine, DATA_COUNT);
        m_38884_(new IntContainerData(data, DATA_PROGRESS, DATA_MAX_PROGRESS, DATA_PARALLELISM));
    }

    public MachineControllerMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // The controller position comes from the server; a missing or other block entity leaves
        // machine null, which stillValid rejects.
        this(id, inventory, inventory.f_35978_.m_9236_().m_7702_(buf.m_130135_())
                instanceof MachineControllerBlockEntity controller ? controller : null);
    }

    @Override
    int serverValue(MachineControllerBlockEntity machine, int index) {
        return switch (index) {
            case DATA_STATUS -> machine.status().ordinal();
            case DATA_FORMED -> machine.isFormed() ? 1 : 0;
            case DATA_PROGRESS -> machine.progress();
            case DATA_MAX_PROGRESS -> machine.maxProgress();
            case DATA_PARALLELISM -> machine.activeParallelism();
            default -> 0;
        };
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
}
