/* Stand-in for KubeJS's IEventHandler: one script listener function. */
package dev.latvian.mods.kubejs.event;

import javax.annotation.Nullable;

@FunctionalInterface
public interface IEventHandler {
    @Nullable
    Object onEvent(EventJS event);
}
