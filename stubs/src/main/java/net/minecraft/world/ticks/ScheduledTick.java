/* Stand-in for Minecraft's ScheduledTick: a block or fluid tick due at a game time. */
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** subTickOrder orders ticks due at the same game time. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, long subTickOrder) {
}
