/* Stand-in for Minecraft's LevelTicks: the scheduled ticks of a level, run in due order. */
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(
            Comparator.<ScheduledTick<T>>comparingLong(ScheduledTick::triggerTick).thenComparingLong(ScheduledTick::subTickOrder));
    private long now;

    @Override
    public void m_183393_(ScheduledTick<T> tick) {
        if (!m_183582_(tick.pos(), tick.type())) {
            queue.add(tick);
        }
    }

    @Override
    public boolean m_183582_(BlockPos pos, T type) {
        for (ScheduledTick<T> t : queue) {
            if (t.type() == type && t.pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_183588_(BlockPos pos, T type) {
        for (ScheduledTick<T> t : queue) {
            if (t.type() == type && t.pos().equals(pos) && t.triggerTick() <= now) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int m_183574_() {
        return queue.size();
    }

    /** Removes and returns the ticks due at or before gameTime, earliest first. */
    public List<ScheduledTick<T>> drainDue(long gameTime) {
        // Takes every due tick with no cap and hands them back, whereas Minecraft's
        // LevelTicks.tick runs at most a given number through a callback.
        now = gameTime;
        List<ScheduledTick<T>> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime) {
            due.add(queue.poll());
        }
        return due;
    }
}
