/*
 * Runs a factory controller through forming, parallel recipe threads, its screen and a save and
 * load, in the shared test game. The client joins as a player, the controller and its three
 * neighbouring parts are placed, and the test waits for the structure to form. A listener on the
 * Forge event bus records start and finish events for this controller only, so the order in which
 * threads work can be checked against the log. Raw copper in the input hatch must keep both
 * configured threads busy at once and the screen must list them. A catalyst recipe must then keep
 * its short duration and doubled output across a save and load.
 */
package com.brinetec.modularmachinery.factory;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.api.event.FactoryRecipeEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeStartEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.client.FactoryControllerScreen;
import com.brinetec.modularmachinery.machine.MachineSite;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The factory controller forming as ta_works (input east, output west, obsidian above) and running its threads. */
class FactoryControllerTest {
    /**
     * Namespace prefix joined to each mod block path that is handed to place.
     */
    private static final String NS = "modular_machinery_reborn:";

    @Test
    void factoryRunsOneRecipeInEachConfiguredThreadAtOnceAndItsScreenShowsTheThreads() {
        Minecraft mc = TestGame.client();
        // Coordinates apart from the sites the other tests use, around 9000 and 12000.
        BlockPos at = new BlockPos(-6000, 64, -6000);
        ServerPlayer player = MachineSite.player("ta_factory", 0f);
        player.m_6034_(at.m_123341_() + 0.5, 64, at.m_123343_() + 3.5);
        // The client joins and the datapack sync event is posted only when the client is not
        // already this player, as PlayerUse.client does; a later run in the same game skips both.
        if (!mc.playsAs(player)) {
            mc.joinWorld(player);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server().m_6846_(), player));
        }
        List<String> log = new ArrayList<>();
        // The null check comes before the controller's position is read, and other
        // FactoryRecipeEvent kinds are dropped, so the log holds only "start N" and "finish N"
        // entries for this controller, with N the thread ordinal.
        Consumer<FactoryRecipeEvent> listener = e -> {
            if (e.controller() != null && e.controller().m_58899_().equals(at)
                    && (e instanceof FactoryRecipeStartEvent || e instanceof FactoryRecipeFinishEvent)) {
                log.add((e instanceof FactoryRecipeStartEvent ? "start " : "finish ") + e.threadOrdinal());
            }
        };
        // Registered for FactoryRecipeEvent so both the start and finish subtypes reach it; the
        // false argument leaves cancelled events out.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, FactoryRecipeEvent.class, listener);
        try {
            // The controller goes first, then its three neighbours; forming must follow within 5
            // ticks.
            place(player, NS + "factory_controller", at);
            place(player, NS + "item_input_hatch_small", at.m_122029_());
            place(player, NS + "item_output_hatch_small", at.m_122024_());
            place(player, "minecraft:obsidian", at.m_7494_());
            MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
            tickUntil(controller::isFormed, 5, "formed");
            assertEquals(new ResourceLocation("modular_machinery_reborn", "ta_works"), controller.machineId());
            // factory-system.default-factory-max-thread = 2 in the test config file (default 10).
            assertEquals(2, controller.factoryEngine().allThreads().size());

            MachineHatchBlockEntity input = (MachineHatchBlockEntity) level().m_7702_(at.m_122029_());
            MachineHatchBlockEntity output = (MachineHatchBlockEntity) level().m_7702_(at.m_122024_());
            // Three raw copper go into slot 0. Once both threads have started, each holding one, 3
            // - 2 = 1 is left.
            input.itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_copper"), 3), false);
            tickUntil(() -> controller.factoryEngine().workingThreads() == 2, 60, "both threads working");
            assertEquals(1, input.itemHandler().getStackInSlot(0).m_41613_(), "one raw copper a thread");

            // Uses the controller block as the player, which asks for its screen; one client tick
            // is enough for the screen to open.
            level().m_8055_(at).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(at), Direction.SOUTH, at, false));
            mc.runTick();
            assertInstanceOf(FactoryControllerScreen.class, mc.f_91080_);
            // A server tick and a client tick pass before the frame is drawn and its text
            // collected.
            server().tick();
            mc.runTick();
            List<String> drawn = mc.renderFrame(0f, 0, 0).drawnText();
            // The header is the threads line filled with 2 and 2, and each thread's row names
            // mmtesta:works_copper, giving exactly two matching rows.
            assertTrue(drawn.contains(Component.m_237110_("gui.modular_machinery_reborn.factory.threads", 2, 2).getString()),
                    drawn.toString());
            assertEquals(2, drawn.stream().filter(row -> row.contains("mmtesta:works_copper")).count(), drawn.toString());

            // Each thread yields one ingot, so two in output slot 0 means both finished. The log's
            // first four entries must show both starts before either finish, which only happens
            // when the threads overlap.
            tickUntil(() -> output.itemHandler().getStackInSlot(0).m_41613_() == 2, 40, "two ingots");
            assertEquals(List.of("start 0", "start 1", "finish 0", "finish 1"), log.subList(0, 4));

            // A thread starting with the catalyst (x0.5 time, x2 items out) held keeps its modifiers once it is taken.
            input.itemHandler().insertItem(1, new ItemStack(item("minecraft:raw_gold"), 1), false);
            input.itemHandler().insertItem(2, new ItemStack(item("minecraft:blaze_powder"), 1), false);
            // The empty catalyst slot shows that a thread took the blaze powder; a thread on
            // press_gold_catalyst with duration 20 shows it started with the catalyst's time
            // factor applied.
            tickUntil(() -> input.itemHandler().getStackInSlot(2).m_41619_(), 60, "catalyst taken");
            ResourceLocation gold = new ResourceLocation("mmtest7", "press_gold_catalyst");
            assertTrue(controller.factoryEngine().threads().stream().anyMatch(t -> gold.equals(t.recipeId()) && t.duration() == 20));
            controller.m_142466_(controller.m_187482_()); // saved and loaded mid-run, as a world reload does
            // Within 30 ticks of the reload the single raw gold must come out as two ingots in
            // output slot 1, so the doubled output survived the round trip.
            tickUntil(() -> output.itemHandler().getStackInSlot(1).m_41613_() == 2, 30, "two gold ingots");
        } finally {
            // Removed in finally, so a failing assertion does not leave the listener on the shared
            // event bus for later tests.
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }
}
