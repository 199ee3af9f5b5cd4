/*
 * Builds a ta_mill with a connected client and works its parallel controller and upgrade bus
 * through their screens, using simulated clicks, typed keys and shift-clicks on slots. After each
 * typed value, the server and the client each tick once, so the value reaches the block entity and
 * the screen shows it back. mill sets the static mc and player that use and type read, so each
 * test calls mill first. A third test checks the upgrade registry and the loader's failure report
 * for the test pack's faulty files.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.client.ParallelControllerScreen;
import com.brinetec.modularmachinery.client.UpgradeBusScreen;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.network.ParallelControllerUpdatePacket;
import com.brinetec.modularmachinery.upgrade.UpgradeLoader;
import com.brinetec.modularmachinery.upgrade.UpgradeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.Map;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ta_mill (input east, output west, a parallel controller above and an upgrade bus below) built and
 * driven through the parallel controller's and the upgrade bus's screens. The test config file sets the
 * normal parallel controller's limit to 3 and the normal bus's slots to 3.
 */
class ParallelAndUpgradeBusTest {
    private static final String NS = "modular_machinery_reborn:";

    /**
     * Set by mill and shared by use and type; each test resets them through its own mill call.
     */
    private static Minecraft mc;
    private static ServerPlayer player;

    /** Builds the mill at (x, 64, -6000) as a player standing south of it, whose game client is connected. */
    private static MachineControllerBlockEntity mill(int x) {
        mc = TestGame.client();
        player = MachineSite.player("ta_miller", 0f);
        BlockPos at = new BlockPos(x, 64, -6000);
        // x + 0.5 puts the player on the controller's column; z -5996.5 is three blocks south of
        // the controller's block centre.
        player.m_6034_(x + 0.5, 64, -5996.5);
        // The client joins and OnDatapackSyncEvent is posted only when the client doesn't already
        // play as this player, so a second mill in the same run reuses the connection.
        if (!mc.playsAs(player)) {
            mc.joinWorld(player);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server().m_6846_(), player));
        }
        place(player, NS + "ta_mill_controller", at);
        place(player, NS + "item_input_hatch_tiny", at.m_122029_());
        place(player, NS + "item_output_hatch_tiny", at.m_122024_());
        place(player, NS + "parallel_controller_normal", at.m_7494_());
        place(player, NS + "upgrade_bus_normal", at.m_7495_());
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        // Fails unless the five-block mill forms within 5 ticks.
        tickUntil(controller::isFormed, 5, "ta_mill formed");
        return controller;
    }

    private static <S extends Screen> S use(BlockPos pos, Class<S> type) {
        // Uses the block as the player with a hit on its south face at the block centre; one
        // client tick then makes the opened screen current before its type is asserted.
        level().m_8055_(pos).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        mc.runTick();
        return assertInstanceOf(type, mc.f_91080_);
    }

    private static MachineHatchBlockEntity hatch(BlockPos pos) {
        return (MachineHatchBlockEntity) level().m_7702_(pos);
    }

    /** Clicks the field's right end, clears it, types the text and presses Enter. */
    private static void type(Screen screen, EditBox field, String text) {
        // The click lands 2 pixels inside the field's right end so the cursor follows the text;
        // one backspace per character then empties it, whatever it held.
        screen.m_6375_(field.m_252754_() + field.m_5711_() - 2, field.m_252907_() + 2, 0);
        for (int i = field.m_94155_().length(); i > 0; i--) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        // Enter is pressed first; then one server tick applies the value and one client tick shows
        // it, before the caller asserts.
        server().tick();
        mc.runTick();
    }

    @Test
    void parallelismSetInTheScreenMakesTheMachineRunThatManyCopiesWithinTheTierLimit() {
        MachineControllerBlockEntity controller = mill(-6100);
        BlockPos pos = controller.m_58899_();
        ParallelControllerScreen screen = use(pos.m_7494_(), ParallelControllerScreen.class);
        EditBox field = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow();
        type(screen, field, "2");
        ParallelControllerBlockEntity parallel = (ParallelControllerBlockEntity) level().m_7702_(pos.m_7494_());
        // The typed 2 is stored on the parallel controller's block entity.
        assertEquals(2, parallel.parallelism());

        // Five cobblestone: the first run takes two and gives two stone at once.
        hatch(pos.m_122029_()).itemHandler().insertItem(0, new ItemStack(item("minecraft:cobblestone"), 5), false);
        tickUntil(() -> !hatch(pos.m_122024_()).itemHandler().getStackInSlot(0).m_41619_(), 80, "stone produced");
        assertEquals(2, hatch(pos.m_122024_()).itemHandler().getStackInSlot(0).m_41613_());

        // parallel-controller.normal.max-parallelism = 3 in the test config file (default 8): the screen
        // and the server both keep a higher value to it.
        assertEquals(3, screen.m_6262_().maxParallelism());
        type(screen, field, "99");
        assertEquals("3", field.m_94155_());
        assertEquals(3, parallel.parallelism());
        type(screen, field, "1");
        assertEquals(1, parallel.parallelism());
        // The packet asks for 1000 without going through the field; the server still keeps it at
        // 3, and parallelCeiling reports 3 too.
        ModNetwork.CHANNEL.sendToServer(new ParallelControllerUpdatePacket(1000));   // as a client without the screen's cap
        server().tick();
        assertEquals(3, parallel.parallelism());
        assertEquals(3, controller.parallelCeiling());
    }

    @Test
    void upgradesPutInTheBusScreenBecomeTheMachinesModifiersWhenTheyFitIt() {
        MachineControllerBlockEntity controller = mill(-6110);
        BlockPos bus = controller.m_58899_().m_7495_();
        // Inventory slots 0 to 2 get 3 redstone, 1 glowstone dust and 1 flint.
        player.m_150109_().m_6836_(0, new ItemStack(item("minecraft:redstone"), 3));
        player.m_150109_().m_6836_(1, new ItemStack(item("minecraft:glowstone_dust"), 1));
        player.m_150109_().m_6836_(2, new ItemStack(item("minecraft:flint"), 1));
        UpgradeBusScreen screen = use(bus, UpgradeBusScreen.class);
        assertEquals(3, screen.m_6262_().busSlots(), "upgrade-bus.normal.max-upgrade_slot from the config file");
        for (int hotbar = 0; hotbar < 3; hotbar++) {
            // Each of the three stacks is shift-clicked through the screen's menu at index 27 plus
            // its hotbar number.
            mc.f_91072_.m_171799_(screen.m_6262_().f_38840_, 27 + hotbar, 0, ClickType.QUICK_MOVE, mc.f_91074_);
        }
        mc.runTick();
        UpgradeBusBlockEntity busEntity = (UpgradeBusBlockEntity) level().m_7702_(bus);
        assertEquals(3, busEntity.items().getStackInSlot(0).m_41613_());
        assertEquals(item("minecraft:glowstone_dust"), busEntity.items().getStackInSlot(1).m_41720_());
        assertTrue(busEntity.items().getStackInSlot(2).m_41619_(), "flint maps to no loaded upgrade");
        // The flint stays in the player's slot 2, since no loaded upgrade maps to it.
        assertEquals(1, player.m_150109_().m_8020_(2).m_41613_());
        // Three items counted as x2 matches ta_speed's maxStackSize of 2, checked in the last
        // test.
        assertEquals(List.of("TA Speed x2", "TA Slow x1"),
                mc.renderFrame(0f, 0, 0).drawnText().stream().filter(text -> text.startsWith("TA ")).toList());

        // ta_speed (x0.5 a count, at most 2 counted) fits ta_mill; ta_slow (x4) is for ta_works only.
        hatch(controller.m_58899_().m_122029_()).itemHandler().insertItem(0, new ItemStack(item("minecraft:cobblestone"), 1), false);
        tickUntil(() -> controller.status() == ControllerStatus.CRAFTING, 80, "crafting");
        // 40 x 0.5 x 0.5 = 10: the speed upgrade compounds for both counted items, while ta_slow's
        // x4 is not applied, since UpgradeType.compatibleWith refuses ta_mill for it; with it, the
        // result would be 40.
        assertEquals(10, controller.maxProgress(), "40 ticks x 0.5 x 0.5");
    }

    @Test
    void aFaultyUpgradeFileIsReportedAndLeftOutWhileTheOthersLoad() {
        TestGame.server();
        assertEquals(2, UpgradeRegistry.byId(new ResourceLocation("modular_machinery_reborn", "ta_speed"))
                .orElseThrow().maxStackSize());
        // ta_bad must be absent from the registry while ta_speed from the same folder loaded.
        assertTrue(UpgradeRegistry.byId(new ResourceLocation("modular_machinery_reborn", "ta_bad")).isEmpty());
        assertTrue(UpgradeRegistry.isUpgrade(new ItemStack(item("minecraft:glowstone_dust"))));
        assertFalse(UpgradeRegistry.isUpgrade(new ItemStack(item("minecraft:flint"))));
        // Scans UpgradeLoader.directory() with an empty map and keeps only failure lines naming a
        // 'ta_' file. Two are expected: the type file with a bad 'speed' field and the item file
        // pointing at ta_missing.
        List<String> failures = UpgradeLoader.scan(UpgradeLoader.directory(), Map.of()).report().failures().stream()
                .filter(line -> line.contains("'ta_")).toList();
        assertEquals(2, failures.size(), failures.toString());
        assertTrue(failures.get(0).contains("ta_bad.json") && failures.get(0).contains("'speed'"), failures.get(0));
        assertTrue(failures.get(1).contains("ta_bad.item.json") && failures.get(1).contains("ta_missing"), failures.get(1));
    }
}
