/*
 * Posts each event on the Forge bus. For machine events only, it then passes the same instance to
 * ScriptHooks, so script code sees any changes that bus handlers made. post returns the event so
 * its results can be read.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.script.ScriptHooks;

import javax.annotation.Nullable;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Posts machine events on the lazily resolved Forge event bus and forwards
 * machine events to script hooks.
 */
public final class MachineEvents {
    @Nullable
    private static volatile IEventBus BUS;

    private MachineEvents() {}

    public static IEventBus bus() {
        IEventBus existing = BUS;
        // The volatile read skips the lock once the bus is set. The second read inside the lock
        // stops two threads from both assigning it.
        if (existing == null) {
            synchronized (MachineEvents.class) {
                existing = BUS;
                if (existing == null) {
                    existing = MinecraftForge.EVENT_BUS;
                    BUS = existing;
                }
            }
        }
        return existing;
    }

    public static <T extends Event> T post(T event) {
        bus().post(event);
        if (event instanceof MachineEvent machineEvent) {
            ScriptHooks.dispatch(machineEvent);
        }
        return event;
    }
}
