package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.TestGame;
import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper of t7: builds the t7 machines in the overworld as a player would, with their items. */
public final class MachineSite {
    private MachineSite() {}

    public static MinecraftServer server() {
        return TestGame.server();
    }

    public static ServerLevel level() {
        return server().m_129783_();
    }

    /** A survival player of this name looking along the given yaw (0 south, 90 west, 180 north, 270 east). */
    public static ServerPlayer player(String name, float yaw) {
        ServerPlayer player = server().m_6846_().m_11255_(name);
        if (player == null) player = server().m_6846_().join(name);
        player.m_146922_(yaw);
        return player;
    }

    public static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        assertNotNull(item, id);
        return item;
    }

    /** The player uses the stack on the (free) block at pos, as a right-click with it does. */
    public static InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        return stack.m_41720_().m_6225_(new UseOnContext(level(), player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    public static void place(ServerPlayer player, String itemId, BlockPos pos) {
        assertTrue(place(player, new ItemStack(item(itemId)), pos).m_19077_(), itemId + " placed");
    }

    /** Ticks the server until the condition holds, at most maxTicks times; fails when it never does. */
    public static void tickUntil(BooleanSupplier condition, int maxTicks, String what) {
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) server().tick();
        assertTrue(condition.getAsBoolean(), what);
    }

    /** A placed machine: its controller and the positions of its parts. */
    public record Machine(BlockPos controllerPos, BlockPos casing, BlockPos input, BlockPos output, BlockPos top) {
        public MachineControllerBlockEntity controller() {
            return (MachineControllerBlockEntity) level().m_7702_(controllerPos);
        }

        public MachineHatchBlockEntity hatch(BlockPos pos) {
            return (MachineHatchBlockEntity) level().m_7702_(pos);
        }
    }

    /** The t7_press: controller, casing below, item input at +x, item output at -x, energy input above (facing north). */
    public static Machine press(ServerPlayer player, BlockPos at) {
        return build(player, at, "t7_press", "item_input_hatch_tiny", "item_output_hatch_tiny", "energy_input_hatch_tiny");
    }

    /** The t7_mixer: controller, casing below, fluid input at +x, fluid output at -x (facing north). */
    public static Machine mixer(ServerPlayer player, BlockPos at) {
        return build(player, at, "t7_mixer", "fluid_input_hatch_tiny", "fluid_output_hatch_tiny", null);
    }

    private static Machine build(ServerPlayer player, BlockPos at, String machine, String input, String output, String top) {
        String ns = "modular_machinery_reborn:";
        place(player, ns + machine + "_controller", at);
        Direction facing = level().m_8055_(at).m_61143_(MachineControllerBlock.FACING);
        int steps = switch (facing) { case WEST -> 1; case SOUTH -> 2; case EAST -> 3; default -> 0; };
        Machine m = new Machine(at, at.m_7495_(), at.m_121955_(turn(new BlockPos(1, 0, 0), steps)),
                at.m_121955_(turn(new BlockPos(-1, 0, 0), steps)), at.m_7494_());
        place(player, ns + "casing_reinforced", m.casing());
        place(player, ns + input, m.input());
        place(player, ns + output, m.output());
        if (top != null) place(player, ns + top, m.top());
        return m;
    }

    /** Quarter turns from a north-facing pattern: each (x, y, z) to (z, y, -x). */
    private static BlockPos turn(BlockPos offset, int steps) {
        for (int i = 0; i < steps; i++) offset = new BlockPos(offset.m_123343_(), offset.m_123342_(), -offset.m_123341_());
        return offset;
    }
}
