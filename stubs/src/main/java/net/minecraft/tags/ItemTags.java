/* Stand-in for Minecraft's ItemTags: keys of item tags (Forge's create helper). */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemTags {
    private ItemTags() {
    }

    /** Forge's create: the item tag with this location. */
    public static TagKey<Item> create(ResourceLocation location) {
        return TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), location);
    }
}
