/*
 * Runs the operator tools /mm-hand, /mm-diagnose and /mm-performance_report against real blocks
 * and players. The frame helper places a casing, a second casing and an item input hatch, then the
 * tc_frame controller, and ticks until the machine is formed. The lines helper turns feedback into
 * key-and-argument strings for exact comparison. Each test takes a fresh command source whenever
 * it wants only one run's feedback.
 */
package com.brinetec.modularmachinery.command;

import com.brinetec.modularmachinery.api.event.MachineTickEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.item.PlayerUse;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** /mm-hand, /mm-diagnose and /mm-performance_report [reset] as an operator types them. */
class ToolCommandsTest {
    /**
     * Stripped from keys so lines compare as, for example, "hand.empty[]".
     */
    private static final String KEY = "command.modular_machinery_reborn.";

    /** Each feedback line as its key (without the command prefix) and its arguments as text, or its plain text. */
    private static List<String> lines(CommandSourceStack source) {
        // Component arguments become their text and other arguments String.valueOf, joined as "[a,
        // b]"; a key with no arguments gives "[]".
        return source.feedback().stream().map(f -> f.message().m_214077_() instanceof TranslatableContents t
                ? t.m_237508_().replace(KEY, "") + Arrays.stream(t.m_237523_())
                        .map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                        .collect(Collectors.joining(", ", "[", "]"))
                : f.message().getString()).toList();
    }

    /** A formed tc_frame whose controller the player placed at pos (north-facing, parts set around it). */
    private static MachineControllerBlockEntity frame(ServerPlayer player, BlockPos at) {
        // The parts are set before the controller is placed, so the structure can form within the
        // few ticks tickUntil allows.
        level().m_46597_(at.m_7495_(), block("casing"));
        level().m_46597_(at.m_7495_().m_122029_(), block("casing"));
        level().m_46597_(at.m_122029_(), block("item_input_hatch"));
        place(player, "modular_machinery_reborn:tc_frame_controller", at);
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        tickUntil(controller::isFormed, 5, "formed");
        return controller;
    }

