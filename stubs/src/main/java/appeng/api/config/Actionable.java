/* Stand-in for AE2's Actionable: whether an operation is only simulated or really performed. */
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE;

    public boolean isSimulate() {
        return this == SIMULATE;
    }

    public static Actionable ofSimulate(boolean simulate) {
        return simulate ? SIMULATE : MODULATE;
    }
}
