/*
 * Supplies client-side tint colors for machine controller, casing and hatch blocks by reading a
 * color held on the block entity at the tinted position. The static register method runs on the
 * mod event bus when block color handlers are registered and attaches one shared handler instance
 * to all of these blocks. The game then calls m_92566_ for each tinted face; it looks up the block
 * entity there and falls back to white when no color is set.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tints casing / controller / hatch blocks per block entity with the machine color
 * stored on that entity.
 */
@Mod.EventBusSubscriber(modid = "modular_machinery_reborn", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MachinePartColors implements BlockColor {

    /**
     * White: multiplying a texture by 0xFFFFFF leaves it unchanged, so this value means no tint.
     */
    private static final int NO_TINT = 0xFFFFFF;

    @SubscribeEvent
    public static void register(RegisterColorHandlersEvent.Block event) {
        MachinePartColors handler = new MachinePartColors();
        event.register(handler, ModBlocks.controllerBlocks());
        event.register(handler, new Block[]{ModBlocks.BLOCK_CASING.get()});
        // One registration per HatchKind value, so every hatch kind gets the same shared handler.
        for (HatchKind kind : HatchKind.values()) {
            event.register(handler, new Block[]{ModBlocks.hatchBlock(kind).get()});
        }
    }

    @Override
    public int m_92566_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        // Without both a level and a position there is no block entity to read. tintIndex is never
        // consulted, so every tinted quad of a block gets the same color.
        if (level == null || pos == null) return NO_TINT;
        BlockEntity be = level.m_7702_(pos);
        // Checked in the order casing, hatch, controller. The first matching entity with a
        // non-null color supplies it, and a null color falls through to NO_TINT.
        if (be instanceof MachineCasingBlockEntity casing && casing.machineColor() != null) return casing.machineColor();
        if (be instanceof MachineHatchBlockEntity hatch && hatch.machineColor() != null) return hatch.machineColor();
        if (be instanceof MachineControllerBlockEntity controller && controller.machineColor() != null) return controller.machineColor();
        return NO_TINT;
    }
}
