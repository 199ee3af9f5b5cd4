/* Stand-in for Minecraft's Blocks: the vanilla blocks the code names plus a few common ones, registered in ForgeRegistries.BLOCKS. */
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.registries.ForgeRegistries;

public class Blocks {
    /** AIR. */
    public static final Block f_50016_ = new AirBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_().m_60996_());
    /** STONE. */
    public static final Block f_50069_ = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60999_());
    /** COBBLESTONE. */
    public static final Block f_50652_ = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0F, 6.0F).m_60999_());
    /** DIRT. */
    public static final Block f_50493_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F));
    /** GLASS. */
    public static final Block f_50058_ = new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60955_().m_60918_(SoundType.f_56744_));
    /** IRON_BLOCK. */
    public static final Block f_50075_ = new Block(BlockBehaviour.Properties.m_284310_().m_60913_(5.0F, 6.0F).m_60999_().m_60918_(SoundType.f_56743_));
    /** WATER. */
    public static final Block f_49990_ = new LiquidBlock(() -> Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_().m_60978_(100.0F));
    /** LAVA. */
    public static final Block f_49991_ = new LiquidBlock(() -> Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().m_60910_().m_280170_().m_60978_(100.0F).m_60953_(s -> 15));

    private static boolean registered;

    /** Registers the vanilla blocks (once); ForgeRegistries runs this when it loads. */
    public static synchronized void bootstrap() {
        if (registered) {
            return;
        }
        registered = true;
        register("air", f_50016_);
        register("stone", f_50069_);
        register("cobblestone", f_50652_);
        register("dirt", f_50493_);
        register("glass", f_50058_);
        register("iron_block", f_50075_);
        register("water", f_49990_);
        register("lava", f_49991_);
        // A few more plain blocks, reachable by id only, so machine definitions can name them.
        for (String id : new String[] {"gold_block", "diamond_block", "redstone_block", "coal_block", "iron_ore",
                "oak_planks", "bricks", "obsidian", "glowstone", "copper_block"}) {
            register(id, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 6.0F)));
        }
    }

    private static void register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), block);
    }
}
