/* Stand-in for AE2's PowerMultiplier: scales AE power amounts (ONE leaves them, CONFIG applies the usage factor). */
package appeng.api.config;

public enum PowerMultiplier {
    ONE(1.0),
    CONFIG(1.0);

    public final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiply(double power) {
        return power * multiplier;
    }

    public double divide(double power) {
        return power / multiplier;
    }
}
