/* Stand-in for Forge's CapabilityManager: hands out one Capability per interface name. */
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new ConcurrentHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return INSTANCE.get(token.getType(), false);
    }

    @SuppressWarnings("unchecked")
    <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> cap = (Capability<T>) providers.computeIfAbsent(realName, Capability::new);
        // Registering a name twice is accepted here, unlike Forge, which throws.
        if (registering) {
            cap.markRegistered();
        }
        return cap;
    }

    <T> Capability<T> register(Class<T> type) {
        return get(type.getName(), true);
    }
}
