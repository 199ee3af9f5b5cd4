/*
 * Runs each magic hatch family on a tw_magic machine while the magic mods are loaded. machine
 * places a controller with the family's input hatch above it and the output hatch below, and waits
 * until the machine forms. Each test then feeds the input through that mod's own capability or
 * API, ticks until the recipe's product shows at the output, and checks the exact amount left at
 * the input. The class runs only when the mm.test.mods system property contains botania.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.rekindled.embers.api.capabilities.EmbersCapabilities;
import com.rekindled.embers.api.power.IEmberCapability;
import de.ellpeck.naturesaura.api.aura.chunk.IAuraChunk;
import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import vazkii.botania.api.BotaniaAPI;
import vazkii.botania.api.BotaniaForgeCapabilities;
import vazkii.botania.api.mana.ManaPool;
import vazkii.botania.api.mana.ManaReceiver;
import wayoftime.bloodmagic.api.compat.EnumDemonWillType;
import wayoftime.bloodmagic.common.item.ItemBloodOrb;
import wayoftime.bloodmagic.core.data.SoulNetwork;
import wayoftime.bloodmagic.core.data.SoulTicket;
import wayoftime.bloodmagic.demonaura.WorldDemonWillHandler;
import wayoftime.bloodmagic.orb.BloodOrb;
import wayoftime.bloodmagic.util.helper.NetworkHelper;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.place;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.tickUntil;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The magic hatches with their mods loaded at the start, fed by each mod through its own capability or
 * API, running the tw_magic recipes (mmtestw) with the hatch sizes from the config.
 */
@EnabledIfSystemProperty(named = "mm.test.mods", matches = ".*botania.*")
class MagicHatchesWithModsTest {
    private static final String NS = "modular_machinery_reborn:";

    /** A tw_magic machine built by a player: the family's input hatch above the controller, its output hatch below. */
    private static BlockPos machine(MagicFamily family) {
        // Each family gets its own site 32 blocks along x by ordinal; for example, ordinal 2 gives
        // x 24008 + 64 = 24072.
        ServerPlayer player = player("tw_mage", 0f);
        BlockPos at = new BlockPos(24008 + 32 * family.ordinal(), 64, 24008);
        place(player, NS + "tw_magic_controller", at);
        place(player, NS + family.path() + "_input_hatch", at.m_7494_());
        place(player, NS + family.path() + "_output_hatch", at.m_7495_());
        // Both hatches must be accepted and the machine formed within 5 ticks.
        tickUntil(((MachineControllerBlockEntity) level().m_7702_(at))::isFormed, 5, "formed");
        return at;
    }

    private static <T> T capability(BlockPos pos, Capability<T> capability) {
        // Asks the block entity for the capability with no side. A missing capability fails the
        // test with AssertionError instead of giving null.
        return level().m_7702_(pos).getCapability(capability, null).orElseThrow(AssertionError::new);
    }

    @Test
    void aManaBurstFillsTheInputHatchAndTheMadeManaWaitsInAPoolOfTheManaNetwork() {
        BlockPos at = machine(MagicFamily.MANA);
        ManaReceiver input = capability(at.m_7494_(), BotaniaForgeCapabilities.MANA_RECEIVER);
        assertTrue(input.canReceiveManaFromBursts());
        input.receiveMana(1000);
        // 1000 mana in and 400 left means the recipe took 600.
        tickUntil(() -> input.getCurrentMana() == 400, 60, "600 mana used");
        // The output hatch must be found in Botania's mana network as the closest pool, searched
        // with a limit of 1 around its own position.
        ManaPool pool = BotaniaAPI.instance().getManaNetworkInstance().getClosestPool(at.m_7495_(), level(), 1);
        assertNotNull(pool, "the output hatch joined the mana network as a pool");
        tickUntil(() -> pool.getCurrentMana() == 400, 60, "400 mana made");
    }

    @Test
    void auraStoredAtTheInputHatchIsDrainedAndTheMadeAuraStoredAtTheOutputHatch() {
        BlockPos at = machine(MagicFamily.AURA);
        BlockPos in = at.m_7494_();
        // 500 aura is stored in the chunk at the input hatch. The recipe leaves 200 of it there
        // and raises the output area to 100 above the default.
        IAuraChunk.getAuraChunk(level(), in).storeAura(in, 500, false, false);
        tickUntil(() -> IAuraChunk.getAuraInArea(level(), at.m_7495_(), 1) == IAuraChunk.DEFAULT_AURA + 100, 60, "100 aura made");
        assertEquals(IAuraChunk.DEFAULT_AURA + 200, IAuraChunk.getAuraInArea(level(), in, 1), "300 of the 500 above the 1000000 floor used");
    }

