/* Stand-in for KubeJS's EventExit: thrown by a script to stop an event with a result. */
package dev.latvian.mods.kubejs.event;

public class EventExit extends RuntimeException {
    public final EventResult result;

    public EventExit(EventResult result) {
        super("Event exited with " + result, null, false, false);
        this.result = result;
    }
}
