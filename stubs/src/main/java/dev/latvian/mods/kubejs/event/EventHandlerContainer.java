/* Stand-in for KubeJS's EventHandlerContainer: a listener with the script side and extra id it listens on. */
package dev.latvian.mods.kubejs.event;

import javax.annotation.Nullable;

import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventHandlerContainer {
    public final ScriptType scriptType;
    @Nullable
    public final Object extraId;
    public final IEventHandler handler;

    public EventHandlerContainer(ScriptType scriptType, @Nullable Object extraId, IEventHandler handler) {
        this.scriptType = scriptType;
        this.extraId = extraId;
        this.handler = handler;
    }
}
