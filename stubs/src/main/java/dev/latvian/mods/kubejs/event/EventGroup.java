/* Stand-in for KubeJS's EventGroup: a named set of event handlers that scripts reach as Group.event. */
package dev.latvian.mods.kubejs.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventGroup {
    private static final Map<String, EventGroup> GROUPS = new LinkedHashMap<>();

    public final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    public static synchronized Map<String, EventGroup> getGroups() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(GROUPS));
    }

    public synchronized void register() {
        GROUPS.put(name, this);
    }

    public EventHandler add(String name, ScriptType scriptType, Supplier<Class<? extends EventJS>> eventType) {
        EventHandler handler = new EventHandler(this, name, scriptType, eventType);
        handlers.put(name, handler);
        return handler;
    }

    public EventHandler startup(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.STARTUP, eventType);
    }

    public EventHandler server(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.SERVER, eventType);
    }

    public EventHandler client(String name, Supplier<Class<? extends EventJS>> eventType) {
        return add(name, ScriptType.CLIENT, eventType);
    }

    public Map<String, EventHandler> getHandlers() {
        return Collections.unmodifiableMap(handlers);
    }
}
