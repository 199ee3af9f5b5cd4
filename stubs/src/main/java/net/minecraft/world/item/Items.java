/* Stand-in for Minecraft's Items: the vanilla items the code names, a few common materials, and the vanilla blocks' items. */
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /** AIR: the item of an empty stack. */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** OAK_SAPLING. */
    public static final Item f_42799_ = register("oak_sapling", new Item(new Item.Properties()));
    /** REDSTONE. */
    public static final Item f_42451_ = register("redstone", new Item(new Item.Properties()));
    /** RED_DYE. */
    public static final Item f_42497_ = register("red_dye", new Item(new Item.Properties()));
    /** LAPIS_LAZULI. */
    public static final Item f_42534_ = register("lapis_lazuli", new Item(new Item.Properties()));
    /** GLASS_BOTTLE. */
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    /** BLAZE_POWDER. */
    public static final Item f_42593_ = register("blaze_powder", new Item(new Item.Properties()));
    /** AMETHYST_SHARD. */
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));

    static {
        // Common vanilla materials, so recipes and data packs can name them by id.
        for (String id : new String[] {"coal", "charcoal", "diamond", "emerald", "iron_ingot", "gold_ingot",
                "copper_ingot", "iron_nugget", "gold_nugget", "raw_iron", "raw_gold", "raw_copper", "stick",
                "bucket", "water_bucket", "lava_bucket", "glowstone_dust", "quartz", "ender_pearl", "slime_ball",
                "string", "paper", "book", "brick", "clay_ball", "bone_meal", "gunpowder", "flint", "leather",
                "nether_star", "netherite_ingot", "netherite_scrap", "beef", "cooked_beef", "potato",
                "baked_potato"}) {
            int stackSize = switch (id) {
                case "water_bucket", "lava_bucket" -> 1;
                case "bucket", "ender_pearl" -> 16;
                default -> 64;
            };
            register(id, new Item(new Item.Properties().m_41487_(stackSize)));
        }
        // Each vanilla block already registered gets its block item, as in the game (air and fluids have none).
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (block == null || id == null || !id.m_135827_().equals("minecraft") || block instanceof AirBlock
                    || block instanceof LiquidBlock || ForgeRegistries.ITEMS.containsKey(id)) {
                continue;
            }
            register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
        }
    }

    private Items() {
    }

    /** Makes sure the vanilla items are registered (called when the registries are made). */
    public static void bootstrap() {
    }

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
