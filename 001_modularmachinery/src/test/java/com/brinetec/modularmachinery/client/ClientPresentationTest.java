/*
 * Checks what the game client gets from the mod through the shared client's resource manager and
 * through rendered frames. It covers generated blockstate, model and language entries for
 * td_press_controller under the mod's namespace and under modularcontroller, the tint settings of
 * the model the controllers inherit, and shipped GUI textures. It also covers part tints on a
 * formed and then broken machine, and the preview statistics line with the debug overlay on and
 * off. read parses one JSON resource by namespace and path; tint reads tint index 0 for the block
 * the client level holds at a position.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.client.preview.BlueprintPreviewScreen;
import com.brinetec.modularmachinery.client.preview.PreviewRenderStats;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.item.ModItems;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** What the game client reads back from the mod: generated controller assets, shipped art, part tints, the F3 preview line. */
class ClientPresentationTest {
    /**
     * Namespace only, with no colon; ids are built as MOD + ":" + path or passed as a namespace.
     */
    private static final String MOD = "modular_machinery_reborn";

    @Test
    void theClientServesGeneratedAssetsForTheMachinesControllerAndItsLegacyTwinFromTheStart() throws IOException {
        ResourceManager assets = TestGame.client().m_91098_();

        // Facing north uses the controller model as is, and facing east uses the same model turned
        // 90 on y.
        JsonObject variants = read(assets, MOD, "blockstates/td_press_controller.json").getAsJsonObject("variants");
        assertEquals(MOD + ":block/td_press_controller", variants.getAsJsonObject("facing=north").get("model").getAsString());
        assertEquals(90, variants.getAsJsonObject("facing=east").get("y").getAsInt());
        assertEquals(MOD + ":block/machine_controller", read(assets, MOD, "models/block/td_press_controller.json").get("parent").getAsString());
        assertEquals(MOD + ":block/td_press_controller", read(assets, MOD, "models/item/td_press_controller.json").get("parent").getAsString());
        assertEquals("TD Press Controller", read(assets, MOD, "lang/en_us.json").get("block." + MOD + ".td_press_controller").getAsString());

        // The modularcontroller twin's model has the mod's own controller model as parent, and its
        // name ends in "(Legacy)".
        assertEquals(MOD + ":block/td_press_controller",
                read(assets, "modularcontroller", "models/block/td_press_controller.json").get("parent").getAsString());
        assertEquals("TD Press Controller (Legacy)",
                read(assets, "modularcontroller", "lang/en_us.json").get("block.modularcontroller.td_press_controller").getAsString());

        // The model they all inherit is shipped, over its placeholder texture.
        ResourceLocation texture = new ResourceLocation(read(assets, MOD, "models/block/machine_controller.json")
                .getAsJsonObject("textures").get("all").getAsString());
        // The texture reference maps to a file as textures/<path>.png in the same namespace.
        assertTrue(assets.m_213713_(new ResourceLocation(texture.m_135827_(), "textures/" + texture.m_135815_() + ".png")).isPresent());
    }

    @Test
    void theModelTheControllersInheritTakesTheMachinesTintOnEveryFace() throws IOException {
        ResourceManager assets = TestGame.client().m_91098_();
        // The parent is followed from the controller model rather than named, so the check covers
        // whatever model it inherits.
        ResourceLocation parent = new ResourceLocation(read(assets, MOD, "models/block/td_press_controller.json").get("parent").getAsString());
        JsonObject model = read(assets, parent.m_135827_(), "models/" + parent.m_135815_() + ".json");
        assertTrue(model.has("elements"), "the model draws faces of its own");
        // Every face of every element gives its tintindex, or -1 when it has none; six zeros means
        // exactly six faces, all tinted with index 0.
        assertEquals(Collections.nCopies(6, 0), model.getAsJsonArray("elements").asList().stream()
                .flatMap(element -> element.getAsJsonObject().getAsJsonObject("faces").asMap().values().stream())
                .map(face -> face.getAsJsonObject().has("tintindex") ? face.getAsJsonObject().get("tintindex").getAsInt() : -1).toList());
    }

