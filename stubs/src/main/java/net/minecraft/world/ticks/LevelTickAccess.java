/* Stand-in for Minecraft's LevelTickAccess: a level's queue of scheduled block or fluid ticks. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> extends TickAccess<T> {
    /** willTickThisTick. */
    boolean m_183588_(BlockPos pos, T type);
}
