/*
 * Tests tc_frame, a machine of a north-facing controller, two casings below it and an item input
 * hatch east of it, through its projector, blueprint and preview. buildParts sets those blocks
 * straight into the level so a test can finish the structure layer by layer. drawn reads the
 * blocks the client rendered in one frame, which is how the tests observe both the world ghost and
 * the preview screen. The projector test checks toggling, the server's answer interval, and that
 * the ghost climbs layers and clears on completion. The blueprint tests check the controller's
 * one-blueprint slot and the preview screen's component list and layer button.
 */
package com.brinetec.modularmachinery.item;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.client.preview.BlueprintPreviewScreen;
import com.brinetec.modularmachinery.client.preview.PreviewLayout;
import com.brinetec.modularmachinery.client.preview.WorldGhostPreview;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** The projector's ghost build guide, a blueprint put into a controller and a blueprint's preview, on tc_frame. */
class BuildGuideTest {
    /**
     * Prefix for the mod's item and block ids passed to item and place.
     */
    private static final String MOD = "modular_machinery_reborn:";
    /**
     * The id that blueprints are bound to and that the controller must report once formed.
     */
    private static final ResourceLocation FRAME = new ResourceLocation("modular_machinery_reborn", "tc_frame");

    /** Sets tc_frame's parts around a north-facing controller at pos: two casings below, the input hatch east. */
    private static void buildParts(BlockPos at, boolean bottom, boolean top) {
        // The two layers can be set separately, so the projector test can finish the bottom layer
        // alone and watch the ghost move up.
        if (bottom) {
            level().m_46597_(at.m_7495_(), block("casing"));
            level().m_46597_(at.m_7495_().m_122029_(), block("casing"));
        }
        if (top) level().m_46597_(at.m_122029_(), block("item_input_hatch"));
    }

