/*
 * Runs the t7 press and mixer through whole recipes on a live server. Each test builds a machine
 * with MachineSite at its own x position, feeds its hatches through their handlers, then ticks
 * with tickUntil until a status, progress value or hatch content appears, and asserts on stock,
 * energy and failure keys. The shared LOG list gets lines from a t7log command registered once
 * before all tests and from event listeners. Every line starts with a controller position, so each
 * test reads only its own machine's lines, and each listener acts only on the controller at its
 * own test's position.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.api.event.MachineEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureFormedEvent;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeStartEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Machines built in the world from the t7 definitions and run with the mmtest7 recipes. */
class MachineRunTest {
    /** Recipe console commands ("t7log <text>") and machine events, each after the controller's position. */
    private static final List<String> LOG = new ArrayList<>();

    /**
     * Adds t7log with a greedy text argument to the server's brigadier dispatcher so that recipes
     * can run it as a command. The executor logs the source position, the word command and the
     * text, then returns 1 as its success count.
     */
    @BeforeAll
    static void registerLogCommand() {
        server().m_129892_().m_82094_().register(Commands.m_82127_("t7log")
                .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(context -> {
                    Vec3 at = context.getSource().m_81371_();
                    // The source position is turned into a BlockPos so the prefix has the same
                    // text form as the BlockPos that eventsAndRecipeCommandsComeAtTheirPhases
                    // filters by.
                    LOG.add(BlockPos.m_274446_(at) + " command " + StringArgumentType.getString(context, "text"));
                    return 1;
                })));
    }

    /**
     * Raw iron is the press input in most tests here; count is the stack size.
     */
    private static ItemStack rawIron(int count) {
        return new ItemStack(item("minecraft:raw_iron"), count);
    }

    @Test
    void placedMachineFormsRunsItsRecipeIntoTheOutputHatchAndHoldsItsWorkWhileACasingIsBroken() {
        // Looking west, the player places a controller facing east: the pattern is turned three steps.
        ServerPlayer player = player("t7_runner", 90f);
        // The tests' machines sit 10 blocks apart along x (7000 to 7050), so no two share blocks.
        MachineSite.Machine press = MachineSite.press(player, new BlockPos(7000, 64, 7000));
        MachineControllerBlockEntity controller = press.controller();
        assertEquals(Direction.EAST, level().m_8055_(press.controllerPos()).m_61143_(MachineControllerBlock.FACING));
        // The turned pattern must match within 5 ticks of the last hatch being placed.
        tickUntil(controller::isFormed, 5, "formed");

        MachineHatchBlockEntity input = press.hatch(press.input());
        MachineHatchBlockEntity output = press.hatch(press.output());
        MachineHatchBlockEntity energy = press.hatch(press.top());
        input.itemHandler().insertItem(0, rawIron(1), false);
        // 1000 FE is more than the run needs; the final check expects 900 left after the whole
        // run.
        energy.energyStorage().setStored(1000);
        tickUntil(() -> controller.status() == ControllerStatus.CRAFTING, 120, "crafting");
        // Three more ticks put the run mid-way: progress must be strictly between 0 and the
        // 10-tick maximum before the casing goes.
        server().tick(3);
        assertEquals(10, controller.maxProgress());
        int progress = controller.progress();
        assertTrue(progress > 0 && progress < 10, "progress " + progress);
        // Item inputs are taken when the run starts, not when it ends.
        assertTrue(input.itemHandler().getStackInSlot(0).m_41619_(), "input taken at the start");

        // The player breaks the casing: the machine unforms at once and keeps its paid work.
        assertNotEquals(-1, ForgeHooks.onBlockBreakEvent(level(), player, press.casing()));
        level().m_46961_(press.casing(), false);
        tickUntil(() -> !controller.isFormed(), 2, "unformed");
        // Twenty ticks while unformed must move neither progress nor the output slot.
        server().tick(20);
        assertEquals(ControllerStatus.NOT_FORMED, controller.status());
        assertEquals(progress, controller.progress());
        assertTrue(output.itemHandler().getStackInSlot(0).m_41619_());

        // Putting the casing back re-forms the machine, which resumes from its kept progress.
        // Energy is 1000 - 10 x 10 = 900 at the end, so the pause drew nothing extra.
        MachineSite.place(player, "modular_machinery_reborn:casing_reinforced", press.casing());
        tickUntil(() -> !output.itemHandler().getStackInSlot(0).m_41619_(), 200, "output produced");
        assertTrue(output.itemHandler().getStackInSlot(0).m_150930_(item("minecraft:iron_ingot")));
        assertEquals(1, output.itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(900, energy.energyStorage().getEnergyStoredL(), "10 FE for each of 10 ticks");
        assertEquals(ControllerStatus.IDLE, controller.status());
    }

    /**
     * Three blocking causes are set up in turn on one machine. After each is reported, 120 more
     * ticks must leave the ore and energy as they were.
     */
    @Test
    void missingInputTooLittleEnergyOrNoRoomSaysWhyAndConsumesNothing() {
        // Yaw 0 looks south, so the controller faces north and build turns the pattern zero steps.
        MachineSite.Machine press = MachineSite.press(player("t7_runner", 0f), new BlockPos(7010, 64, 7000));
        MachineControllerBlockEntity controller = press.controller();
        MachineHatchBlockEntity input = press.hatch(press.input());
        MachineHatchBlockEntity energy = press.hatch(press.top());
        input.itemHandler().insertItem(0, rawIron(1), false);
        // With 5 FE stored the item is present, so energy is the only requirement that fails.
        energy.energyStorage().setStored(5);
        tickUntil(() -> controller.status() == ControllerStatus.MISSING_REQUIREMENTS, 10, "stopped");
        assertEquals("craftcheck.failure.energy.input", controller.startFailureKey());
        server().tick(120);
        assertEquals(1, input.itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(5, energy.energyStorage().getEnergyStoredL());

        // Removing the ore and refilling energy leaves the item input as the only failing
        // requirement; the key changes once the controller checks again.
        input.itemHandler().extractItem(0, 1, false);
        energy.energyStorage().setStored(1000);
        tickUntil(() -> "craftcheck.failure.item.input".equals(controller.startFailureKey()), 120, "item reported");
        server().tick(120);
        assertEquals(ControllerStatus.MISSING_REQUIREMENTS, controller.status());
        assertEquals(1000, energy.energyStorage().getEnergyStoredL());
        assertTrue(press.hatch(press.output()).itemHandler().getStackInSlot(0).m_41619_());

        // A full stack of a different item in output slot 0 leaves no room for the ingot. Ore and
        // energy are both present, so output space is the only failure.
        press.hatch(press.output()).itemHandler().insertItem(0, new ItemStack(item("minecraft:coal"), 64), false);
        input.itemHandler().insertItem(0, rawIron(1), false);
        tickUntil(() -> "craftcheck.failure.item.output.space".equals(controller.startFailureKey()), 120, "no room reported");
        server().tick(120);
        assertEquals(1, input.itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(1000, energy.energyStorage().getEnergyStoredL());
    }

    @Test
    void fluidHatchesFeedAndTakeAFluidRecipe() {
        MachineSite.Machine mixer = MachineSite.mixer(player("t7_runner", 0f), new BlockPos(7020, 64, 7000));
        MachineHatchBlockEntity input = mixer.hatch(mixer.input());
        MachineHatchBlockEntity output = mixer.hatch(mixer.output());
        input.fluidTank().fill(new FluidStack(Fluids.f_76193_, 700), IFluidHandler.FluidAction.EXECUTE);
        // The wait ends at the first tick any output fluid shows.
        tickUntil(() -> output.fluidTank().getFluidAmount() > 0, 40, "lava produced");
        assertEquals(Fluids.f_76195_, output.fluidTank().getFluid().getFluid());
        assertEquals(100, output.fluidTank().getFluidAmount());
        assertEquals(200, input.fluidTank().getFluidAmount());
        // A further 120 ticks with 200 mB left must start nothing and take no fluid.
        server().tick(120);
        assertEquals("craftcheck.failure.fluid.input", mixer.controller().startFailureKey(), "200 mB is too little");
        assertEquals(200, input.fluidTank().getFluidAmount());
    }

    @Test
    void aCatalystHeldAtTheStartModifiesThatWholeRunThoughItIsConsumed() {
        ServerPlayer player = player("t7_runner", 0f);
        MachineSite.Machine press = MachineSite.press(player, new BlockPos(7050, 64, 7000));
        MachineControllerBlockEntity controller = press.controller();
        // The press's input hatch is swapped for the small item input hatch; its slot 1 takes the
        // catalyst further down.
        level().m_46961_(press.input(), false);
        MachineSite.place(player, "modular_machinery_reborn:item_input_hatch_small", press.input());
        MachineHatchBlockEntity input = press.hatch(press.input());
        MachineHatchBlockEntity output = press.hatch(press.output());
        input.itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_gold"), 1), false);
        tickUntil(() -> controller.status() == ControllerStatus.CRAFTING, 120, "crafting");
        // Without the catalyst the raw gold run takes 40 ticks.
        assertEquals(40, controller.maxProgress());
        tickUntil(() -> output.itemHandler().getStackInSlot(0).m_41613_() == 1, 60, "one ingot");

        // With the catalyst (x0.5 time, x2 items out) held at the start: taken then, yet the run keeps its modifiers.
        input.itemHandler().insertItem(0, new ItemStack(item("minecraft:raw_gold"), 1), false);
        input.itemHandler().insertItem(1, new ItemStack(item("minecraft:blaze_powder"), 1), false);
        tickUntil(() -> controller.status() == ControllerStatus.CRAFTING, 120, "crafting");
        // With the catalyst, 40 x 0.5 = 20 ticks. The catalyst slot is already empty, so it was
        // taken at the start.
        assertEquals(20, controller.maxProgress());
        assertTrue(input.itemHandler().getStackInSlot(1).m_41619_(), "catalyst consumed");
        controller.m_142466_(controller.m_187482_()); // saved and loaded mid-run, as a world reload does
        // The modified run gives 2 ingots, so slot 0 goes from 1 to 1 + 2 = 3. Reaching that after
        // the reload shows the modifiers survive saving.
        tickUntil(() -> output.itemHandler().getStackInSlot(0).m_41613_() == 3, 30, "two more ingots");
    }

    @Test
    void eventsAndRecipeCommandsComeAtTheirPhases() {
        BlockPos at = new BlockPos(7030, 64, 7000);
        // Logs only these four event kinds and only for the controller at this test's position,
        // with the class name and the machine id in the form the expected list shows, t7_press.
        MinecraftForge.EVENT_BUS.addListener((MachineEvent event) -> {
            if (event.controller() != null && event.controller().m_58899_().equals(at)
                    && (event instanceof MachineStructureFormedEvent || event instanceof RecipeCheckEvent
                    || event instanceof RecipeStartEvent || event instanceof RecipeFinishEvent)) {
                LOG.add(at + " " + event.getClass().getSimpleName() + " " + event.machineId().m_135815_());
            }
        });
        MachineSite.Machine press = MachineSite.press(player("t7_runner", 0f), at);
        press.hatch(press.input()).itemHandler().insertItem(0, rawIron(1), false);
        press.hatch(press.top()).energyStorage().setStored(1000);
        tickUntil(() -> !press.hatch(press.output()).itemHandler().getStackInSlot(0).m_41619_(), 40, "finished");
        // Five more ticks give any lines after the output appears time to reach the log before it
        // is compared.
        server().tick(5);
        // Order checked: formed, then check and start, the recipe's start command, two tick
        // commands, then the finish event before the finish command. The map strips the position
        // and its following space.
        assertEquals(List.of("MachineStructureFormedEvent t7_press", "RecipeCheckEvent t7_press", "RecipeStartEvent t7_press",
                        "command start", "command tick", "command tick", "RecipeFinishEvent t7_press", "command finish"),
                LOG.stream().filter(line -> line.startsWith(at + " ")).map(line -> line.substring(at.toString().length() + 1)).toList());
    }

    @Test
    void aListenerCancellingTheRecipeCheckKeepsTheMachineFromStarting() {
        BlockPos at = new BlockPos(7040, 64, 7000);
        // setFailed on the check event refuses the start with that text, but only for the
        // controller at 7040.
        MinecraftForge.EVENT_BUS.addListener((RecipeCheckEvent event) -> {
            if (event.controller() != null && event.controller().m_58899_().equals(at)) event.setFailed("t7 says no");
        });
        MachineSite.Machine press = MachineSite.press(player("t7_runner", 0f), at);
        MachineControllerBlockEntity controller = press.controller();
        press.hatch(press.input()).itemHandler().insertItem(0, rawIron(1), false);
        press.hatch(press.top()).energyStorage().setStored(1000);
        tickUntil(() -> controller.status() == ControllerStatus.MISSING_REQUIREMENTS, 10, "refused");
        // The controller reports the listener's text as the cause of the failure.
        assertEquals("t7 says no", controller.failureCauseText());
        // After 60 more ticks nothing is running, and neither the ore nor the 1000 FE was used.
        server().tick(60);
        assertFalse(controller.isWorking());
        assertEquals(1, press.hatch(press.input()).itemHandler().getStackInSlot(0).m_41613_());
        assertEquals(1000, press.hatch(press.top()).energyStorage().getEnergyStoredL());
    }
}
