/* Stand-in for Mekanism's IInfusionHandler: the infusion handler capability type (only compared by identity here). */
package mekanism.api.chemical.infuse;

public interface IInfusionHandler {
}
