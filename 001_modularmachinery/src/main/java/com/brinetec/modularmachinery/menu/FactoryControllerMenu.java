/*
 * Container behind a factory controller's screen. Like the machine controller's menu it holds the
 * blueprint slot and the player's inventory and syncs the controller's status and formed flag; in
 * place of one recipe it syncs, per recipe thread, the thread's progress, recipe time,
 * parallelism and status. The count of threads shown is fixed when the menu opens (the server
 * sends it after the position) and capped at MAX_SHOWN_THREADS. The texts (recipe ids, core thread
 * names, failure keys) are read from the controller block entity, which the game keeps in step
 * with the server through its update tag. The slots, the status and formed flag, shift-click and
 * the validity check are AbstractControllerMenu's.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.factory.FactoryThread;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.NetworkHooks;

public final class FactoryControllerMenu extends AbstractControllerMenu {
    // DATA_STATUS (0) and DATA_FORMED (1) come from AbstractControllerMenu.
    public static final int DATA_WORKING = 2;
    private static final int HEADER = 3;
    /** Per thread: progress, recipe time, parallelism, status, in this order. */
    private static final int PER_THREAD = 4;
    /** The most threads one screen shows. */
    public static final int MAX_SHOWN_THREADS = 128;

    private final int shownThreads;

    public FactoryControllerMenu(int id, Inventory inventory, @Nullable MachineControllerBlockEntity machine, int shownThreads) {
        super(ModMenus.FACTORY_CONTROLLER.get(), id, inventory, machine, HEADER + capped(shownThreads) * PER_THREAD);
        this.shownThreads = capped(shownThreads);
        // Progress, time and parallelism of every thread may pass sixteen bits.
        int[] wide = new int[this.shownThreads * 3];
        for (int i = 0; i < this.shownThreads; i++) {
            int base = HEADER + i * PER_THREAD;
            wide[i * 3] = base;
            wide[i * 3 + 1] = base + 1;
            wide[i * 3 + 2] = base + 2;
        }
        m_38884_(new IntContainerData(data, wide));
    }

    private static int capped(int shownThreads) {
        return Math.max(0, Math.min(MAX_SHOWN_THREADS, shownThreads));
    }

    public FactoryControllerMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, controllerAt(inventory, buf.m_130135_()), buf.m_130242_());
    }

    @Nullable
    private static MachineControllerBlockEntity controllerAt(Inventory inventory, BlockPos pos) {
        return inventory.f_35978_.m_9236_().m_7702_(pos) instanceof MachineControllerBlockEntity controller ? controller : null;
    }

    /**
     * Opens the factory screen over the controller for the player (server side), titled with the
     * machine's name (the block's without a known machine); the position and the count of threads
     * shown go along so the client builds the same menu.
     */
    public static void open(ServerPlayer player, MachineControllerBlockEntity controller) {
        if (player == null || controller.m_58904_() == null || controller.m_58904_().f_46443_) return;
        ResourceLocation machine = controller.machineId();
        Component title = (machine == null ? Optional.<MachineDefinition>empty() : MachineRegistry.byId(machine))
                .map(MachineDefinition::displayName)
                .orElseGet(() -> controller.m_58900_().m_60734_().m_49954_());
        int shown = Math.min(MAX_SHOWN_THREADS, controller.factoryEngine().allThreads().size());
        BlockPos pos = controller.m_58899_();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (id, inventory, p) -> new FactoryControllerMenu(id, inventory, controller, shown), title), buf -> {
                    buf.m_130064_(pos);
                    buf.m_130130_(shown);
                });
    }

    @Override
    int serverValue(MachineControllerBlockEntity controller, int index) {
        switch (index) {
            case DATA_STATUS:
                return controller.status().ordinal();
            case DATA_FORMED:
                return controller.isFormed() ? 1 : 0;
            case DATA_WORKING:
                return controller.factoryEngine().workingThreads();
            default:
                break;
        }
        int thread = (index - HEADER) / PER_THREAD;
        // The threads as the last tick arranged them (arranging them again per value would be wasted).
        List<FactoryThread> threads = controller.factoryEngine().threads();
        if (index < HEADER || thread >= threads.size()) return 0;
        FactoryThread one = threads.get(thread);
        return switch ((index - HEADER) % PER_THREAD) {
            case 0 -> one.progress();
            case 1 -> one.duration();
            case 2 -> one.parallelism();
            default -> one.status().ordinal();
        };
    }

    /** Threads running a recipe now. */
    public int workingThreads() {
        return Math.max(0, data.m_6413_(DATA_WORKING));
    }

    /** How many threads this screen shows. */
    public int shownThreads() {
        return shownThreads;
    }

    public int threadProgress(int thread) {
        return Math.max(0, threadValue(thread, 0));
    }

    public int threadDuration(int thread) {
        return Math.max(0, threadValue(thread, 1));
    }

    public int threadParallelism(int thread) {
        return Math.max(1, threadValue(thread, 2));
    }

    public ControllerStatus threadStatus(int thread) {
        return ControllerStatus.byOrdinal(threadValue(thread, 3));
    }

    public boolean threadWorking(int thread) {
        return threadDuration(thread) > 0;
    }

    /** A thread's progress in whole percent, 0 while it is idle. */
    public int threadPercent(int thread) {
        int max = threadDuration(thread);
        return max <= 0 ? 0 : (int) Math.min(100L, threadProgress(thread) * 100L / max);
    }

    private int threadValue(int thread, int field) {
        if (thread < 0 || thread >= shownThreads) return 0;
        return data.m_6413_(HEADER + thread * PER_THREAD + field);
    }
}
