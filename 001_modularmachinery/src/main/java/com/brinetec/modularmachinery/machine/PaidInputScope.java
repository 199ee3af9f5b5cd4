/*
 * Lets input buffers tell a machine controller that it took (paid for) their contents. While a
 * controller moves a recipe's inputs it opens a scope on its thread; a buffer whose contents are
 * replaced inside the scope calls observe with a check that says whether anything was taken and
 * the callback to run for the controller then. When the move succeeded, the controller settles the
 * scope: every observed source whose check is true has its callback run with the controller. Only
 * the first observation of a source counts, so a later restore of the same source compares against
 * its state before the move.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class PaidInputScope {
    private record Observation(BooleanSupplier consumed, Consumer<MachineControllerBlockEntity> owner) {}

    private static final ThreadLocal<Map<Object, Observation>> CURRENT = new ThreadLocal<>();

    private PaidInputScope() {}

    /** Whether a controller is moving inputs on this thread right now. */
    public static boolean capturing() {
        return CURRENT.get() != null;
    }

    /** Records a source touched inside the current scope; outside a scope nothing happens. */
    public static void observe(Object source, BooleanSupplier consumed, Consumer<MachineControllerBlockEntity> owner) {
        Map<Object, Observation> scope = CURRENT.get();
        if (scope == null || source == null || consumed == null || owner == null) return;
        scope.putIfAbsent(source, new Observation(consumed, owner));
    }

    /**
     * Runs the move inside a scope. When {@code succeeded} accepts its result, each observed
     * source that was consumed reports to its owner callback with this controller, after the scope
     * is closed. A scope already open on this thread is joined instead, and the outer run settles.
     */
    public static <T> T run(MachineControllerBlockEntity controller, Supplier<T> move, Predicate<T> succeeded) {
        if (CURRENT.get() != null) return move.get();
        Map<Object, Observation> scope = new IdentityHashMap<>();
        CURRENT.set(scope);
        T result;
        try {
            result = move.get();
        } finally {
            CURRENT.remove();
        }
        if (succeeded.test(result)) {
            for (Observation observation : scope.values()) {
                if (observation.consumed().getAsBoolean()) observation.owner().accept(controller);
            }
        }
        return result;
    }
}
