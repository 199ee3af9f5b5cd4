/* Stand-in for Minecraft's GameEvent: a vibration-style event in a level (nothing listens here). */
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    /** getName. */
    public String m_157821_() {
        return name;
    }

    @Override
    public String toString() {
        return "Game Event{ " + name + " , " + notificationRadius + "}";
    }

    /** Who or what caused an event. */
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        /** of(entity). */
        public static Context m_223717_(@Nullable Entity entity) {
            return new Context(entity, null);
        }

        /** of(state). */
        public static Context m_223722_(@Nullable BlockState state) {
            return new Context(null, state);
        }
    }
}
