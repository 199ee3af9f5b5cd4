/*
 * Puts the AE2 blocks into ModBlocks' registers when AE2 is loaded: the ME item input and output
 * buses (hatch kinds ME_ITEM_INPUT / ME_ITEM_OUTPUT, one item each), the ME machine pattern
 * provider and the ME pattern mirror, with their block entity types (Ae2ItemBusRegistry), and fills
 * ModBlocks' ME_* fields. Call once before the registry events fire; without AE2 it does nothing.
 */
package com.brinetec.modularmachinery.compat.ae2;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.block.MeItemBusBlock;
import com.brinetec.modularmachinery.block.ModBlocks;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

public final class Ae2Blocks {
    private static boolean registered;

    private Ae2Blocks() {
    }

    public static synchronized void register() {
        if (!ModBlocks.AE2_LOADED || registered) return;
        registered = true;
        RegistryObject<Block> input = ModBlocks.BLOCKS.register(HatchKind.ME_ITEM_INPUT.blockName(),
                () -> new MeItemBusBlock.Input(ModBlocks.hatchProperties()));
        RegistryObject<Block> output = ModBlocks.BLOCKS.register(HatchKind.ME_ITEM_OUTPUT.blockName(),
                () -> new MeItemBusBlock.Output(ModBlocks.hatchProperties()));
        ModBlocks.ME_ITEM_INPUT_BLOCK = input;
        ModBlocks.ME_ITEM_OUTPUT_BLOCK = output;
        ModBlocks.registerHatch(HatchKind.ME_ITEM_INPUT, input);
        ModBlocks.registerHatch(HatchKind.ME_ITEM_OUTPUT, output);
        ModBlocks.ME_ITEM_BUS_ENTITY = Ae2ItemBusRegistry.register(ModBlocks.BLOCK_ENTITIES, input, output);

        RegistryObject<Block> provider = ModBlocks.BLOCKS.register("me_pattern_provider",
                () -> new MePatternProviderBlock(ModBlocks.hatchProperties()));
        ModBlocks.ITEMS.register("me_pattern_provider", () -> new BlockItem(provider.get(), new Item.Properties()));
        ModBlocks.ME_PATTERN_PROVIDER_BLOCK = provider;
        ModBlocks.ME_PATTERN_PROVIDER_ENTITY = Ae2ItemBusRegistry.registerPatternProvider(ModBlocks.BLOCK_ENTITIES, provider);

        RegistryObject<Block> mirror = ModBlocks.BLOCKS.register("me_pattern_mirror",
                () -> new MePatternMirrorBlock(ModBlocks.hatchProperties()));
        ModBlocks.ITEMS.register("me_pattern_mirror", () -> new BlockItem(mirror.get(), new Item.Properties()));
        ModBlocks.ME_PATTERN_MIRROR_BLOCK = mirror;
        ModBlocks.ME_PATTERN_MIRROR_ENTITY = Ae2ItemBusRegistry.registerPatternMirror(ModBlocks.BLOCK_ENTITIES, mirror);
    }
}
