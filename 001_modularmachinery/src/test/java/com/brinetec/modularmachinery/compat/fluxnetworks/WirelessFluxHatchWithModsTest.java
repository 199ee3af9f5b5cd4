/*
 * Checks the wireless energy hatches against Flux Networks and Draconic Evolution types. Tiny
 * input and output hatches are placed through the shared MachineSite helpers, then driven by
 * server ticks or by direct calls on the capabilities they expose. The first test joins a point
 * and a plug to one FluxNetwork and checks the energy moved each tick, the client tint, the
 * machine's energy input list and network deletion. The other two call the Flux long-energy and
 * Draconic OP capabilities directly, the last also using an OP-only cell block built from OP_CELL
 * and OP_CELL_TYPE. The class runs only when the mm.test.mods property names fluxnetworks.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brandon3055.brandonscore.api.power.IOPStorage;
import com.brandon3055.brandonscore.capability.CapabilityOP;
import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.MachineSite;
import com.brinetec.modularmachinery.machine.TdMachines;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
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

/** The wireless energy hatches on a Flux network, with Flux Networks and Draconic Evolution loaded at the mod's start. */
@EnabledIfSystemProperty(named = "mm.test.mods", matches = ".*fluxnetworks.*")
class WirelessFluxHatchWithModsTest {
    /**
     * Places the first item listed for the kind at pos as the player would, failing the test
     * unless the placement result passes its check and a WirelessFluxHatchBlockEntity stands
     * there; the tests expect that first item to be the tiny tier, whose rate is 128.
     */
    private static WirelessFluxHatchBlockEntity placed(HatchKind kind, ServerPlayer player, BlockPos pos) {
        assertTrue(MachineSite.place(player, new ItemStack(ModBlocks.HATCH_ITEMS.get(kind).get(0).get()), pos).m_19077_());
        return assertInstanceOf(WirelessFluxHatchBlockEntity.class, level().m_7702_(pos));
    }

