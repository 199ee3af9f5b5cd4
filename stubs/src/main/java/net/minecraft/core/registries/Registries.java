/* Stand-in for Minecraft's Registries: the keys of the registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;

public final class Registries {
    /** BLOCK. */
    public static final ResourceKey<Registry<Block>> f_256747_ = ForgeRegistries.BLOCKS.getRegistryKey();
    /** FLUID. */
    public static final ResourceKey<Registry<Fluid>> f_256808_ = ForgeRegistries.FLUIDS.getRegistryKey();
    /** ITEM. */
    public static final ResourceKey<Registry<Item>> f_256913_ = ForgeRegistries.ITEMS.getRegistryKey();
    /** CREATIVE_MODE_TAB. */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ =
            (ResourceKey<Registry<CreativeModeTab>>) BuiltInRegistries.f_279662_.m_123023_();
    /** BIOME: a data registry, found through a level's RegistryAccess. */
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.m_135788_(new ResourceLocation("worldgen/biome"));

    private Registries() {
    }
}
