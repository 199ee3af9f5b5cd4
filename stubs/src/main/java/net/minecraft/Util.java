/* Stand-in for Minecraft's Util: clock, nil UUID and small helpers. */
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class Util {
    /** NIL_UUID. */
    public static final UUID f_137441_ = new UUID(0L, 0L);

    private Util() {
    }

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getNanos. */
    public static long m_137569_() {
        return System.nanoTime();
    }

    /** getEpochMillis. */
    public static long m_137574_() {
        return System.currentTimeMillis();
    }

    /** make(Supplier). */
    public static <T> T m_137537_(Supplier<T> factory) {
        return factory.get();
    }

    /** make(value, initializer). */
    public static <T> T m_137469_(T value, Consumer<? super T> initializer) {
        initializer.accept(value);
        return value;
    }
}
