/*
 * Drives the mod's controller, hatch, recipe-picker and hatch-group screens through the test
 * game's client the way a player would. It right-clicks blocks, clicks widgets at their screen
 * coordinates and types keys, then ticks the server and the client. It then checks both the server
 * level's block entities and what the next rendered frame drew. One owner player joins in start
 * and is shared by every test; each test builds its own t8_press at a different x with build and
 * opens screens with use. Where a value travels from server to client, the server ticks before the
 * client so the update has been sent when the client runs.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.api.ControllerGuiInfoEvent;
import com.brinetec.modularmachinery.api.event.SmartInterfaceUpdateEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.network.ControllerRecipeLockPacket;
import com.brinetec.modularmachinery.network.HatchGroupUpdatePacket;
import com.brinetec.modularmachinery.network.ModNetwork;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** Controller and hatch screens driven as the player does, on the t8_press machine (casing below, input east, output west). */
class MachineScreensTest {
    /**
     * Namespace for the mod's blocks, items and GUI translation keys; block, tr and the controller
     * item id in build all prepend it.
     */
    private static final String MOD = "modular_machinery_reborn";
    /**
     * Set once in start and never reset, so every test shares the same server, client, level and
     * owner.
     */
    private static MinecraftServer server;
    private static Minecraft mc;
    private static ServerLevel level;
    private static ServerPlayer owner;

    @BeforeAll
    static void start() {
        mc = TestGame.client();
        server = TestGame.server();
        level = server.m_129783_();
        // The owner joins before any test runs; the first build call connects the game's client as
        // this player.
        owner = server.m_6846_().join("t8_owner");
    }

