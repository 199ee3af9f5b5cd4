/*
 * Runs a Mekanism-dependent machine in the shared test server after making Mekanism look
 * installed: a @BeforeAll step adds it to the mod list, registers oxygen and hydrogen, reruns
 * ModCompat's common setup and reloads the data packs. One test builds a tb_electrolyzer with a
 * fluid input hatch above the controller and an output hatch below, feeds oxygen through the gas
 * capability and checks the hydrogen made, Jade's client tooltip, that gas and water exclude each
 * other, and that a broken hatch drops its gas tank. The parameterized test hands malformed gas
 * requirements to the machine recipe serializer and expects the error text.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.integration.jade.FluidStorageSuppressor;
import com.brinetec.modularmachinery.machine.TdMachines;
import com.brinetec.modularmachinery.recipe.ModRecipeSerializers;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasBuilder;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import snownee.jade.impl.BlockAccessorImpl;
import snownee.jade.impl.Tooltip;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** With Mekanism installed: gas in fluid hatches and the gas / gas_pertick recipe requirements. */
class GasMachineTest {
    /**
     * Namespace prefix joined to the block ids placed in the first test.
     */
    private static final String NS = "modular_machinery_reborn:";

    /** Mekanism joins the game: its gases registered, the mod's common setup run again, then /reload reads the gas recipe. */
    @BeforeAll
    static void installMekanism() {
        // Called only for its effect, before the mod list and gas registry are changed.
        server();
        // So the game reports Mekanism as loaded when the setup below runs again.
        ModList.get().add("mekanism");
        // Cast so register can be called on the gas registry directly.
        ForgeRegistry<Gas> gases = (ForgeRegistry<Gas>) MekanismAPI.gasRegistry();
        for (String id : List.of("oxygen", "hydrogen")) {
            ResourceLocation key = new ResourceLocation("mekanism", id);
            // The containsKey check keeps a later run in the same game from registering a key
            // twice; each gas is built from an unconfigured builder.
            if (!gases.containsKey(key)) gases.register(key, new Gas(GasBuilder.builder()));
        }
        ModCompat.onCommonSetup(new FMLCommonSetupEvent());
        // The reload comes after setup so the gas requirement type is known when the electrolyzer
        // recipe is read.
        server().m_129861_(List.of());
    }

    private static Gas gas(String id) {
        return MekanismAPI.gasRegistry().getValue(new ResourceLocation("mekanism", id));
    }

    /**
     * Asks the block entity at pos for Mekanism's gas handler on the null side and fails the test
     * if it has none.
     */
    private static IGasHandler gasPort(BlockPos pos) {
        return level().m_7702_(pos).getCapability(Capabilities.GAS_HANDLER, null).orElseThrow(AssertionError::new);
    }

