/* Stand-in for AE2's AECableType: how a cable attaches to a node host. */
package appeng.api.util;

public enum AECableType {
    NONE,
    GLASS,
    COVERED,
    SMART,
    DENSE_COVERED,
    DENSE_SMART
}
