/* Stand-in for Minecraft's LevelData: the saved settings of a level (the stand-in level keeps its own time). */
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface LevelData {
    /** isHardcore. */
    default boolean m_5466_() {
        return false;
    }

    /** getDifficulty. */
    default Difficulty m_5472_() {
        return Difficulty.NORMAL;
    }
}
