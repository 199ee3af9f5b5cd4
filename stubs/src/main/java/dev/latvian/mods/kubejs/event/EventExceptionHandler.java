/* Stand-in for KubeJS's EventExceptionHandler: sees a listener's error; returning null swallows it. */
package dev.latvian.mods.kubejs.event;

import javax.annotation.Nullable;

@FunctionalInterface
public interface EventExceptionHandler {
    @Nullable
    Throwable handle(EventJS event, EventHandlerContainer container, Throwable ex);
}
