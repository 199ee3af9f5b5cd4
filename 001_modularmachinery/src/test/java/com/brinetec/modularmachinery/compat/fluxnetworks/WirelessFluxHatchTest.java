package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.block.WirelessEnergyHatchBlock;
import com.brinetec.modularmachinery.machine.HatchCollection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.common.connection.FluxNetwork;

import java.util.List;

import static com.brinetec.modularmachinery.machine.MachineSite.level;
import static com.brinetec.modularmachinery.machine.MachineSite.player;
import static com.brinetec.modularmachinery.machine.MachineSite.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The wireless energy hatches on a Flux network (job 19). Flux Networks isn't loaded at the mod's start, so the test
 * registers the hatch blocks and block entity types under mmtestb the way FluxBlocks does.
 */
class WirelessFluxHatchTest {
    static RegistryObject<Block> input, output;

    @BeforeAll
    static synchronized void registerTheWirelessHatches() {
        server();
        if (input != null) return;
        DeferredRegister<Block> blocks = DeferredRegister.create(ForgeRegistries.BLOCKS, "mmtestb");
        DeferredRegister<BlockEntityType<?>> types = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mmtestb");
        input = blocks.register("wireless_energy_input", () -> new WirelessEnergyHatchBlock(HatchKind.WIRELESS_ENERGY_INPUT, ModBlocks.hatchProperties()));
        output = blocks.register("wireless_energy_output", () -> new WirelessEnergyHatchBlock(HatchKind.WIRELESS_ENERGY_OUTPUT, ModBlocks.hatchProperties()));
        ModBlocks.WIRELESS_ENERGY_INPUT_ENTITY = FluxHatchRegistry.register(types, input, true);
        ModBlocks.WIRELESS_ENERGY_OUTPUT_ENTITY = FluxHatchRegistry.register(types, output, false);
        IEventBus bus = new EventBus();
        for (DeferredRegister<?> register : List.of(blocks, types)) register.register(bus);
        bus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCKS));
        bus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCK_ENTITY_TYPES));
    }

    private static WirelessFluxHatchBlockEntity placed(RegistryObject<Block> block, BlockPos pos) {
        level().m_46597_(pos, block.get().m_49966_());
        return (WirelessFluxHatchBlockEntity) level().m_7702_(pos);
    }

    private static void tick(FluxNetwork network, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server().tick();
            network.onEndServerTick();
        }
    }

    @Test
    void anOutputHatchPlugFeedsAnInputHatchPointOverTheNetworkAtTheTierRate() {
        BlockPos at = new BlockPos(8300, 64, 8000);
        WirelessFluxHatchBlockEntity point = placed(input, at);
        WirelessFluxHatchBlockEntity plug = placed(output, at.m_7918_(20, 0, 0));

        // Right-clicking opens Flux Networks' connection screen; there the player joins both hatches to a network.
        ServerPlayer player = player("tb_flux", 0f);
        level().m_8055_(at).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
        assertSame(player, point.getPlayerUsing());
        FluxNetwork network = new FluxNetwork(8300, "tb", 0x33AA55);
        point.connect(network);
        plug.connect(network);

        plug.energyStorage().setStored(1000);
        tick(network, 3);
        assertEquals(128, point.getMaxTransferLimit(), "a tiny hatch's rate");
        assertEquals(3 * 128, point.energyStorage().getEnergyStoredL());
        assertEquals(1000 - 3 * 128, plug.energyStorage().getEnergyStoredL());
        tick(network, 20);
        assertEquals(1000, point.energyStorage().getEnergyStoredL());

        // The machine draws from the point as one of its energy inputs.
        HatchCollection.Builder ports = HatchCollection.builder();
        point.appendInputs(ports, "", (owner, preferred) -> preferred);
        List<IEnergyStorage> inputs = ports.build().energyInputs();
        assertEquals(1, inputs.size());
        assertEquals(1000, inputs.get(0).getEnergyStored());

        // A deleted network lets go of its hatches.
        network.delete();
        tick(network, 2);
        assertFalse(point.getNetwork().isValid());
    }
}
