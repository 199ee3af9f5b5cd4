/*
 * Places t7 controllers, casings and hatches in the shared server's level through MachineSite and
 * checks how they behave as blocks. It covers who may break and place a secured controller,
 * whether the drop keeps the owner, what a casing drops, the colour and comparator output of
 * formed parts, hatch sizes by tier and by the config file, and auto-I/O hatches moving contents
 * to neighbours. Each test works at its own x between 7100 and 7140 at y 64. The helpers cast the
 * block entity at a position to a hatch and read the comparator level from the block state there.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeHooks;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Controller ownership, colours, comparator levels, hatch tiers and auto-I/O hatches of t7 machines in the world. */
class ControllerAndHatchBlockTest {
    private static final String NS = "modular_machinery_reborn:";

    /**
     * Casts whatever block entity sits at pos, so calling this on a position without a hatch
     * throws ClassCastException.
     */
    private static MachineHatchBlockEntity hatch(BlockPos pos) {
        return (MachineHatchBlockEntity) level().m_7702_(pos);
    }

    private static int comparator(BlockPos pos) {
        return level().m_8055_(pos).m_60674_(level(), pos);
    }

    @Test
    void withSecurityOnlyTheOwnerBreaksOrPlacesTheControllerAndTheDropKeepsTheOwner() {
        ServerPlayer owner = player("t7_owner", 0f);
        ServerPlayer other = player("t7_other", 0f);
        BlockPos at = new BlockPos(7100, 64, 7000);
        place(owner, NS + "t7_press_controller", at);
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        assertEquals(owner.m_20148_(), controller.getOwner());

        // A return of -1 from ForgeHooks.onBlockBreakEvent means the break was cancelled; the
        // owner must get any other value.
        assertEquals(-1, ForgeHooks.onBlockBreakEvent(level(), other, at), "another player's break is cancelled");
        assertNotEquals(-1, ForgeHooks.onBlockBreakEvent(level(), owner, at));
        BlockState state = level().m_8055_(at);
        // Drops are computed for the owner with an empty tool; there is exactly one stack, and it
        // carries the owner's UUID.
        List<ItemStack> drops = Block.m_49874_(state, level(), at, controller, owner, ItemStack.f_41583_);
        assertEquals(1, drops.size());
        assertEquals(owner.m_20148_(), ControllerSecurity.ownerOf(drops.get(0)));

        // The block is removed without drops so the position is empty. A stack made from the drop
        // can't be placed by the other player, and the air check confirms nothing was set.
        level().m_46961_(at, false);
        assertEquals(InteractionResult.FAIL, place(other, drops.get(0).m_41777_(), at), "not the other's to place");
        assertTrue(level().m_8055_(at).m_60795_());
        // The owner places the original drop, and the new controller must have the same owner
        // again.
        place(owner, drops.get(0), at);
        assertEquals(owner.m_20148_(), ((MachineControllerBlockEntity) level().m_7702_(at)).getOwner());
    }

    @Test
    void aBrokenCasingDropsTheItemOfItsVariant() {
        BlockPos at = new BlockPos(7140, 64, 7000);
        place(player("t7_owner", 0f), NS + "casing_reinforced", at);
        // Drops are computed with no entity and an empty tool; the single stack must be the
        // casing_reinforced item itself.
        List<ItemStack> drops = Block.m_49874_(level().m_8055_(at), level(), at, level().m_7702_(at), null, ItemStack.f_41583_);
        assertEquals(1, drops.size());
        assertEquals(item(NS + "casing_reinforced"), drops.get(0).m_41720_());
    }

    @Test
    void formedPartsTakeTheMachineColourAndComparatorsReadControllerAndHatches() {
        MachineSite.Machine press = MachineSite.press(player("t7_owner", 0f), new BlockPos(7110, 64, 7000));
        MachineControllerBlockEntity controller = press.controller();
        // The comparator reads 0 before forming; forming must happen within 5 ticks.
        assertEquals(0, comparator(press.controllerPos()), "not formed yet");
        tickUntil(controller::isFormed, 5, "formed");
        // Formed casing and input hatch both report the machine colour 0x3366CC, and the idle
        // formed controller reads 1.
        assertEquals(0x3366CC, ((MachineCasingBlockEntity) level().m_7702_(press.casing())).machineColor());
        assertEquals(0x3366CC, hatch(press.input()).machineColor());
        assertEquals(1, comparator(press.controllerPos()), "formed and idle");

        // 64 raw iron in the input hatch give the full reading of 15, while the empty output hatch
        // stays at 0.
        hatch(press.input()).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_iron"), 64), false);
        assertEquals(15, comparator(press.input()));
        assertEquals(0, comparator(press.output()));
        hatch(press.top()).energyStorage().setStored(2000);
        assertEquals(8, comparator(press.top()), "half of 4000 FE");
        // Once the loaded input starts a run, within 120 ticks, the working controller reads 15,
        // against 1 when idle.
        tickUntil(controller::isWorking, 120, "working");
        assertEquals(15, comparator(press.controllerPos()));

        // Removing one casing unforms the machine within 200 ticks; the hatch colour then becomes
        // null and the controller reads 0 again.
        level().m_46961_(press.casing(), false);
        tickUntil(() -> !controller.isFormed(), 200, "unformed");
        assertNull(hatch(press.input()).machineColor());
        assertEquals(0, comparator(press.controllerPos()));
    }

