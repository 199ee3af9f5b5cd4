/* Stand-in for Minecraft's Rarity: how rare an item reads in its name colour. */
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
