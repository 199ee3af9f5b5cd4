/* Stand-in for Flux Networks' FluxConstants: NBT access types and keys. */
package sonar.fluxnetworks.api;

public final class FluxConstants {
    public static final int INVALID_NETWORK_ID = -1;
    public static final int INVALID_NETWORK_COLOR = 0xb2b2b2;

    public static final byte NBT_SAVE_ALL = 1;
    public static final byte NBT_TILE_UPDATE = 11;
    public static final byte NBT_TILE_DROP = 15;
    public static final byte NBT_TILE_SETTINGS = 19;

    public static final String NETWORK_ID = "networkID";
    public static final String CUSTOM_NAME = "customName";
    public static final String PRIORITY = "priority";
    public static final String LIMIT = "limit";
    public static final String SURGE_MODE = "surgeMode";
    public static final String DISABLE_LIMIT = "disableLimit";
    public static final String PLAYER_UUID = "playerUUID";
    public static final String CLIENT_COLOR = "clientColor";
    public static final String FLAGS = "flags";
    public static final String BUFFER = "buffer";
    public static final String ENERGY = "energy";
    public static final String CHANGE = "change";

    private FluxConstants() {
    }
}
