/* Stand-in for Minecraft's BuiltInRegistries: the vanilla views of Forge's registries (the same objects). */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

public final class BuiltInRegistries {
    /** BLOCK. */
    public static final Registry<Block> f_256975_ = (Registry<Block>) ForgeRegistries.BLOCKS;
    /** FLUID. */
    public static final Registry<Fluid> f_257020_ = (Registry<Fluid>) ForgeRegistries.FLUIDS;
    /** ITEM. */
    public static final Registry<Item> f_257033_ = (Registry<Item>) ForgeRegistries.ITEMS;
    /** CREATIVE_MODE_TAB: a vanilla registry with no ForgeRegistries field; its register event fires like the others'. */
    public static final Registry<CreativeModeTab> f_279662_ = new ForgeRegistry<>("creative_mode_tab");

    private BuiltInRegistries() {
    }
}
