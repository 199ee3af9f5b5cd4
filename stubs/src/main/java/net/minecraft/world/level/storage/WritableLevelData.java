/* Stand-in for Minecraft's WritableLevelData: level settings that can change. */
package net.minecraft.world.level.storage;

public interface WritableLevelData extends LevelData {
}
