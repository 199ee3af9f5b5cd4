/* Stand-in for Mekanism's IPigmentHandler: the pigment handler capability type (only compared by identity here). */
package mekanism.api.chemical.pigment;

public interface IPigmentHandler {
}
