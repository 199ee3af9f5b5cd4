/* Stand-in for Flux Networks' IFluxPoint: a device that draws energy from its network. */
package sonar.fluxnetworks.api.device;

public interface IFluxPoint extends IFluxDevice {
}
