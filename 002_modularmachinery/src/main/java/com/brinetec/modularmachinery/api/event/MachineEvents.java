package com.brinetec.modularmachinery.api.event;

import javax.annotation.Nullable;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Convenience accessor for the event bus used to post machine events. The bus is lazily resolved to
 * the Forge event bus.
 */
public final class MachineEvents {

    /**
     * Volatile so the double-checked read below sees a fully published reference without locking.
     */
    @Nullable
    private static volatile IEventBus bus;

    private MachineEvents() {}

    public static IEventBus bus() {
        IEventBus current = bus;
        if (current == null) {
            // Second check under the lock stops two threads racing past the first null check from
            // both assigning.
            synchronized (MachineEvents.class) {
                current = bus;
                if (current == null) {
                    current = MinecraftForge.EVENT_BUS;
                    bus = current;
                }
            }
        }
        return current;
    }

    /**
     * Returns the same event so the caller can read cancellation or fields listeners changed, e.g.
     * a RecipeCheckEvent's parallelism.
     */
    public static <T extends Event> T post(T event) {
        bus().post(event);
        return event;
    }
}
