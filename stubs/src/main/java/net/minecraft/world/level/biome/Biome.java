/* Stand-in for Minecraft's Biome: the climate of a part of a level (no data is needed here). */
package net.minecraft.world.level.biome;

public class Biome {
}