    /**
     * Runs the shared server's tick the given number of times; zero or less runs none.
     */
    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server().tick();
    }

    @Test
    void anOutputHatchPlugFeedsAnInputHatchPointOverTheNetworkAtTheTierRate() {
        ServerPlayer player = player("tb_flux", 0f);
        Minecraft mc = TdMachines.client(player);
        BlockPos at = new BlockPos(8300, 64, 8000);
        WirelessFluxHatchBlockEntity point = placed(HatchKind.WIRELESS_ENERGY_INPUT, player, at);
        WirelessFluxHatchBlockEntity plug = placed(HatchKind.WIRELESS_ENERGY_OUTPUT, player, at.m_7918_(20, 0, 0));

        // Right-clicking opens Flux Networks' connection screen; there the player joins both hatches to a network.
        level().m_8055_(at).m_60664_(level(), player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false));
        // The right-click alone records the player as the one using the point; the network is then
        // joined by direct calls rather than through the screen.
        assertSame(player, point.getPlayerUsing());
        // The third argument is the value the client's block colour is later expected to equal.
        FluxNetwork network = new FluxNetwork(8300, "tb", 0x33AA55);
        point.connect(network);
        plug.connect(network);

        // Flux Networks moves the energy at the end of each server tick.
        plug.energyStorage().setStored(1000);
        // Three ticks at 128 each move 384, so the point ends with 384 and the plug with 1000 -
        // 384 = 616.
        tick(3);
        assertEquals(128, point.getMaxTransferLimit(), "a tiny hatch's rate");
        assertEquals(3 * 128, point.energyStorage().getEnergyStoredL());
        assertEquals(1000 - 3 * 128, plug.energyStorage().getEnergyStoredL());
        mc.runTick();
        // Tint index 2 of the client's copy of the block is asked for, after a client tick.
        assertEquals(0x33AA55, mc.m_91298_().m_92577_(level().m_8055_(at), mc.f_91073_, at, 2), "the client's copy tinted by its network");
        // The plug's remaining 616 drains in five more ticks (four of 128 and one of 104), so
        // twenty ticks leave all 1000 in the point.
        tick(20);
        assertEquals(1000, point.energyStorage().getEnergyStoredL());

        // The machine draws from the point as one of its energy inputs.
        HatchCollection.Builder ports = HatchCollection.builder();
        // An empty prefix and a selector that returns the preferred value unchanged; the built
        // collection must then list the point's storage as its only energy input.
        point.appendInputs(ports, "", (owner, preferred) -> preferred);
        List<IEnergyStorage> inputs = ports.build().energyInputs();
        assertEquals(1, inputs.size());
        assertEquals(1000, inputs.get(0).getEnergyStored());

        // A deleted network lets go of its hatches.
        network.delete();
        // Two ticks after the network is deleted, the hatch's network must report itself invalid.
        tick(2);
        assertFalse(point.getNetwork().isValid());
    }

    @Test
    void fluxDevicesBesideTheHatchesMoveLongEnergyThroughTheirCapability() {
        ServerPlayer player = player("tb_flux_long", 0f);
        BlockPos at = new BlockPos(8300, 64, 8100);
        WirelessFluxHatchBlockEntity input = placed(HatchKind.WIRELESS_ENERGY_INPUT, player, at);
        WirelessFluxHatchBlockEntity output = placed(HatchKind.WIRELESS_ENERGY_OUTPUT, player, at.m_7918_(4, 0, 0));
        // The output hatch holds 1000 before any extraction, so the later result is checked
        // against 1000 - 128 = 872.
        output.energyStorage().setStored(1000);

        // A Flux device on the input hatch offers more than an int holds; the hatch takes its tier's rate.
        IFNEnergyStorage in = input.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, Direction.UP).orElseThrow(AssertionError::new);
        assertTrue(in.canReceive());
        assertFalse(in.canExtract());
        // Five billion is above the int maximum of 2,147,483,647; the long call still accepts only
        // 128, the tiny tier's rate.
        assertEquals(128, in.receiveEnergyL(5_000_000_000L, false));
        assertEquals(128, in.getEnergyStoredL());
        // 4000 is the tiny input buffer's capacity, reported through the long view.
        assertEquals(4000, in.getMaxEnergyStoredL());

        IFNEnergyStorage out = output.getCapability(FluxCapabilities.FN_ENERGY_STORAGE, Direction.UP).orElseThrow(AssertionError::new);
        // The output hatch refuses energy through this capability and yields at most 128 per call
        // even when asked for Long.MAX_VALUE.
        assertEquals(0, out.receiveEnergyL(100, false));
        assertEquals(128, out.extractEnergyL(Long.MAX_VALUE, false));
        assertEquals(1000 - 128, output.energyStorage().getEnergyStoredL());
    }

    @Test
    void draconicStoragesReachTheHatchBufferAndAnAutoOutputHatchFillsTheirs() {
        ServerPlayer player = player("tb_op", 0f);
        BlockPos at = new BlockPos(8300, 64, 8200);
        WirelessFluxHatchBlockEntity input = placed(HatchKind.WIRELESS_ENERGY_INPUT, player, at);
        // The OP capability works on the same buffer as energyStorage(): 128 taken in as OP shows
        // up as 128 stored energy.
        IOPStorage op = input.getCapability(CapabilityOP.OP, Direction.UP).orElseThrow(AssertionError::new);
        assertTrue(op.canReceive());
        assertEquals(128, op.receiveOP(5_000_000_000L, false));
        assertEquals(128, op.getOPStored());
        assertEquals(128, input.energyStorage().getEnergyStoredL());

        // A Draconic energy cell offers only its OP storage; the auto energy output hatch beside it finds that.
        BlockPos power = at.m_7918_(4, 0, 0);
        MachineSite.place(player, "modular_machinery_reborn:auto_energy_output_hatch_tiny", power);
        // The cell is set into the level next to the hatch rather than placed by the player.
        level().m_46597_(power.m_122029_(), OP_CELL.m_49966_());
        OpCell cell = assertInstanceOf(OpCell.class, level().m_7702_(power.m_122029_()));
        ((MachineHatchBlockEntity) level().m_7702_(power)).energyStorage().setStored(300);
        // The cell accepts every amount offered, so stored reaches exactly 300 once the hatch has
        // pushed its whole buffer of 300; 200 ticks is the allowance.
        MachineSite.tickUntil(() -> cell.stored == 300, 200, "pushed into the OP storage");
    }

    /**
     * OP_CELL must be initialised before OP_CELL_TYPE, whose builder takes it as the valid block;
     * static fields initialise in textual order, so swapping the two lines would hand the builder
     * null.
     */
    private static final Block OP_CELL = new OpCellBlock();
    private static final BlockEntityType<OpCell> OP_CELL_TYPE = BlockEntityType.Builder.m_155273_(OpCell::new, OP_CELL).m_58966_(null);

    /**
     * A bare block whose only job is to create an OpCell block entity at its position.
     */
    private static final class OpCellBlock extends Block implements EntityBlock {
        OpCellBlock() {
            super(BlockBehaviour.Properties.m_284310_());
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new OpCell(pos, state);
        }
    }

    /** A Draconic Evolution energy storage: OP only, no Forge energy. */
    private static final class OpCell extends BlockEntity implements IOPStorage {
        /**
         * Total OP received outside simulation; the auto-output test waits for this to reach 300.
         */
        long stored;

        OpCell(BlockPos pos, BlockState state) {
            super(OP_CELL_TYPE, pos, state);
        }

        /**
         * Exposes itself for the OP capability only; every other capability, Forge energy
         * included, falls to BlockEntity's default.
         */
        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == CapabilityOP.OP ? LazyOptional.of(() -> this).cast() : super.getCapability(capability, side);
        }

        /**
         * Accepts every amount in full, adding it to stored unless simulating; extraction always
         * yields 0.
         */
        @Override public long receiveOP(long amount, boolean simulate) { if (!simulate) stored += amount; return amount; }
        @Override public long extractOP(long amount, boolean simulate) { return 0; }
        @Override public long getOPStored() { return stored; }
        @Override public long getMaxOPStored() { return Long.MAX_VALUE; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }
}
