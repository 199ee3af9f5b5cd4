/*
 * Drives the recipe editor through the game client. A player right-clicks a tc_frame controller
 * while holding the recipe editor, fills an empty input cell by typing a search in the resource
 * picker, then clicks validate and export. The test reads the exported JSON back from the copied
 * game folder. Buttons are found by predicate or by label translation key and clicked just inside
 * their corner, so a missing or disabled button fails at once. Export is expected to stay disabled
 * until a validation has run.
 */
package com.brinetec.modularmachinery.authoring;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.client.RecipeEditorScreen;
import com.brinetec.modularmachinery.client.RecipeResourcePicker;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static org.junit.jupiter.api.Assertions.*;

/** The recipe editor used on a tc_frame controller by a creative operator: a recipe made, validated and exported. */
class RecipeEditorTest {
    /**
     * Ends with a colon so that ids are written as MOD plus the path.
     */
    private static final String MOD = "modular_machinery_reborn:";

    /**
     * Takes only Button instances from the screen's m_6702_ list and returns the first match; the
     * AssertionError makes a missing button fail here rather than later.
     */
    private static Button button(Screen screen, Predicate<Button> which) {
        return screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast).filter(which)
                .findFirst().orElseThrow(() -> new AssertionError("no such button"));
    }

    /**
     * Matches on the translation key that PlayerUse.keys returns for the button's label, not on
     * the shown text, so the check does not depend on language strings.
     */
    private static Button labelled(Screen screen, String key) {
        return button(screen, b -> PlayerUse.keys(List.of(b.m_6035_())).get(0).equals("editor.modular_machinery_reborn." + key));
    }

    /**
     * Asserts f_93623_ first, so a disabled button fails with its label in the message; the click
     * lands 2 pixels inside its top-left corner with mouse button 0.
     */
    private static void click(Screen screen, Button button) {
        assertTrue(button.f_93623_, button.m_6035_().getString() + " is enabled");
        screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
    }

    @Test
    void editorOnAControllerMakesValidatesAndExportsARecipeForItsMachine() throws Exception {
        BlockPos at = new BlockPos(9300, 64, 9000);
        ServerPlayer player = PlayerUse.player("tc_cook", at, ItemStack.f_41583_, true);
        place(player, MOD + "tc_frame_controller", at);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item(MOD + "recipe_editor")));
        Minecraft mc = PlayerUse.client(player);
        PlayerUse.rightClick(player, at);
        // One client tick lets the screen opened by the right-click become mc.f_91080_ before it
        // is checked.
        mc.runTick();
        RecipeEditorScreen editor = assertInstanceOf(RecipeEditorScreen.class, mc.f_91080_);
        assertFalse(labelled(editor, "export").f_93623_, "nothing to export before a validation");

        // An empty input cell of the canvas offers the items; the player searches and picks iron.
        var cell = editor.ghostSlots("item").stream().filter(s -> s.input() && s.index() < 0).findFirst().orElseThrow();
        // The click lands 5 pixels inside the empty input cell's area, which replaces the editor
        // with the picker; after a pick, the same editor instance must be current again.
        editor.m_6375_(cell.area().m_110085_() + 5, cell.area().m_110086_() + 5, 0);
        RecipeResourcePicker picker = assertInstanceOf(RecipeResourcePicker.class, mc.f_91080_);
        // The search text is typed one character at a time through the picker's character handler.
        for (char c : "iron_ingot".toCharArray()) picker.m_5534_(c, 0);
        click(picker, button(picker, b -> b.m_6035_().getString().contains("minecraft:iron_ingot")));
        assertSame(editor, mc.f_91080_);

        click(editor, labelled(editor, "validate"));
        PlayerUse.answer(mc);
        assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains("The recipe is valid; review it, then export."));
        click(editor, labelled(editor, "export"));
        PlayerUse.answer(mc);
        Path exports = TestGame.gameDir().resolve("config/modular_machinery_reborn/exports/recipes");
        // The export is found by the player's name in its file name, and exactly one such file
        // must exist in this run's game folder.
        List<Path> saved = Files.list(exports).filter(p -> p.getFileName().toString().contains("tc_cook")).toList();
        assertEquals(1, saved.size());
        JsonObject recipe = JsonParser.parseString(Files.readString(saved.get(0))).getAsJsonObject();
        assertEquals("modular_machinery_reborn:tc_frame", recipe.get("machine").getAsString());
        // The picked iron must be the first requirement, marked with io-type "input".
        JsonObject input = recipe.getAsJsonArray("requirements").get(0).getAsJsonObject();
        assertEquals("minecraft:iron_ingot", input.get("item").getAsString());
        assertEquals("input", input.get("io-type").getAsString());
        mc.m_91152_(null);
    }
}
