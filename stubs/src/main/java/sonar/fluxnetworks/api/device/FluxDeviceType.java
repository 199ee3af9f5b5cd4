/* Stand-in for Flux Networks' FluxDeviceType: the kinds of flux devices. */
package sonar.fluxnetworks.api.device;

public enum FluxDeviceType {
    POINT,
    PLUG,
    STORAGE,
    CONTROLLER;

    public boolean isPlug() {
        return this == PLUG;
    }

    public boolean isPoint() {
        return this == POINT || this == CONTROLLER;
    }

    public boolean isStorage() {
        return this == STORAGE;
    }
}
