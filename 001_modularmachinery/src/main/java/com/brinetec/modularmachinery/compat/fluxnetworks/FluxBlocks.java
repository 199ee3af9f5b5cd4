/*
 * Puts the wireless energy hatches into ModBlocks' registers when Flux Networks is loaded: one
 * WirelessEnergyHatchBlock per direction (hatch kinds WIRELESS_ENERGY_INPUT / _OUTPUT, one item per
 * energy tier) and their block entity types (FluxHatchRegistry), and fills ModBlocks' WIRELESS_*
 * fields. Call once before the registry events fire; without Flux Networks it does nothing.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.block.WirelessEnergyHatchBlock;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

public final class FluxBlocks {
    private static boolean registered;

    private FluxBlocks() {
    }

    public static synchronized void register() {
        if (!ModBlocks.FLUX_NETWORKS_LOADED || registered) return;
        registered = true;
        RegistryObject<Block> input = ModBlocks.BLOCKS.register(HatchKind.WIRELESS_ENERGY_INPUT.blockName(),
                () -> new WirelessEnergyHatchBlock(HatchKind.WIRELESS_ENERGY_INPUT, ModBlocks.hatchProperties()));
        RegistryObject<Block> output = ModBlocks.BLOCKS.register(HatchKind.WIRELESS_ENERGY_OUTPUT.blockName(),
                () -> new WirelessEnergyHatchBlock(HatchKind.WIRELESS_ENERGY_OUTPUT, ModBlocks.hatchProperties()));
        ModBlocks.WIRELESS_ENERGY_INPUT_BLOCK = input;
        ModBlocks.WIRELESS_ENERGY_OUTPUT_BLOCK = output;
        ModBlocks.registerHatch(HatchKind.WIRELESS_ENERGY_INPUT, input);
        ModBlocks.registerHatch(HatchKind.WIRELESS_ENERGY_OUTPUT, output);
        ModBlocks.WIRELESS_ENERGY_INPUT_ENTITY = FluxHatchRegistry.register(ModBlocks.BLOCK_ENTITIES, input, true);
        ModBlocks.WIRELESS_ENERGY_OUTPUT_ENTITY = FluxHatchRegistry.register(ModBlocks.BLOCK_ENTITIES, output, false);
    }
}