    @Test
    void fluidHatchesTakeGasThroughTheirGasPortAndTheMachineTurnsOxygenIntoHydrogen() {
        ServerPlayer player = player("tb_chemist", 0f);
        Minecraft mc = TdMachines.client(player);
        BlockPos at = new BlockPos(8000, 64, 8000);
        place(player, NS + "tb_electrolyzer_controller", at);
        place(player, NS + "fluid_input_hatch_tiny", at.m_7494_());
        place(player, NS + "fluid_output_hatch_tiny", at.m_7495_());
        MachineControllerBlockEntity controller = (MachineControllerBlockEntity) level().m_7702_(at);
        // The controller and its two hatches must form within 5 ticks.
        tickUntil(controller::isFormed, 5, "formed");

        IGasHandler input = gasPort(at.m_7494_());
        IGasHandler output = gasPort(at.m_7495_());
        assertTrue(input.insertChemical(new GasStack(gas("oxygen"), 60), Action.EXECUTE).isEmpty());
        // 60 is below what one run needs, so the controller reports the gas input failure key
        // instead of starting.
        tickUntil(() -> "craftcheck.failure.gas.input".equals(controller.startFailureKey()), 40, "too little oxygen");

        // A second 60 brings the tank to 120, enough for one run.
        assertTrue(input.insertChemical(new GasStack(gas("oxygen"), 60), Action.EXECUTE).isEmpty());
        tickUntil(() -> output.getChemicalInTank(0).getAmount() >= 200, 60, "hydrogen produced");
        server().tick(20);
        // Twenty further ticks add nothing, so exactly one run finished: 40 per tick over 5 ticks
        // is 200.
        assertEquals(200, output.getChemicalInTank(0).getAmount(), "40 mB for each of 5 ticks");
        assertTrue(output.getChemicalInTank(0).isTypeEqual(gas("hydrogen")));
        // The run took 100 of the 120, leaving 20.
        assertEquals(20, input.getChemicalInTank(0).getAmount());
        // 60 more (too little to run): Jade on the client shows the gas the client's copy of the hatch was sent.
        assertTrue(input.insertChemical(new GasStack(gas("oxygen"), 60), Action.EXECUTE).isEmpty());
        // 20 + 60 = 80, short of the 100 a run takes, so nothing starts and the amount holds still
        // for the client to show.
        server().tick(6);
        mc.runTick();
        Tooltip tooltip = new Tooltip();
        FluidStorageSuppressor.INSTANCE.onTooltipCollected(tooltip,
                new BlockAccessorImpl(mc.f_91073_, player, new CompoundTag(), false, at.m_7494_()));
        // The tooltip built for the client's copy of the input hatch must name 80 mB.
        assertTrue(tooltip.getMessage().contains("80 mB"), tooltip.getMessage());

        // Gas and fluid never share a hatch: a pipe can't fill water beside the gas, nor gas beside the water.
        IFluidHandler pipe = level().m_7702_(at.m_7494_()).getCapability(ForgeCapabilities.FLUID_HANDLER, null)
                .orElseThrow(AssertionError::new);
        // While gas sits in the tank, a water fill is refused entirely.
        assertEquals(0, pipe.fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE));
        // Taking all 80 empties the tank; water is then accepted, and gas is turned back with the
        // full 60 returned as remainder.
        input.extractChemical(80, Action.EXECUTE);
        assertEquals(100, pipe.fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(60, input.insertChemical(new GasStack(gas("oxygen"), 60), Action.EXECUTE).getAmount(), "refused beside water");

        // A broken hatch takes its gas tank with it, so removed hatches don't pile up in memory.
        BlockEntity hatch = level().m_7702_(at.m_7494_());
        level().m_7471_(at.m_7494_(), false);
        // The hatch reference was taken before removal so it can still be asked about afterwards.
        assertNull(MekanismModule.menuGas(hatch), "the broken hatch's gas tank is let go");
    }

    /**
     * Each row is JSON fields spliced into one gas input requirement and, after the |, the text
     * the parse error must contain; rows cover a missing amount, amount 0, chance 1.5, an
     * unregistered gas and an id without namespace.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "\"gas\": \"mekanism:oxygen\"                                  | Missing 'amount'",
            "\"gas\": \"mekanism:oxygen\", \"amount\": 0                   | amount must be an exact integer in 1",
            "\"gas\": \"mekanism:oxygen\", \"amount\": 10, \"chance\": 1.5 | between 0 and 1",
            "\"gas\": \"mekanism:nitrogen\", \"amount\": 10                | Unknown Mekanism gas 'mekanism:nitrogen'",
            "\"gas\": \"oxygen\", \"amount\": 10                           | Unknown Mekanism gas 'oxygen'"})
    void badGasRequirementsAreRefusedWithTheFieldToMend(String fields, String message) {
        // A 5-tick tb_electrolyzer recipe with a single gas input requirement made of the row's
        // fields.
        String json = "{\"type\": \"modular_machinery_reborn:machine\", \"machine\": \"tb_electrolyzer\", \"recipeTime\": 5,"
                + " \"requirements\": [{\"type\": \"modular_machinery_reborn:gas\", \"io-type\": \"input\", " + fields + "}]}";
        // Parsed directly by the MACHINE serializer under a throwaway id, with no reload, and must
        // throw JsonParseException.
        JsonParseException e = assertThrows(JsonParseException.class, () -> ModRecipeSerializers.MACHINE.get()
                .m_6729_(new ResourceLocation("mmtestb", "bad_gas"), JsonParser.parseString(json).getAsJsonObject()));
        // String.valueOf keeps a null message from throwing here, so the check fails as a plain
        // assertion instead.
        assertTrue(String.valueOf(e.getMessage()).contains(message), e.getMessage());
    }
}
