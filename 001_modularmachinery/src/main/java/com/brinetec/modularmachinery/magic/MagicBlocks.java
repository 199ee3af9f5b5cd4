/*
 * Registers an input hatch and an output hatch, each with a block and an item, for every
 * MagicFamily whose mod is loaded, then one block entity type shared by all of them. register must
 * run before TYPE, creative or blocks are used. With no family mod loaded, TYPE stays null, which
 * MagicHatchBlock checks.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.block.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.RegistryObject;

public final class MagicBlocks {
    private static final List<RegistryObject<? extends Block>> BLOCKS = new ArrayList<>();
    private static final List<RegistryObject<Item>> ITEMS = new ArrayList<>();
    public static RegistryObject<BlockEntityType<MagicHatchBlockEntity>> TYPE;

    public static void register() {
        for (MagicFamily family : MagicFamily.values()) {
            // A missing ModList counts as no mods loaded.
            if (ModList.get() == null || !ModList.get().isLoaded(family.modId)) continue;
            for (boolean input : new boolean[] { true, false }) {
                // Ids come from MagicFamily.path, for example compressed_air_input_hatch for AIR.
                String id = family.path() + (input ? "_input_hatch" : "_output_hatch");
                RegistryObject<MagicHatchBlock> block = ModBlocks.BLOCKS.register(id,
                        () -> new MagicHatchBlock(family, input, BlockBehaviour.Properties.m_284310_().m_60978_(3.5f).m_60999_()));
                BLOCKS.add(block);
                ITEMS.add(ModBlocks.ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())));
            }
        }
        // The valid blocks are resolved inside the supplier, after the block RegistryObjects are
        // filled.
        if (!BLOCKS.isEmpty()) TYPE = ModBlocks.BLOCK_ENTITIES.register("magic_hatch",
                () -> BlockEntityType.Builder.m_155273_(MagicHatchBlockEntity::new,
                        BLOCKS.stream().map(RegistryObject::get).toArray(Block[]::new)).m_58966_(null));
    }

    public static void creative(CreativeModeTab.Output output) { ITEMS.forEach(item -> output.m_246326_(item.get())); }

    /**
     * Works only after block registration, since each RegistryObject.get runs right away.
     */
    public static Block[] blocks() { return BLOCKS.stream().map(RegistryObject::get).toArray(Block[]::new); }

    private MagicBlocks() {}
}
