/* Stand-in for KubeJS's EventHandler: one named event of a group; scripts listen, the mod posts. */
package dev.latvian.mods.kubejs.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventHandler {
    public final EventGroup group;
    public final String name;
    public final ScriptType scriptType;
    public final Supplier<Class<? extends EventJS>> eventType;
    @Nullable
    private Extra extra;
    private boolean hasResult;
    private final List<EventHandlerContainer> containers = new CopyOnWriteArrayList<>();

    EventHandler(EventGroup group, String name, ScriptType scriptType, Supplier<Class<? extends EventJS>> eventType) {
        this.group = group;
        this.name = name;
        this.scriptType = scriptType;
        this.eventType = eventType;
    }

    public EventHandler extra(Extra extra) {
        this.extra = extra;
        return this;
    }

    @Nullable
    public Extra getExtra() {
        return extra;
    }

    public EventHandler hasResult() {
        hasResult = true;
        return this;
    }

    public boolean getHasResult() {
        return hasResult;
    }

    /** Adds a listener, as a script's {@code Group.name(extraId, event => ...)} does. */
    public void listen(ScriptType type, @Nullable Object extraId, IEventHandler handler) {
        // Extra.required is never checked here, and an extra id given to a handler without an
        // Extra is silently dropped, so both calls succeed; KubeJS throws IllegalArgumentException
        // for a missing required extra id and for an extra id on a handler that takes none.
        containers.add(new EventHandlerContainer(type, extra == null ? null : extra.transform(extraId), handler));
    }

    public void clear(ScriptType type) {
        containers.removeIf(c -> c.scriptType == type);
    }

    public boolean hasListeners() {
        return !containers.isEmpty();
    }

    public boolean hasListeners(@Nullable Object extraId) {
        Object key = extra == null ? null : extra.transform(extraId);
        for (EventHandlerContainer container : containers) {
            if (container.extraId == null || container.extraId.equals(key)) {
                return true;
            }
        }
        return false;
    }

    public EventResult post(EventJS event) {
        return post(scriptType, null, event, null);
    }

    public EventResult post(@Nullable Object extraId, EventJS event) {
        return post(scriptType, extraId, event, null);
    }

    /** Calls the matching listeners in order until one exits; a listener error ends the post as ERROR. */
    public EventResult post(ScriptType type, @Nullable Object extraId, EventJS event,
            @Nullable EventExceptionHandler exh) {
        Object key = extra == null ? null : extra.transform(extraId);
        EventResult result = EventResult.PASS;
        for (EventHandlerContainer container : containers) {
            if (container.scriptType != type || (container.extraId != null && !container.extraId.equals(key))) {
                continue;
            }
            try {
                container.handler.onEvent(event);
            } catch (EventExit exit) {
                result = exit.result;
                break;
            } catch (Throwable ex) {
                Throwable error = exh == null ? ex : exh.handle(event, container, ex);
                if (error != null) {
                    result = EventResult.Type.ERROR.result(error);
                    break;
                }
            }
        }
        event.afterPosted(result);
        return result;
    }

    @Override
    public String toString() {
        return group.name + "." + name;
    }
}