    @Test
    void rightClickOpensTheHatchAndControllerScreensWithTheirContents() {
        MachineControllerBlockEntity controller = build(-800);
        BlockPos pos = controller.m_58899_();
        owner.m_150109_().m_6836_(0, new ItemStack(item("minecraft:iron_ingot"), 2));
        // The hatch east of the controller is the item_input_hatch that build placed there.
        MachineHatchScreen hatch = use(owner, pos.m_122029_(), MachineHatchScreen.class);
        // Shift-click the hotbar's first slot (after the hatch's one slot and the 27 main slots) into the hatch.
        mc.f_91072_.m_171799_(hatch.m_6262_().f_38840_, 1 + 27, 0, ClickType.QUICK_MOVE, mc.f_91074_);
        // One client tick lets the click reach the server before the server level's hatch is
        // checked for the two ingots.
        mc.runTick();
        assertEquals(2, hatchAt(pos.m_122029_()).itemHandler().getStackInSlot(0).m_41613_());
        // renderFrame reports the items and text the frame drew, so the screen's contents are
        // checked as shown and not only as held.
        var frame = mc.renderFrame(0f, 0, 0);
        assertTrue(frame.drawnItems().stream().anyMatch(s -> s.m_41720_() == item("minecraft:iron_ingot") && s.m_41613_() == 2));
        // An input hatch with no group shows exactly one info line, the "none" group text.
        assertEquals(List.of(tr("hatch.group.none")), strings(hatch.infoLines()));
        assertTrue(frame.drawnText().containsAll(strings(hatch.infoLines())), frame.drawnText().toString());

        MachineControllerScreen screen = use(owner, pos, MachineControllerScreen.class);
        // The loop is bounded at 40 ticks, so a machine that never starts fails the asserts below
        // instead of hanging.
        for (int i = 0; i < 40 && controller.maxProgress() == 0; i++) server.tick();  // the next recipe search
        server.tick(2);                                    // the menu's data reaches the client a tick later
        mc.runTick();
        var menu = screen.m_6262_();
        // press_a takes 4 ticks. The progress line is built from the menu's own percent and
        // progress, so the expected text always matches what the client was sent.
        assertEquals(4, menu.maxProgress());
        assertTrue(menu.progress() > 0);
        List<String> lines = strings(screen.infoLines());
        // containsAll rather than equality, since the controller screen may show lines besides
        // these three.
        assertTrue(lines.containsAll(List.of(tr("controller.machine", "T8 Press"), tr("controller.recipe", "mmtest8:press_a"),
                tr("controller.progress", menu.progressPercent(), menu.progress(), 4))), lines.toString());
        List<String> drawn = mc.renderFrame(0f, 0, 0).drawnText();
        assertTrue(drawn.containsAll(lines), drawn.toString());

        // A fluid hatch filled once placed (and sent): its screen shows the fluid the client's copy was sent.
        BlockPos tank = pos.m_7918_(0, 0, 3);
        // The fluid hatch is set three blocks off the controller along z; the two ticks come
        // before the fill so the tank is filled after placement.
        level.m_46597_(tank, block("fluid_input_hatch").m_49966_());
        server.tick(2);
        hatchAt(tank).fluidTank().fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE);
        // Six ticks give the server time to send the filled tank to the client's copy before its
        // screen opens.
        server.tick(6);
        MachineHatchScreen fluid = use(owner, tank, MachineHatchScreen.class);
        // The expected text comes from the same FluidStack's display name, so the check does not
        // depend on the game's language.
        String water = new FluidStack(Fluids.f_76193_, 100).getDisplayName().getString();
        assertEquals(water, strings(fluid.infoLines()).get(0));
        assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains(water));
    }

    @Test
    void recipeLockButtonLocksThePickedRecipeAndRefusesOthers() {
        MachineControllerBlockEntity controller = build(-790);
        BlockPos pos = controller.m_58899_();
        MachineControllerScreen screen = use(owner, pos, MachineControllerScreen.class);
        // The first RecipeLockButton among the screen's children is clicked; it replaces the
        // current screen with the picker.
        click(screen, screen.m_6702_().stream().filter(RecipeLockButton.class::isInstance)
                .map(AbstractWidget.class::cast).findFirst().orElseThrow());
        RecipeResourcePicker picker = assertInstanceOf(RecipeResourcePicker.class, mc.f_91080_);
        // Only buttons whose label names the test namespace count as recipe rows; any other button
        // on the picker is filtered out.
        List<Button> rows = picker.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.m_6035_().getString().contains("mmtest8:")).toList();
        assertEquals(3, rows.size(), "press_a, press_b and smart");
        click(picker, rows.stream().filter(b -> b.m_6035_().getString().contains("mmtest8:press_b")).findFirst().orElseThrow());
        // One server tick applies the lock; the picker then hands back the same controller screen
        // instance, not a new one.
        server.tick();
        assertSame(screen, mc.f_91080_);
        ResourceLocation pressB = new ResourceLocation("mmtest8", "press_b");
        assertEquals(pressB, controller.lockedRecipe());

        // Only press_b runs (press_a comes first unlocked): iron gives a diamond.
        hatchAt(pos.m_122029_()).itemHandler().insertItem(0, new ItemStack(item("minecraft:iron_ingot"), 1), false);
        // Waits up to 40 ticks for anything to appear in the output hatch west of the controller.
        MachineSite.tickUntil(() -> !hatchAt(pos.m_122024_()).itemHandler().getStackInSlot(0).m_41619_(), 40, "a recipe ran");
        // A diamond means press_b ran even though press_a is tried first when the controller is
        // unlocked.
        assertEquals(item("minecraft:diamond"), hatchAt(pos.m_122024_()).itemHandler().getStackInSlot(0).m_41720_());

        // An id that is not this machine's recipe is rejected; another player is denied (security on).
        ModNetwork.CHANNEL.sendToServer(new ControllerRecipeLockPacket(screen.m_6262_().f_38840_, pos,
                new ResourceLocation("mmtest8", "missing")));
        server.tick();
        // A rejected id is reported on the owner's action bar.
        assertTrue(strings(owner.actionBarMessages()).contains(tr("recipe_lock.rejected")));
        ServerPlayer intruder = server.m_6846_().join("t8_intruder");
        // The intruder stands 3.5 blocks along z from the controller, close enough to open it.
        intruder.m_6034_(pos.m_123341_() + 0.5, 70, pos.m_123343_() + 3.5);
        // A null type because the intruder has no client screen; the right-click still opens a
        // server-side menu whose id the packet below carries.
        use(intruder, pos, null);
        // The test channel now sends as the intruder; the finally block puts the owner back as
        // sender even if the send throws.
        SimpleChannel.setClientPlayer(intruder);
        try {
            ModNetwork.CHANNEL.sendToServer(new ControllerRecipeLockPacket(intruder.f_36096_.f_38840_, pos, null));
            server.tick();
        } finally {
            SimpleChannel.setClientPlayer(owner);
            server.m_6846_().m_11286_(intruder);
        }
        assertEquals(List.of(tr("recipe_lock.denied")), strings(intruder.actionBarMessages()));
        // The lock is still press_b, so the denied packet changed nothing.
        assertEquals(pressB, controller.lockedRecipe());
    }

    @Test
    void hatchGroupScreenSetsGroupInputAndIdOnTheServer() {
        MachineControllerBlockEntity controller = build(-780);
        BlockPos input = controller.m_58899_().m_122029_();
        MachineHatchScreen hatchScreen = use(owner, input, MachineHatchScreen.class);
        // The hatch screen's first button opens the group screen.
        click(hatchScreen, hatchScreen.m_6702_().stream().filter(Button.class::isInstance)
                .map(AbstractWidget.class::cast).findFirst().orElseThrow());
        HatchGroupScreen screen = assertInstanceOf(HatchGroupScreen.class, mc.f_91080_);
        // Clicks are placed relative to the screen centre: the enable button lies at (cx+31,
        // cy-23) and is clicked 25 by 10 pixels inside it. The id field starts at (cx-15, cy-35)
        // and is clicked 90 pixels in, near its right end.
        int cx = screen.f_96543_ / 2;
        int cy = screen.f_96544_ / 2;
        screen.m_6375_(cx + 31 + 25, cy - 23 + 10, 0);             // the enable button
        screen.m_6375_(cx - 15 + 90, cy - 35 + 5, 0);              // the id field, cursor at its end
        // One backspace, then '-' is dropped by the field's filter and '7' is typed, so the id
        // sent is 7.
        screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        screen.m_5534_('-', 0);                                    // no minus sign: only digits reach the field
        screen.m_5534_('7', 0);
        // Enter sends the group update; one server tick applies it to the hatch.
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        server.tick();
        MachineHatchBlockEntity hatch = hatchAt(input);
        assertTrue(hatch.isGroupInput());
        assertEquals(7, hatch.groupId());

        // A negative id is refused when the packet is built or read off the wire.
        assertThrows(IllegalArgumentException.class, () -> HatchGroupUpdatePacket.setGroupId(-1));
        FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
        // Hand-written bytes: a leading 1, then -5 as the id; the reading constructor must throw
        // rather than accept it.
        wire.writeByte(1);
        wire.m_130130_(-5);
        assertThrows(IllegalArgumentException.class, () -> new HatchGroupUpdatePacket(wire));

        // The hatch screen shows the group; an output hatch has no group button and button 0 does nothing.
        server.tick();
        assertEquals(List.of(tr("hatch.group", 7)), strings(use(owner, input, MachineHatchScreen.class).infoLines()));
        // Two steps west of the input hatch is the output hatch, one block west of the controller.
        MachineHatchScreen output = use(owner, input.m_122024_().m_122024_(), MachineHatchScreen.class);
        assertTrue(output.m_6702_().stream().noneMatch(Button.class::isInstance));
        // Button id 0 is sent for the output hatch's menu; the same screen stays open afterwards.
        mc.f_91072_.m_105208_(output.m_6262_().f_38840_, 0);
        assertSame(output, mc.f_91080_);
    }

    @Test
    void smartInterfaceValueTypedInTheControllerScreenGatesTheRecipe() {
        MachineControllerBlockEntity controller = build(-770);
        MachineControllerScreen screen = use(owner, controller.m_58899_(), MachineControllerScreen.class);
        // The rendered frame must show the interface type name on its button.
        assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains("t8_speed"), "the smart interface type on its button");
        EditBox field = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow();
        // The bus is global, so only events from this test's controller are recorded.
        List<Float> events = new ArrayList<>();
        Consumer<SmartInterfaceUpdateEvent> listener = e -> {
            if (e.controller() == controller) events.add(e.newValue());
        };
        // The listener is removed in finally so it cannot record into a later test.
        listen(SmartInterfaceUpdateEvent.class, listener);
        try {
            type(screen, field, "9");                              // outside [2, 5]: nothing runs
            server.tick(10);
            // The server stores 9 even outside [2, 5], yet the output hatch stays empty because
            // the value gates the recipe.
            assertEquals(9f, controller.valueOf("t8_speed"));
            assertTrue(hatchAt(controller.m_58899_().m_122024_()).itemHandler().getStackInSlot(0).m_41619_());
            // A client tick brings the stored value back into the field.
            mc.runTick();
            assertEquals("9", field.m_94155_(), "the field shows the value the server took");
            // 3 lies inside [2, 5], so within ten ticks the recipe runs and an emerald appears.
            type(screen, field, "3");
            server.tick(10);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
        // Each typed value fires one event, in order: 9 then 3.
        assertEquals(List.of(9f, 3f), events);
        assertEquals(item("minecraft:emerald"),
                hatchAt(controller.m_58899_().m_122024_()).itemHandler().getStackInSlot(0).m_41720_());
    }

    @Test
    void controllerGuiInfoListenerAddsAShownLine() {
        MachineControllerBlockEntity controller = build(-760);
        Consumer<ControllerGuiInfoEvent> listener = e -> {
            // Matched by position rather than identity, so it fires for whichever controller
            // object the event carries at that spot.
            if (e.controller().m_58899_().equals(controller.m_58899_())) e.addInfo(Component.m_237113_("t8 extra line"));
        };
        listen(ControllerGuiInfoEvent.class, listener);
        try {
            MachineControllerScreen screen = use(owner, controller.m_58899_(), MachineControllerScreen.class);
            // A client tick before reading lines, so the screen has asked for its info and the
            // listener has added the extra line.
            mc.runTick();
            assertTrue(strings(screen.infoLines()).contains("t8 extra line"));
            assertTrue(mc.renderFrame(0f, 0, 0).drawnText().contains("t8 extra line"));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    // --- helpers ------------------------------------------------------------------------------------

    /** Builds a t8_press at (x, 70, -800): casing and hatches set, the controller placed by the owner on the casing. */
    private static MachineControllerBlockEntity build(int x) {
        // Every machine sits at y 70 and z -800; only x differs between tests.
        BlockPos pos = new BlockPos(x, 70, -800);
        level.m_46597_(pos.m_7495_(), block("casing").m_49966_());
        level.m_46597_(pos.m_122029_(), block("item_input_hatch").m_49966_());
        level.m_46597_(pos.m_122024_(), block("item_output_hatch").m_49966_());
        // The owner stands 3.5 blocks along z from the controller, in reach for use and for the
        // placement below.
        owner.m_6034_(x + 0.5, 70, -796.5);
        // Only the first call connects the client; later calls find it already playing as the
        // owner.
        if (!mc.playsAs(owner)) {
            // The game's client is connected before the server sends the login sync (machine definitions).
            mc.joinWorld(owner);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), owner));
        }
        ItemStack stack = new ItemStack(item(MOD + ":t8_press_controller"));
        ((BlockItem) stack.m_41720_()).m_40576_(new BlockPlaceContext(owner, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos.m_7495_()), Direction.UP, pos.m_7495_(), false)));
        // Two ticks let the controller check its structure before isFormed is asserted.
        server.tick(2);
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level.m_7702_(pos);
        assertTrue(controller.isFormed(), "t8_press did not form");
        assertEquals(owner.m_20148_(), controller.getOwner());
        return controller;
    }

    /** Right-clicks the block as the player; returns the client's screen (null type: the player has no client). */
    private static <S extends Screen> S use(ServerPlayer player, BlockPos pos, Class<S> type) {
        // The block state's use handler runs server-side with a hit on the south face at the block
        // centre; the client tick then opens the screen the server sent.
        level.m_8055_(pos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.SOUTH, pos, false));
        mc.runTick();
        // assertInstanceOf fails the test if a different screen, or none, is open.
        return type == null ? null : assertInstanceOf(type, mc.f_91080_);
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // A left click 2 pixels inside the widget's top-left corner.
        screen.m_6375_(widget.m_252754_() + 2, widget.m_252907_() + 2, 0);
    }

    /** Clicks the field's right end, clears it, types the text and presses Enter. */
    private static void type(Screen screen, EditBox field, String text) {
        // Clicking 2 pixels inside the right edge puts the cursor at the end, so one backspace per
        // current character empties the field before typing.
        screen.m_6375_(field.m_252754_() + field.m_5711_() - 2, field.m_252907_() + 2, 0);
        for (int i = field.m_94155_().length(); i > 0; i--) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
    }

    private static <T extends Event> void listen(Class<T> type, Consumer<T> listener) {
        // NORMAL priority, not receiving cancelled events; registered on the global bus, so
        // callers unregister in finally.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, listener);
    }

    private static List<String> strings(List<Component> lines) {
        return lines.stream().map(Component::getString).toList();
    }

    /** The text of one of the mod's GUI lines, as the game's language shows it. */
    private static String tr(String key, Object... args) {
        // Keys take the form gui.<MOD>.<key>; for example tr("hatch.group", 7) formats that key's
        // text with 7, exactly as the screen does.
        return Component.m_237110_("gui." + MOD + "." + key, args).getString();
    }

    private static MachineHatchBlockEntity hatchAt(BlockPos pos) {
        // Reads the server level; a block entity of another type fails with ClassCastException,
        // and a position with none gives null.
        return (MachineHatchBlockEntity) level.m_7702_(pos);
    }

    private static net.minecraft.world.level.block.Block block(String path) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(MOD, path));
    }

    private static Item item(String id) {
        // The id carries its own namespace, as in "minecraft:iron_ingot".
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }
}
