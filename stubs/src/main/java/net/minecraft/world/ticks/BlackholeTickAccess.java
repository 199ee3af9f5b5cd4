/* Stand-in for Minecraft's BlackholeTickAccess: tick queues that drop everything. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {
        @Override
        public void m_183393_(ScheduledTick<Object> tick) {
        }

        @Override
        public boolean m_183582_(BlockPos pos, Object type) {
            return false;
        }

        @Override
        public int m_183574_() {
            return 0;
        }

        @Override
        public boolean m_183588_(BlockPos pos, Object type) {
            return false;
        }
    };

    /** emptyLevelList. */
    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> m_193145_() {
        return (LevelTickAccess<T>) EMPTY;
    }
}
