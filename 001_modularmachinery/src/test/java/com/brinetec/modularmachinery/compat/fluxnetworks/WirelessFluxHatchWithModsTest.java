package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineSite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetwork;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.*;

/** The wireless energy hatches on a Flux network (job 19), with Flux Networks loaded at the mod's start. */
@EnabledIfSystemProperty(named = "mm.test.mods", matches = ".*fluxnetworks.*")
class WirelessFluxHatchWithModsTest {
    private static WirelessFluxHatchBlockEntity placed(HatchKind kind, ServerPlayer player, BlockPos pos) {
        assertTrue(MachineSite.place(player, new ItemStack(ModBlocks.HATCH_ITEMS.get(kind).get(0).get()), pos).m_19077_());
        return assertInstanceOf(WirelessFluxHatchBlockEntity.class, level().m_7702_(pos));
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server().tick();
    }

    @Test
    void anOutputHatchPlugFeedsAnInputHatchPointOverTheNetworkAtTheTierRate() {
        ServerPlayer player = player("tb_flux", 0f);
        BlockPos at = new BlockPos(8300, 64, 8000);
        WirelessFluxHatchBlockEntity point = placed(HatchKind.WIRELESS_ENERGY_INPUT, player, at);
        WirelessFluxHatchBlockEntity plug = placed(HatchKind.WIRELESS_ENERGY_OUTPUT, player, at.m_7918_(20, 0, 0));

        // Right-clicking opens Flux Networks' connection screen; there the player joins both hatches to a network.
        level().m_8055_(at).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
        assertSame(player, point.getPlayerUsing());
        FluxNetwork network = new FluxNetwork(8300, "tb", 0x33AA55);
        point.connect(network);
        plug.connect(network);

        // Flux Networks moves the energy at the end of each server tick.
        plug.energyStorage().setStored(1000);
        tick(3);
        assertEquals(128, point.getMaxTransferLimit(), "a tiny hatch's rate");
        assertEquals(3 * 128, point.energyStorage().getEnergyStoredL());
        assertEquals(1000 - 3 * 128, plug.energyStorage().getEnergyStoredL());
        tick(20);
        assertEquals(1000, point.energyStorage().getEnergyStoredL());

        // The machine draws from the point as one of its energy inputs.
        HatchCollection.Builder ports = HatchCollection.builder();
        point.appendInputs(ports, "", (owner, preferred) -> preferred);
        List<IEnergyStorage> inputs = ports.build().energyInputs();
        assertEquals(1, inputs.size());
        assertEquals(1000, inputs.get(0).getEnergyStored());

        // A deleted network lets go of its hatches.
        network.delete();
        tick(2);
        assertFalse(point.getNetwork().isValid());
    }

    @Test
    void fluxDevicesBesideTheHatchesMoveLongEnergyThroughTheirCapability() {
        ServerPlayer player = player("tb_flux_long", 0f);
        BlockPos at = new BlockPos(8300, 64, 8100);
        WirelessFluxHatchBlockEntity input = placed(HatchKind.WIRELESS_ENERGY_INPUT, player, at);
        WirelessFluxHatchBlockEntity output = placed(HatchKind.WIRELESS_ENERGY_OUTPUT, player, at.m_7918_(4, 0, 0));
        output.energyStorage().setStored(1000);

        // A Flux device on the input hatch offers more than an int holds; the hatch takes its tier's rate.
        IFNEnergyStorage in = input.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, Direction.UP).orElseThrow(AssertionError::new);
        assertTrue(in.canReceive());
        assertFalse(in.canExtract());
        assertEquals(128, in.receiveEnergyL(5_000_000_000L, false));
        assertEquals(128, in.getEnergyStoredL());
        assertEquals(4000, in.getMaxEnergyStoredL());

        IFNEnergyStorage out = output.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, Direction.UP).orElseThrow(AssertionError::new);
        assertEquals(0, out.receiveEnergyL(100, false));
        assertEquals(128, out.extractEnergyL(Long.MAX_VALUE, false));
        assertEquals(1000 - 128, output.energyStorage().getEnergyStoredL());
    }
}