    @Test
    void theTexturesTheScreensAndJeiNameAreShipped() {
        ResourceManager assets = TestGame.client().m_91098_();
        // Each texture is looked up under textures/gui/ and reported by name if missing.
        for (String texture : List.of("guiparallelcontroller", "mepatternprovider", "me_item_input_bus", "guismartinterface",
                "gugu_recipes_ui", "mana_widgets", "jei/machine_recipe")) {
            assertTrue(assets.m_213713_(new ResourceLocation(MOD, "textures/gui/" + texture + ".png")).isPresent(), texture);
        }
    }

    private static JsonObject read(ResourceManager resources, String namespace, String path) throws IOException {
        // The reader is closed after parsing; a resource that isn't a JSON object fails the cast.
        try (Reader in = resources.m_215597_(new ResourceLocation(namespace, path))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Test
    void partsOfAFormedMachineAreTintedWithItsColourAndLoseItWhenItBreaks() {
        ServerPlayer player = MachineSite.player("td_painter", 0f);
        MachineSite.Machine press = TdMachines.press(player, new BlockPos(12200, 64, 12000));
        Minecraft mc = TdMachines.client(player);
        BlockPos loose = new BlockPos(12204, 64, 12000);
        // A hatch placed apart from the machine at x+4 stays unformed and serves as the untinted
        // reference.
        MachineSite.place(player, MOD + ":item_input_hatch_tiny", loose);
        // Controller, casing and input of the formed press share 0x33AA55, while the loose hatch
        // gives 0xFFFFFF.
        assertEquals(List.of(0x33AA55, 0x33AA55, 0x33AA55, 0xFFFFFF),
                List.of(tint(mc, press.controllerPos()), tint(mc, press.casing()), tint(mc, press.input()), tint(mc, loose)));

        // The break event is fired before the block is removed, as for a player's break. After
        // unforming, one server tick and one client tick let the client see the change.
        ForgeHooks.onBlockBreakEvent(level(), player, press.input());
        level().m_46961_(press.input(), false);
        tickUntil(() -> !press.controller().isFormed(), 5, "unformed");
        server().tick();
        mc.runTick();
        // Casing and output, still standing, are back to 0xFFFFFF.
        assertEquals(List.of(0xFFFFFF, 0xFFFFFF), List.of(tint(mc, press.casing()), tint(mc, press.output())));
    }

    private static int tint(Minecraft mc, BlockPos pos) {
        return mc.m_91298_().m_92577_(mc.f_91073_.m_8055_(pos), mc.f_91073_, pos, 0);
    }

    @Test
    void debugScreenShowsThePreviewRenderStatisticsOnceAPreviewWasDrawn() {
        ServerPlayer player = MachineSite.player("td_previewer", 0f);
        Minecraft mc = TdMachines.client(player);
        // A blueprint for the press goes into the selected hotbar slot; a client tick lets the
        // client hold it before the item is used.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, BlueprintItem.forMachine(ModItems.BLUEPRINT.get(), TdMachines.PRESS));
        mc.runTick();
        var held = mc.f_91074_.m_21120_(InteractionHand.MAIN_HAND);
        held.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
        assertInstanceOf(BlueprintPreviewScreen.class, mc.f_91080_);
        // One frame is drawn with the preview open, and then the screen is closed; the snapshot
        // below must hold samples and blocks above zero.
        mc.renderFrame(0f, 0, 0);
        mc.m_91152_(null);
        var stats = PreviewRenderStats.snapshot(Util.m_137550_());
        assertTrue(stats.samples() > 0 && stats.blocks() > 0, stats.toString());
        // The expected line is built from the same translation key and statistics values, so it
        // matches whatever the language text is.
        String line = Component.m_237110_("gui." + MOD + ".preview.debug.blocks", stats.blocks(), stats.samples()).getString();

        assertFalse(mc.renderFrame(0f, 0, 0).drawnText().contains(line), "F3 closed");
        // The flag is reset in finally, so later frames in this run render without the overlay
        // even if the assertion fails.
        mc.f_91066_.f_92063_ = true;
        try {
            assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains(line));
        } finally {
            mc.f_91066_.f_92063_ = false;
        }
    }
}