    @Test
    void lifeEssenceGoesFromTheSoulNetworkThroughTheMachineAndBackAndDemonWillTurnsCorrosive() {
        BlockPos at = machine(MagicFamily.LIFEESSENCE);
        ServerPlayer player = player("tw_mage", 0f);
        ItemBloodOrb weakOrb = new ItemBloodOrb(new BloodOrb(5000));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(weakOrb));
        // The orb is created with a capacity of 5000. Using it from the main hand gives the stack
        // whose binding names the soul network; a copy of that stack goes into each hatch.
        ItemStack orb = weakOrb.m_7203_(level(), player, InteractionHand.MAIN_HAND).m_19095_();
        for (BlockPos hatch : List.of(at.m_7494_(), at.m_7495_())) {
            // An empty remainder means each hatch took the whole orb stack.
            assertTrue(capability(hatch, ForgeCapabilities.ITEM_HANDLER).insertItem(0, orb.m_41777_(), false).m_41619_());
        }
        SoulNetwork network = NetworkHelper.getSoulNetwork(weakOrb.getBinding(orb));
        network.add(new SoulTicket(100), 5000);
        MagicHatchBlockEntity input = (MagicHatchBlockEntity) level().m_7702_(at.m_7494_());
        // The input hatch draws the 100 LP; the 50 made go from the output hatch back to the network, then to the input hatch.
        tickUntil(() -> input.stored() == 50 && network.getCurrentEssence() == 0, 60, "100 LP used, 50 made");

        BlockPos will = machine(MagicFamily.WILL);
        // 10 default will goes into the will machine's area. The recipe turns it into 2.5
        // corrosive will and leaves no default will.
        WorldDemonWillHandler.fillWill(level(), will, EnumDemonWillType.DEFAULT, 10, true);
        tickUntil(() -> WorldDemonWillHandler.getCurrentWill(level(), will, EnumDemonWillType.CORROSIVE) == 2.5, 60, "corrosive will made");
        assertEquals(0, WorldDemonWillHandler.getCurrentWill(level(), will, EnumDemonWillType.DEFAULT));
    }

    @Test
    void airPumpedIntoTheInputHatchIsUsedAtItsPressureAndTheMadeAirLeaksOutOfTheOpenOutputHatch() {
        BlockPos at = machine(MagicFamily.AIR);
        IAirHandlerMachine input = capability(at.m_7494_(), PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY);
        IAirHandlerMachine output = capability(at.m_7495_(), PNCCapabilities.AIR_HANDLER_MACHINE_CAPABILITY);
        assertEquals(20_000, input.getVolume(), "the config's volume");
        // Pressure is air over volume: 6000 / 20000 = 0.3 bar. The 2000 mL left is 2000 / 20000 =
        // 0.1 bar.
        input.addAir(6000);
        tickUntil(() -> output.getAir() > 0, 60, "air made");
        assertEquals(2000, input.getAir(), "4000 mL used at 0.3 bar; the 0.1 bar left is too low for more");
        int made = output.getAir();
        // The leak must show within 5 ticks of the first reading.
        tickUntil(() -> output.getAir() < made, 5, "nothing is connected to the output hatch: its air leaks out");
    }

    @Test
    void emberAnEmitterSendsIsUsedAndAReceiverTakesTheMadeEmber() {
        BlockPos at = machine(MagicFamily.EMBER);
        IEmberCapability input = capability(at.m_7494_(), EmbersCapabilities.EMBER_CAPABILITY);
        IEmberCapability output = capability(at.m_7495_(), EmbersCapabilities.EMBER_CAPABILITY);
        // The input must accept all 500 ember.
        assertEquals(500, input.addAmount(500, true));
        tickUntil(() -> output.getEmber() == 150, 60, "150 ember made");
        // 500 in, 200 left means one run used 300 ember and made 150.
        assertEquals(200, input.getEmber());
        // All 150 made can be taken out from the output side.
        assertEquals(150, output.removeAmount(1000, true));
    }
}
