/*
 * Tests that right-clicking a tc_frame controller with a stick builds the missing structure from
 * the player's inventory until the controller forms. Each test places a controller through a
 * survival player from playerAtController, loads inventory slots and clicks with
 * PlayerUse.rightClick. It then ticks the shared server with tickUntil and checks the world, the
 * inventory and the chat keys. The second test swaps the controller's block entity mid-build for
 * one made from its saved tag. The third covers the refusals: an empty inventory, a repeated
 * click, and a controller with no machine.
 */
package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.item.PlayerUse;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/** Auto-assembly of tc_frame (two casings below the controller, an item input hatch east) with the trigger item. */
class AutoAssemblyTest {
    /**
     * Registry namespace prefix; block("casing") resolves "modular_machinery_reborn:casing".
     */
    private static final String MOD = "modular_machinery_reborn:";
    /**
     * Translation-key prefix; assertions compare it with the keys PlayerUse.keys pulls from chat
     * and action-bar messages.
     */
    private static final String KEY = "message.modular_machinery_reborn.assembly.";

    private static Block block(String path) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(MOD + path));
    }

    /** A survival player holding a stick beside the controller (of the given item) it placed at pos. */
    private static ServerPlayer playerAtController(String name, BlockPos at, String controller) {
        // The stick goes into the main hand only after place has put the controller down, so the
        // stick is what the later right-click uses.
        ServerPlayer player = PlayerUse.player(name, at, ItemStack.f_41583_, false);
        place(player, MOD + controller, at);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item("minecraft:stick")));
        return player;
    }

    /**
     * Adds the stack sizes of every slot holding the block's item, so a count split across several
     * slots still gives one total.
     */
    private static int count(ServerPlayer player, Block block) {
        int n = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (s.m_150930_(block.m_5456_())) n += s.m_41613_();
        }
        return n;
    }

    @Test
    void stickOnAControllerPlacesTheMissingBlocksOneAtATimeFromTheInventory() {
        BlockPos at = new BlockPos(9100, 64, 9000);
        ServerPlayer player = playerAtController("tc_assembler", at, "tc_frame_controller");
        // Three casings go into slot 5, one more than the frame takes, so a leftover count of 1
        // proves exactly two were used.
        player.m_150109_().m_6836_(5, new ItemStack(block("casing").m_5456_(), 3));
        player.m_150109_().m_6836_(6, new ItemStack(block("item_input_hatch").m_5456_(), 1));
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);

        // The click only starts the build and returns SUCCESS; blocks arrive on later ticks.
        assertEquals(InteractionResult.SUCCESS, PlayerUse.rightClick(player, at));
        List<BlockPos> parts = List.of(at.m_7495_(), at.m_7495_().m_122029_(), at.m_122029_());
        // Waits up to 10 ticks until any of the three frame positions stops passing the air test.
        tickUntil(() -> parts.stream().anyMatch(p -> !level().m_8055_(p).m_60795_()), 10, "first block placed");
        // At the moment the first block appears, exactly one of the three positions is filled,
        // which shows the build places one block per step.
        assertEquals(1, parts.stream().filter(p -> !level().m_8055_(p).m_60795_()).count(), "one block a step");
        tickUntil(controller::isFormed, 40, "assembled and formed");
        // Three casings minus the two the frame needs leaves 1.
        assertEquals(1, count(player, block("casing")), "two of three casings used");
        assertEquals(0, count(player, block("item_input_hatch")));
        // The stick only triggers assembly and is not consumed.
        assertTrue(player.m_21205_().m_150930_(item("minecraft:stick")));
        assertTrue(PlayerUse.keys(player.chatMessages()).contains(KEY + "success"), player.chatMessages().toString());
    }

    @Test
    void aBuildCarriesOnWhenTheControllersChunkIsReloaded() {
        BlockPos at = new BlockPos(9130, 64, 9000);
        ServerPlayer player = playerAtController("tc_reloader", at, "tc_frame_controller");
        // Exactly the two casings needed, so nothing is left over to mask a block placed twice.
        player.m_150109_().m_6836_(5, new ItemStack(block("casing").m_5456_(), 2));
        player.m_150109_().m_6836_(6, new ItemStack(block("item_input_hatch").m_5456_(), 1));
        PlayerUse.rightClick(player, at);
        tickUntil(() -> !level().m_8055_(at.m_7495_()).m_60795_(), 10, "first block placed");

        // The chunk unloads and loads again: the controller comes back as a new object from its saved data.
        BlockEntity before = level().m_7702_(at);
        CompoundTag saved = before.m_187480_();
        before.onChunkUnloaded();
        // A new block entity built from the saved tag replaces the old one at the same position,
        // so the build can only carry on from what was saved.
        level().m_151523_(BlockEntity.m_155241_(at, level().m_8055_(at), saved));
        MachineControllerBlockEntity reloaded = (MachineControllerBlockEntity) level().m_7702_(at);
        tickUntil(reloaded::isFormed, 40, "assembled and formed after the reload");
        // A build that resumed after the reload must not also report itself cancelled.
        assertFalse(PlayerUse.keys(player.chatMessages()).contains(KEY + "cancelled"), player.chatMessages().toString());
    }

    @Test
    void refusesTooQuickClicksControllersWithoutAMachineAndMissingMaterials() {
        // Nothing in the inventory: with need-all-blocks (default) the missing blocks are listed and none is placed.
        BlockPos at = new BlockPos(9110, 64, 9000);
        ServerPlayer poor = playerAtController("tc_poor", at, "tc_frame_controller");
        PlayerUse.rightClick(poor, at);
        // The second click falls within 1 s of the first, so it is turned away on the action bar
        // instead of starting a second report.
        PlayerUse.rightClick(poor, at);
        // Twenty ticks give a started build time to place something; the position below must still
        // be air.
        server().tick(20);
        assertTrue(level().m_8055_(at.m_7495_()).m_60795_());
        List<String> chat = PlayerUse.keys(poor.chatMessages());
        assertTrue(chat.contains(KEY + "missing_report_header"), chat.toString());
        assertFalse(chat.contains(KEY + "success"), chat.toString());
        assertEquals(List.of(KEY + "too_quickly"), PlayerUse.keys(poor.actionBarMessages()), "a second click within 1 s");

        BlockPos plain = new BlockPos(9120, 64, 9000);
        // A plain machine_controller has no machine bound to it; the click still returns SUCCESS
        // but chat holds only no_machine.
        ServerPlayer other = playerAtController("tc_unbound", plain, "machine_controller");
        assertEquals(InteractionResult.SUCCESS, PlayerUse.rightClick(other, plain));
        assertEquals(List.of(KEY + "no_machine"), PlayerUse.keys(other.chatMessages()));
    }
}
