package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import com.brinetec.modularmachinery.client.MePatternProviderScreen;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.network.MePatternPacket;
import com.brinetec.modularmachinery.network.MePatternProviderActionPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** The pattern provider's screen: each control, used as the player does, reaches the provider on the server. */
class MePatternProviderScreenTest {
    private static Minecraft mc;
    private static int left, top;

    @BeforeAll
    static void registerTheMeBlocks() {
        MeNetworkTest.registerTheMeBlocks();   // guarded: registers the ME blocks once per run
    }

    private static ItemStack rawIronToIngot() {
        return PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[] {new GenericStack(AEItemKey.of(new ItemStack(item("minecraft:raw_iron"))), 2)},
                new GenericStack[] {new GenericStack(AEItemKey.of(new ItemStack(item("minecraft:iron_ingot"))), 1)});
    }

    /** Opens the provider as the player (right-click), returning the client's screen. */
    private static MePatternProviderScreen open(ServerPlayer player, BlockPos pos) {
        level().m_8055_(pos).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        mc.runTick();
        MePatternProviderScreen screen = assertInstanceOf(MePatternProviderScreen.class, mc.f_91080_);
        left = (screen.f_96543_ - 256) / 2;
        top = (screen.f_96544_ - 196) / 2;
        return screen;
    }

    /** A click at a point of the 256 x 196 panel, then a client tick (the screen refreshes its controls). */
    private static void click(MePatternProviderScreen screen, int x, int y, int button) {
        screen.m_6375_(left + x, top + y, button);
        server().tick();
        mc.runTick();
    }

    @Test
    void eachControlOfTheProviderScreenActsOnTheProviderAndComesBackSynced() {
        BlockPos at = new BlockPos(15000, 64, 15000);
        level().m_46597_(at, MeNetworkTest.provider.get().m_49966_());
        MePatternProviderBlockEntity provider = (MePatternProviderBlockEntity) level().m_7702_(at);
        IGrid grid = provider.getGridNode(null).getGrid();
        grid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
        ServerPlayer player = PlayerUse.player("te_provider", at, ItemStack.f_41583_, false);
        ItemStack pattern = rawIronToIngot();
        player.m_150109_().m_6836_(0, pattern.m_41777_());
        player.m_150109_().m_6836_(1, new ItemStack(item("minecraft:water_bucket")));
        mc = PlayerUse.client(player);
        MePatternProviderScreen screen = open(player, at);
        MePatternProviderMenu menu = screen.m_6262_();

        // The pattern picked up from the hotbar and dropped on the grid's first cell goes into slot 0.
        click(screen, 8 + 1, 114 + 58 + 1, 0);
        assertEquals(pattern.m_41720_(), menu.m_142621_().m_41720_(), "carried on the client");
        click(screen, 8 + 2, 28 + 2, 0);
        assertTrue(ItemStack.m_41728_(pattern, provider.getPatternAt(0)));
        assertTrue(player.f_36096_.m_142621_().m_41619_());
        assertFalse(menu.clientPatterns().get(0).m_41619_(), "the sync reached the client's menu");

        // AE2 pushes the pattern's inputs; 'return all' sends them back to the network.
        ICraftingService crafting = grid.getCraftingService();
        IPatternDetails details = crafting.getCraftingFor(AEItemKey.of(new ItemStack(item("minecraft:iron_ingot")))).iterator().next();
        KeyCounter inputs = new KeyCounter();
        AEItemKey rawIron = AEItemKey.of(new ItemStack(item("minecraft:raw_iron")));
        inputs.add(rawIron, 2);
        assertTrue(provider.pushPattern(details, new KeyCounter[] {inputs}));
        server().tick();
        mc.runTick();
        assertEquals(1, menu.clientSummary().m_128451_("total"));
        // The provider returns on ticks where gameTime % 5 == 0; the click's own tick must not be one (else it's done at once).
        while ((level().m_46467_() + 1) % 5 == 0) server().tick();
        click(screen, 179 + 2, 85 + 2, 0);
        assertTrue(provider.storage().pending());
        tickUntil(() -> !provider.storage().pending(), 20, "the buffer returned");
        assertEquals(2, grid.getStorageService().getCachedInventory().get(rawIron));

        // The mode button steps forward on a left click and back on a right click.
        click(screen, 233 + 2, 7 + 2, 0);
        assertEquals(MePatternProviderBlockEntity.WorkMode.CRAFTING_LOCK_MODE, provider.workMode());
        assertEquals(MePatternProviderBlockEntity.WorkMode.CRAFTING_LOCK_MODE, menu.clientWorkMode());
        click(screen, 233 + 2, 7 + 2, 1);
        assertEquals(MePatternProviderBlockEntity.WorkMode.DEFAULT, provider.workMode());

        // A group number typed into the box and confirmed with Enter.
        click(screen, 179 + 40, 66 + 2, 0);
        screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        screen.m_5534_('1', 0);
        screen.m_5534_('2', 0);
        mc.runTick();
        screen.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        server().tick();
        mc.runTick();
        assertEquals(12, provider.storage().group());
        assertEquals(12, menu.clientSummary().m_128451_("group"));

        // A water bucket held on the cursor and the fluid button: the manual tank takes the water.
        click(screen, 8 + 18 + 1, 114 + 58 + 1, 0);
        click(screen, 179 + 2, 128 + 2, 0);
        assertEquals(1000, provider.storage().manualFluid.getFluidAmount());
        assertEquals(Fluids.f_76193_, provider.storage().manualFluid.getFluid().getFluid());
        assertEquals(item("minecraft:bucket"), player.f_36096_.m_142621_().m_41720_());
        click(screen, 8 + 18 + 1, 114 + 58 + 1, 0);   // the bucket back into the hotbar

        // A right click on the cell with an empty hand takes the pattern out onto the cursor.
        click(screen, 8 + 2, 28 + 2, 1);
        assertTrue(provider.getPatternAt(0).m_41619_());
        assertTrue(ItemStack.m_41728_(pattern, player.f_36096_.m_142621_()));
        assertTrue(menu.clientPatterns().get(0).m_41619_());
        mc.m_91152_(null);
    }

    @Test
    void theServerRefusesRequestsForAnotherProviderAnOutOfRangeGroupOrANonPatternOnTheCursor() {
        BlockPos at = new BlockPos(15010, 64, 15000);
        BlockPos other = at.m_7918_(3, 0, 0);
        level().m_46597_(at, MeNetworkTest.provider.get().m_49966_());
        level().m_46597_(other, MeNetworkTest.provider.get().m_49966_());
        MePatternProviderBlockEntity provider = (MePatternProviderBlockEntity) level().m_7702_(at);
        MePatternProviderBlockEntity elsewhere = (MePatternProviderBlockEntity) level().m_7702_(other);
        ServerPlayer player = PlayerUse.player("te_provider", at, ItemStack.f_41583_, false);
        mc = PlayerUse.client(player);
        open(player, at);
        try {
            // Only the open menu's provider is acted on.
            MePatternProviderActionPacket.sendSetMode(other, 1);
            MePatternProviderActionPacket.sendAction(other, 2, 5);
            assertEquals(MePatternProviderBlockEntity.WorkMode.DEFAULT, elsewhere.workMode());
            assertEquals(-1, elsewhere.storage().group());
            // A group past 65535 changes nothing.
            MePatternProviderActionPacket.sendAction(at, 2, 65536);
            assertEquals(-1, provider.storage().group());
            // A cursor stack that is not an encoded pattern is not put into a slot.
            player.f_36096_.m_142503_(new ItemStack(item("minecraft:stone")));
            MePatternPacket.sendSet(at, 0, player.f_36096_.m_142621_());
            assertTrue(provider.getPatternAt(0).m_41619_());
            assertEquals(item("minecraft:stone"), player.f_36096_.m_142621_().m_41720_());
        } finally {
            mc.m_91152_(null);
        }
    }
}
