/* Stand-in for Mekanism's Action: whether a handler call is performed or only simulated. */
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }

    public boolean simulate() {
        return this == SIMULATE;
    }

    public static Action get(boolean execute) {
        return execute ? EXECUTE : SIMULATE;
    }

    public Action combine(boolean execute) {
        return get(execute && execute());
    }
}
