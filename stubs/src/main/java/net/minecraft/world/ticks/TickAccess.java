/* Stand-in for Minecraft's TickAccess: where scheduled ticks are queued. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface TickAccess<T> {
    /** schedule. */
    void m_183393_(ScheduledTick<T> tick);

    /** hasScheduledTick. */
    boolean m_183582_(BlockPos pos, T type);

    /** count. */
    int m_183574_();
}