    private static net.minecraft.world.level.block.state.BlockState block(String path) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("modular_machinery_reborn", path)).m_49966_();
    }

    private static ItemStack blueprint() {
        // A blueprint stack bound to tc_frame; the preview test also uses an unbound plain
        // blueprint stack.
        return BlueprintItem.forMachine(item(MOD + "blueprint"), FRAME);
    }

    /** The client's player uses its held projector on the block (the client side of the click); the answer comes a tick later. */
    private static InteractionResult project(Minecraft mc, BlockPos pos) {
        // Only the item's onItemUseFirst runs, on the client. The server tick and client tick
        // after it let the request reach the server and its reply come back before the caller
        // checks the preview.
        ItemStack stack = mc.f_91074_.m_21205_();
        InteractionResult result = stack.m_41720_().onItemUseFirst(stack, new UseOnContext(mc.f_91073_, mc.f_91074_,
                InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false)));
        server().tick();
        mc.runTick();
        return result;
    }

    /** The blocks drawn in one frame, by registry path. */
    private static List<String> drawn(Minecraft mc) {
        // Draws one frame, then maps each drawn block state to its block's registry path, e.g. the
        // mod's casing block to "casing".
        mc.renderFrame(0f, 0, 0);
        return mc.m_91289_().drawnBlocks().stream()
                .map(s -> ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_()).toList();
    }

    @Test
    void projectorGhostsTheLowestUnfinishedLayerUntilTheMachineIsBuilt() {
        BlockPos at = new BlockPos(9000, 64, 9000);
        // A non-operator player with empty hands beside the controller; the projector is put in
        // hand only after the controller is placed.
        ServerPlayer player = PlayerUse.player("tc_projector", at, ItemStack.f_41583_, false);
        place(player, MOD + "tc_frame_controller", at);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item(MOD + "machine_projector")));
        Minecraft mc = PlayerUse.client(player);
        mc.m_91152_(null);

        // The first click succeeds and ghosts only the bottom layer, the two casings.
        assertEquals(InteractionResult.SUCCESS, project(mc, at));
        assertTrue(WorldGhostPreview.isActiveAt(at));
        assertEquals(List.of("casing", "casing"), drawn(mc), "the bottom layer first");
        // Clicks toggle the ghost, so the second clears it. A third click straight after is not
        // answered, so the ghost stays off.
        project(mc, at);
        assertFalse(WorldGhostPreview.isActiveAt(at), "a second click clears it");
        project(mc, at);
        assertFalse(WorldGhostPreview.isActiveAt(at), "the server answers a player once in 5 ticks");

        // Waiting 5 ticks passes the answer interval, so this click turns the ghost on again.
        server().tick(5);
        project(mc, at);
        assertTrue(WorldGhostPreview.isActiveAt(at));
        // With the bottom casings set, one client tick moves the ghost to the next unfinished
        // layer, which holds the hatch alone.
        buildParts(at, true, false);
        mc.runTick();
        assertEquals(List.of("item_input_hatch"), drawn(mc), "the next layer once the bottom is built");
        // Setting the hatch completes the machine; the preview turns itself off and leaves nothing
        // to draw.
        buildParts(at, false, true);
        mc.runTick();
        assertFalse(WorldGhostPreview.isActiveAt(at), "cleared when the machine is complete");
        assertEquals(List.of(), drawn(mc));
    }

    @Test
    void blueprintGoesIntoAnEmptyControllerSlotAndDecidesWhatItForms() {
        BlockPos at = new BlockPos(9010, 64, 9000);
        ServerPlayer player = PlayerUse.player("tc_blueprinter", at, ItemStack.f_41583_, false);
        // A plain controller rather than tc_frame's own, so the blueprint alone decides which
        // machine it forms.
        place(player, MOD + "machine_controller", at);
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        player.m_21008_(InteractionHand.MAIN_HAND, blueprint());

        // The click goes through PlayerUse.rightClick's server order. The controller takes the
        // single blueprint, emptying the hand, and both its blueprint id and its preview id become
        // tc_frame.
        assertEquals(InteractionResult.SUCCESS, PlayerUse.rightClick(player, at));
        assertTrue(player.m_21205_().m_41619_(), "one blueprint taken from the hand");
        assertEquals(FRAME, controller.blueprintMachineId());
        assertEquals(FRAME, controller.previewMachineId());
        // Both layers are set at once; forming within 40 ticks must give tc_frame as the machine
        // id.
        buildParts(at, true, true);
        tickUntil(controller::isFormed, 40, "formed as the blueprint's machine");
        assertEquals(FRAME, controller.machineId());

        // The slot holds one blueprint: another one stays in the hand.
        player.m_21008_(InteractionHand.MAIN_HAND, blueprint());
        // A second click with the slot already full leaves one blueprint in the hand and one in
        // controller slot 0.
        PlayerUse.rightClick(player, at);
        assertEquals(1, player.m_21205_().m_41613_());
        assertEquals(1, controller.items().getStackInSlot(0).m_41613_());
    }

    @Test
    void usingABlueprintOpensItsMachinePreviewWithComponentsAndLayers() {
        ServerPlayer player = PlayerUse.player("tc_reader", new BlockPos(9020, 64, 9000), ItemStack.f_41583_, false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item(MOD + "blueprint")));
        Minecraft mc = PlayerUse.client(player);
        mc.m_91152_(null);
        // Using an unbound plain blueprint on the client opens no screen.
        mc.f_91074_.m_21205_().m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
        assertNull(mc.f_91080_, "an unbound blueprint shows nothing");

        player.m_21008_(InteractionHand.MAIN_HAND, blueprint());
        // A client tick lets the client player see the bound blueprint that was set on the server
        // player before it is used.
        mc.runTick();
        mc.f_91074_.m_21205_().m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
        BlueprintPreviewScreen screen = assertInstanceOf(BlueprintPreviewScreen.class, mc.f_91080_);
        var frame = mc.renderFrame(0f, 0, 0);
        assertTrue(frame.drawnText().contains("TC Frame"), frame.drawnText().toString());
        // The component list: one stack per block kind, summing its positions.
        List<String> components = frame.drawnItems().stream().filter(s -> s.m_41720_() instanceof BlockItem)
                .map(s -> ((BlockItem) s.m_41720_()).m_40614_() + " x" + s.m_41613_()).toList();
        // The two casings appear as one stack of 2 and the single hatch as a stack of 1, each
        // named by its block.
        assertTrue(components.containsAll(List.of(block("casing").m_60734_() + " x2",
                block("item_input_hatch").m_60734_() + " x1")), components.toString());
        // Before any layer is chosen, the preview draws both kinds of part.
        List<String> all = mc.m_91289_().drawnBlocks().stream()
                .map(s -> ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_()).toList();
        assertTrue(all.containsAll(List.of("casing", "item_input_hatch")), all.toString());

        // The layer button shows the bottom layer alone.
        screen.m_6375_(screen.panelLeft() + PreviewLayout.LAYER_UP_X + 2, screen.panelTop() + PreviewLayout.BUTTON_Y + 2, 0);
        assertEquals(-1, screen.panel().shownLayer());
        assertEquals(List.of("casing", "casing"), drawn(mc));
        // Closes the screen so later tests start without it.
        mc.m_91152_(null);
    }
}