    private static net.minecraft.world.level.block.state.BlockState block(String path) {
        // The block's default state, looked up by its path in this mod's registry.
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("modular_machinery_reborn", path)).m_49966_();
    }

    @Test
    void handPrintsAndCopiesTheHeldItemWithItsNbtAndBurnTime() {
        ServerPlayer player = PlayerUse.player("tc_hand", new BlockPos(9400, 64, 9000), ItemStack.f_41583_, true);
        Minecraft mc = PlayerUse.client(player);
        ItemStack coal = new ItemStack(item("minecraft:coal"), 3);
        // A custom NBT tag, so the copied text must include "with nbt" and tc_mark.
        coal.m_41784_().m_128405_("tc_mark", 7);
        player.m_21008_(InteractionHand.MAIN_HAND, coal);
        CommandSourceStack source = player.m_20203_();
        assertEquals(1, server().runCommand(source, "/mm-hand"));
        // A client tick is needed before the copied text can be read on the client.
        mc.runTick();
        String copied = mc.f_91068_.m_90876_();
        assertTrue(copied.startsWith("minecraft:coal (with nbt: ") && copied.contains("tc_mark"), copied);
        // Expected order: the copied text, then the copied notice, then the burn time; 1600 is
        // coal's burn time per item, and the stack count of 3 does not change it.
        assertEquals(List.of(copied, "hand.copied[]", "hand.fuel_burn_time[1600]"), lines(source));

        // The off hand counts when the main hand is empty; with both empty the command fails.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(item("minecraft:iron_ingot")));
        assertEquals(1, server().runCommand(player.m_20203_(), "/mm-hand"));
        mc.runTick();
        assertEquals("minecraft:iron_ingot", mc.f_91068_.m_90876_());
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        // A new source, so lines(source) sees only this run's feedback.
        source = player.m_20203_();
        // With both hands empty the command returns 0, and its only line is hand.empty.
        assertEquals(0, server().runCommand(source, "/mm-hand"));
        assertEquals(List.of("hand.empty[]"), lines(source));
    }

    @Test
    void diagnoseReportsTheNearestControllerItsHatchesAndRecipes() {
        BlockPos at = new BlockPos(9500, 64, 9000);
        MachineControllerBlockEntity controller = frame(PlayerUse.player("tc_doctor", at, ItemStack.f_41583_, true), at);
        ((MachineHatchBlockEntity) level().m_7702_(at.m_122029_())).itemHandler()
                .insertItem(0, new ItemStack(item("minecraft:iron_ingot")), false);
        // The console is moved to the centre of the block at offset 3, 2, 3 from the controller,
        // so the controller is the nearest one.
        CommandSourceStack console = server().m_129893_().m_81348_(Vec3.m_82512_(at.m_7918_(3, 2, 3)));
        assertEquals(1, server().runCommand(console, "/mm-diagnose"));
        List<String> lines = lines(console);
        String text = String.join("\n", lines);
        // The header gives the controller's position.
        assertEquals("diagnose.header[9500, 64, 9000]", lines.get(0));
        assertTrue(lines.contains("diagnose.machine_line[modular_machinery_reborn:tc_frame, ]"), text);
        // Exactly one hatch line: offset 1, 0, 0 from the controller, world position 9501, 64,
        // 9000.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("diagnose.world_hatch[1, 0, 0, 9501, 64, 9000,")).count(), text);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("diagnose.recipe_line[mmtestc:tc_iron, true")), text);
        // The summary is the last line, with 1 and 1.
        assertEquals("diagnose.recipe_summary[1, 1]", lines.get(lines.size() - 1));
        assertTrue(controller.isFormed());

        // Forty blocks above the controller no controller is found, so the command returns 0 with
        // a single line.
        CommandSourceStack far = server().m_129893_().m_81348_(Vec3.m_82512_(at.m_7918_(0, 40, 0)));
        assertEquals(0, server().runCommand(far, "/mm-diagnose"));
        assertEquals(List.of("diagnose.no_controller[]"), lines(far));
    }

    @Test
    void performanceReportListsControllersSlowestFirstAndResetClearsTheTimings() {
        BlockPos slow = new BlockPos(9420, 64, 9000);
        BlockPos idle = new BlockPos(9430, 64, 9000);
        ServerPlayer player = PlayerUse.player("tc_timer", slow, ItemStack.f_41583_, true);
        frame(player, slow);
        // A bare controller with no structure, which shows up as "(no machine)" and "[not
        // formed]".
        place(player, "modular_machinery_reborn:machine_controller", idle);
        // A listener makes each tick of one machine take 2 ms.
        Consumer<MachineTickEvent> load = e -> {
            if (e.controller() != null && e.controller().m_58899_().equals(slow)) {
                long until = System.nanoTime() + 2_000_000L;
                while (System.nanoTime() < until) Thread.onSpinWait();
            }
        };
        // Unregistered in finally so later tests don't run with the delay.
        MinecraftForge.EVENT_BUS.addListener(load);
        CommandSourceStack reset = server().m_129893_();
        CommandSourceStack report = server().m_129893_();
        try {
            int loaded = MachineControllerBlockEntity.loadedControllers().size();
            // Reset returns the number of loaded controllers and reports that number.
            assertEquals(loaded, server().runCommand(reset, "/mm-performance_report reset"));
            assertEquals(List.of("performance_report.reset[" + loaded + "]"), lines(reset));
            // Five ticks give each controller some timing data after the reset.
            server().tick(5);
            assertEquals(loaded, server().runCommand(report, "/mm-performance_report"));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(load);
        }
        List<String> rows = lines(report).stream().filter(l -> l.startsWith("performance_report.row[")).toList();
        // Rows are slowest first, so row 0 must be the slowed tc_frame; its empty field shows up
        // as ", , ".
        assertTrue(rows.get(0).startsWith("performance_report.row[9420, 64, 9000, minecraft:overworld, "
                + "modular_machinery_reborn:tc_frame, , "), rows.toString());
        // Field 6 of the split row is the timing checked against 2000, which is the 2 ms spin
        // expressed in microseconds.
        assertTrue(Integer.parseInt(rows.get(0).split(", ")[6]) >= 2000, rows.get(0));
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("performance_report.row[9430, 64, 9000, minecraft:overworld, "
                + "(no machine),  [not formed], ")), rows.toString());
    }
}
