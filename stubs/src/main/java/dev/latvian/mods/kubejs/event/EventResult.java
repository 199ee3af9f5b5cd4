/* Stand-in for KubeJS's EventResult: how posting an event ended (passed, interrupted, or failed). */
package dev.latvian.mods.kubejs.event;

import javax.annotation.Nullable;

public final class EventResult {
    public enum Type {
        ERROR,
        PASS,
        INTERRUPT_DEFAULT,
        INTERRUPT_FALSE,
        INTERRUPT_TRUE;

        public EventResult result(@Nullable Object value) {
            return new EventResult(this, value);
        }

        public EventExit exit(@Nullable Object value) {
            return new EventExit(result(value));
        }
    }

    public static final EventResult PASS = new EventResult(Type.PASS, null);

    private final Type type;
    @Nullable
    private final Object value;

    private EventResult(Type type, @Nullable Object value) {
        this.type = type;
        this.value = value;
    }

    public Type type() {
        return type;
    }

    @Nullable
    public Object value() {
        return value;
    }

    public boolean override() {
        return type != Type.PASS;
    }

    public boolean pass() {
        return type == Type.PASS;
    }

    public boolean error() {
        return type == Type.ERROR;
    }

    public boolean interruptDefault() {
        return type == Type.INTERRUPT_DEFAULT;
    }

    public boolean interruptFalse() {
        return type == Type.INTERRUPT_FALSE;
    }

    public boolean interruptTrue() {
        return type == Type.INTERRUPT_TRUE;
    }

    @Override
    public String toString() {
        return "EventResult[" + type + (value == null ? "" : ", " + value) + "]";
    }
}
