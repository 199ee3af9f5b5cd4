/* Stand-in for Flux Networks' IFluxPlug: a device that feeds energy into its network. */
package sonar.fluxnetworks.api.device;

public interface IFluxPlug extends IFluxDevice {
}
