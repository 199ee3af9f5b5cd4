/* Stand-in for Mekanism's ISlurryHandler: the slurry handler capability type (only compared by identity here). */
package mekanism.api.chemical.slurry;

public interface ISlurryHandler {
}