    @Test
    void hatchSizesFollowTheTierAndTheConfigValues() throws Exception {
        ServerPlayer player = player("t7_owner", 0f);
        BlockPos at = new BlockPos(7120, 64, 7000);
        place(player, NS + "item_input_hatch_tiny", at);
        place(player, NS + "item_input_hatch_normal", at.m_7918_(1, 0, 0));
        place(player, NS + "energy_input_hatch_small", at.m_7918_(2, 0, 0));
        // Tiny item input has 1 slot and normal has 6; the small energy input holds 16000 FE.
        assertEquals(HatchTier.TINY, hatch(at).tier());
        assertEquals(1, hatch(at).itemHandler().getSlots());
        assertEquals(6, hatch(at.m_7918_(1, 0, 0)).itemHandler().getSlots());
        assertEquals(16_000L, hatch(at.m_7918_(2, 0, 0)).energyStorage().getMaxEnergyStoredL());

        // The config read again with another fluid hatch size: hatches placed from then on hold that much.
        Path file = TestGame.gameDir().resolve("config/modular_machinery_reborn-common.toml");
        // The key path reaches the NORMAL entry of the fluidhatch.size section in the toml.
        List<String> key = List.of("fluidhatch.size", "NORMAL");
        // The edited value is accepted only while the hatch at +3 is placed; the key is then
        // removed and the file accepted again, so later placements see the file's own value.
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            config.set(key, 12_000);
            ModConfig.SPEC.acceptConfig(config);
            place(player, NS + "fluid_input_hatch_normal", at.m_7918_(3, 0, 0));
            config.remove(key);
            ModConfig.SPEC.acceptConfig(config);
        }
        // Re-reading the file without the key still leaves security on, so other settings are
        // kept.
        assertTrue(ModConfig.enableSecuritySystem());
        // The first hatch keeps 12000 after the config reverts, so a hatch's capacity is fixed
        // when it is placed.
        assertEquals(12_000, hatch(at.m_7918_(3, 0, 0)).fluidTank().getCapacity());
        place(player, NS + "fluid_input_hatch_normal", at.m_7918_(4, 0, 0));
        // A hatch placed after the reset gets its tier's own fluidCapacity().
        assertEquals(HatchTier.NORMAL.fluidCapacity(), hatch(at.m_7918_(4, 0, 0)).fluidTank().getCapacity());
    }

    @Test
    void autoIoHatchesPushToAndPullFromTheirNeighbours() {
        // Each auto hatch has a plain hatch on its +x side. The auto item output must push into
        // the input hatch, the auto item input must pull from the output hatch, and the auto
        // energy output must push into the energy input.
        ServerPlayer player = player("t7_owner", 0f);
        BlockPos push = new BlockPos(7130, 64, 7000);
        BlockPos pull = push.m_7918_(0, 0, 3);
        BlockPos power = push.m_7918_(0, 0, 6);
        place(player, NS + "auto_item_output_hatch_tiny", push);
        place(player, NS + "item_input_hatch_tiny", push.m_7918_(1, 0, 0));
        place(player, NS + "item_output_hatch_tiny", pull);
        place(player, NS + "auto_item_input_hatch_tiny", pull.m_7918_(1, 0, 0));
        place(player, NS + "auto_energy_output_hatch_tiny", power);
        place(player, NS + "energy_input_hatch_tiny", power.m_7918_(1, 0, 0));
        hatch(push).itemHandler().insertItem(0, new ItemStack(item("minecraft:iron_ingot"), 16), false);
        hatch(pull).itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_iron"), 8), false);
        hatch(power).energyStorage().setStored(300);

        // Waits up to 200 ticks for all three sources to empty, then checks that every unit
        // arrived: 16 ingots, 8 raw iron and 300 FE.
        tickUntil(() -> hatch(push).itemHandler().getStackInSlot(0).m_41619_()
                && hatch(pull).itemHandler().getStackInSlot(0).m_41619_()
                && hatch(power).energyStorage().getEnergyStoredL() == 0, 200, "moved");
        assertEquals(16, hatch(push.m_7918_(1, 0, 0)).itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(8, hatch(pull.m_7918_(1, 0, 0)).itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(300, hatch(power.m_7918_(1, 0, 0)).energyStorage().getEnergyStoredL());
    }
}
