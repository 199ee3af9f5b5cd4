/*
 * Drives the construct tool end to end. A creative player stands by a small tc_frame site,
 * right-clicks are sent through PlayerUse, client ticks are run, and the client's selection and
 * rendered text are checked. The first test covers toggling single blocks, box mode and the box
 * size limit. The second covers the controller panel's preview, a save refused after the world
 * changes, and the exported machine JSON. Each test uses its own coordinates and player name.
 * Export files are filtered by that name, so the tests do not see each other's blocks or files on
 * the shared world and client.
 */
package com.brinetec.modularmachinery.selection;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.client.ClientSelection;
import com.brinetec.modularmachinery.client.ConstructToolScreen;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static org.junit.jupiter.api.Assertions.*;

/** The construct tool as a creative operator uses it: selecting blocks, the panel's preview and export. */
class ConstructToolTest {
    private static final String MOD = "modular_machinery_reborn:";
    /**
     * The client selection is looked up per dimension.
     */
    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");

    /** A creative operator holding the tool, with the game's client, beside a tc_frame built at pos. */
    private static ServerPlayer author(String name, BlockPos at) {
        ServerPlayer player = PlayerUse.player(name, at, ItemStack.f_41583_, true);
        // The layout, relative to the controller at pos, is casings at (0,-1,0) and (1,-1,0) and
        // an input hatch at (1,0,0), as the export test's part list confirms.
        level().m_46597_(at.m_7495_(), block("casing"));
        level().m_46597_(at.m_7495_().m_122029_(), block("casing"));
        level().m_46597_(at.m_122029_(), block("item_input_hatch"));
        place(player, MOD + "tc_frame_controller", at);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item(MOD + "construct_tool")));
        // Clears the client screen so a panel left open earlier does not carry into this test.
        PlayerUse.client(player).m_91152_(null);
        return player;
    }

    private static net.minecraft.world.level.block.state.BlockState block(String path) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(MOD + path)).m_49966_();
    }

    /**
     * Copied so a later client change cannot alter a set already taken for comparison.
     */
    private static Set<BlockPos> selected() {
        return Set.copyOf(ClientSelection.positions(OVERWORLD));
    }

    /** Presses the screen's button whose label has this tool key. */
    private static void press(Screen screen, String key) {
        // Matches by the translation key of the button's label, not its displayed text.
        Button button = screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> PlayerUse.keys(List.of(b.m_6035_())).get(0).equals("tool.modular_machinery_reborn." + key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
        // Clicking a disabled button would do nothing silently, so the button must be enabled
        // first.
        assertTrue(button.f_93623_, key + " is enabled");
        // Clicks two pixels inside the button's top-left corner with mouse button 0.
        screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
    }

    @Test
    void clicksToggleBlocksAndABoxSpansTwoCorners() {
        // Far from the other test's site at x 9210, so the two do not share blocks.
        BlockPos at = new BlockPos(9200, 64, 9000);
        ServerPlayer player = author("tc_selector", at);
        Minecraft mc = TestGame.client();
        BlockPos casing = at.m_7495_(), casing2 = casing.m_122029_(), hatch = at.m_122029_();
        PlayerUse.rightClick(player, casing);
        PlayerUse.rightClick(player, casing2);
        // Clicks casing, casing2, then casing again, which leaves only casing2.
        PlayerUse.rightClick(player, casing);
        // The selection is read from the client, so a tick is needed before checking it.
        mc.runTick();
        assertEquals(Set.of(casing2), selected(), "a second click takes a block out again");
        assertTrue(mc.renderFrame(0f, 0, 0).drawnText().stream().anyMatch(t -> t.startsWith("Selected: 1 blocks")));

        // Sneak-use in the air opens the panel; its mode button switches to BOX.
        player.m_20260_(true);
        player.m_21205_().m_41720_().m_7203_(level(), player, InteractionHand.MAIN_HAND);
        player.m_20260_(false);
        mc.runTick();
        ConstructToolScreen screen = assertInstanceOf(ConstructToolScreen.class, mc.f_91080_);
        press(screen, "mode");
        PlayerUse.answer(mc);
        // The panel is closed so the next right-clicks go to the world.
        mc.m_91152_(null);
        PlayerUse.rightClick(player, casing);
        mc.runTick();
        assertEquals(Set.of(casing2), selected(), "the first corner only waits for the second");
        // The box from casing to hatch covers x 0..1, y -1..0 around the controller: casing,
        // casing2, the controller and the hatch. Each toggles, so casing2 drops out and the other
        // three join.
        PlayerUse.rightClick(player, hatch);
        mc.runTick();
        assertEquals(Set.of(casing, at, hatch), selected(), "each block of the 2x2 box toggled");

        // A box over 32768 blocks is refused with a chat error and changes nothing.
        PlayerUse.rightClick(player, casing);
        // The corners are 40 apart on every axis, so the box has 41 times 41 times 41, that is
        // 68921 blocks, above 32768.
        PlayerUse.rightClick(player, casing.m_7918_(40, 40, 40));
        mc.runTick();
        assertEquals(Set.of(casing, at, hatch), selected());
        assertEquals("tool.modular_machinery_reborn.error", PlayerUse.keys(player.chatMessages()).get(0));
    }

    @Test
    void controllerPanelPreviewsAndSavesTheSelectionAsAMachineDefinition() throws Exception {
        BlockPos at = new BlockPos(9210, 64, 9000);
        ServerPlayer player = author("tc_exporter", at);
        Minecraft mc = TestGame.client();
        for (BlockPos part : List.of(at.m_7495_(), at.m_7495_().m_122029_(), at.m_122029_())) PlayerUse.rightClick(player, part);
        // Clicking the controller opens the panel instead of toggling it.
        PlayerUse.rightClick(player, at);
        mc.runTick();
        ConstructToolScreen screen = assertInstanceOf(ConstructToolScreen.class, mc.f_91080_, "the controller opens the panel");
        press(screen, "preview");
        PlayerUse.answer(mc);

        // The world changed after the preview: saving is refused.
        level().m_46597_(at.m_122029_(), block("item_output_hatch"));
        press(screen, "save");
        PlayerUse.answer(mc);
        assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains("Error: World data changed; refresh the preview"));
        Path exports = TestGame.gameDir().resolve("config/modular_machinery_reborn/exports");
        // Files.exists comes first because listing a missing folder throws.
        assertFalse(Files.exists(exports) && exportsOf(exports).findAny().isPresent(), "nothing saved");

        // The hatch is put back and the preview redone, so the save now matches the world.
        level().m_46597_(at.m_122029_(), block("item_input_hatch"));
        press(screen, "exportSettings");
        press(screen, "preview");
        PlayerUse.answer(mc);
        press(screen, "save");
        PlayerUse.answer(mc);
        List<Path> saved = exportsOf(exports).toList();
        assertEquals(1, saved.size());
        JsonObject definition = JsonParser.parseString(Files.readString(saved.get(0))).getAsJsonObject();
        assertEquals("modular_machinery_reborn:tc_frame", definition.get("registryname").getAsString(), "suggested from the controller");
        assertEquals("TC Frame", definition.get("localizedname").getAsString());
        Set<String> parts = Set.copyOf(definition.getAsJsonArray("parts").asList().stream().map(p -> {
            JsonObject o = p.getAsJsonObject();
            String element = o.get("elements").getAsString();
            // Cuts everything from the first "[" on, which drops block-state properties from each
            // element.
            return o.get("x") + "," + o.get("y") + "," + o.get("z") + " " + element.replaceAll("\\[.*", "");
        }).toList());
        // Offsets are relative to the controller, which is not among the parts.
        assertEquals(Set.of("0,-1,0 modular_machinery_reborn:casing", "1,-1,0 modular_machinery_reborn:casing",
                "1,0,0 modular_machinery_reborn:item_input_hatch"), parts);
        assertEquals(Set.of(), selected(), "a save clears the selection");
    }

    private static Stream<Path> exportsOf(Path exports) throws java.io.IOException {
        // Filters by the player's name so files from other tests or runs in the shared folder are
        // not counted.
        return Files.list(exports).filter(p -> p.getFileName().toString().contains("tc_exporter"));
    }
}
