/*
 * Tints machine controllers, magic blocks, the casing and every registered hatch using the color
 * stored on the block entity at the rendered position. One shared handler is bound to all these
 * blocks on the client mod bus, and each tint request then reads whichever block entity type it
 * finds there.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MachineCasingBlockEntity;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.block.WirelessEnergyHatch;
import com.brinetec.modularmachinery.magic.MagicBlocks;
import com.brinetec.modularmachinery.magic.MagicHatchBlockEntity;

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
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "modular_machinery_reborn", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MachinePartColors implements BlockColor {
    /**
     * Returned whenever there is no level, no matching block entity or no stored color.
     */
    private static final int NO_TINT = 0xFFFFFF;

    @SubscribeEvent
    public static void register(RegisterColorHandlersEvent.Block event) {
        MachinePartColors handler = new MachinePartColors();
        event.register(handler, ModBlocks.controllerBlocks());
        event.register(handler, MagicBlocks.blocks());
        event.register(handler, ModBlocks.BLOCK_CASING.get());
        // Hatch kinds with no registered block yield null and are skipped, so only existing hatch
        // blocks get the handler.
        for (HatchKind kind : HatchKind.values()) {
            RegistryObject<Block> block = ModBlocks.hatchBlock(kind);
            if (block != null) {
                event.register(handler, block.get());
            }
        }
    }

    @Override
    public int m_92566_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        // Without a level and position there is no block entity to read.
        if (level == null || pos == null) {
            return NO_TINT;
        }
        BlockEntity entity = level.m_7702_(pos);
        // Wireless hatches are tested first and use two colors: tint index 2 always takes the
        // network color, and any other index takes the machine color or NO_TINT.
        if (entity instanceof WirelessEnergyHatch wireless) {
            return tintIndex == 2 ? wireless.networkColor()
                    : wireless.machineColor() == null ? NO_TINT : wireless.machineColor();
        } else if (entity instanceof MachineCasingBlockEntity casing && casing.machineColor() != null) {
            return casing.machineColor();
        } else if (entity instanceof MachineHatchBlockEntity hatch && hatch.machineColor() != null) {
            return hatch.machineColor();
        } else if (entity instanceof MagicHatchBlockEntity magic && magic.machineColor() != null) {
            return magic.machineColor();
        } else if (entity instanceof MachineControllerBlockEntity controller && controller.machineColor() != null) {
            return controller.machineColor();
        }
        return NO_TINT;
    }
}
