/* Stand-in for Forge's ForgeRegistries: the game's registries, declared in the order their register events fire. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>("block");
    public static final IForgeRegistry<Fluid> FLUIDS = new ForgeRegistry<>("fluid");
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>("item") {
        @Override
        protected void onAdd(ResourceLocation id, Item value) {
            // As Forge's item callbacks do: a block item joins the block-to-item map when registered.
            if (value instanceof BlockItem blockItem) {
                blockItem.m_6192_(Item.f_41373_, value);
            }
        }
    };
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>("block_entity_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>("menu");
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>("recipe_type");
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = new ForgeRegistry<>("recipe_serializer");

    static {
        // Vanilla entries the game registers before any mod (order: fluids first, since water's block names its fluid).
        net.minecraft.world.level.material.Fluids.bootstrap();
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.world.item.Items.bootstrap();
        net.minecraft.world.item.crafting.RecipeType.bootstrap();
        net.minecraft.world.item.crafting.RecipeSerializer.bootstrap();
    }
}
