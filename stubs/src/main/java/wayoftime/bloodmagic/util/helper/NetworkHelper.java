/* Stand-in for Blood Magic's NetworkHelper: finds the soul network of a binding's owner, one per player. */
package wayoftime.bloodmagic.util.helper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;

public final class NetworkHelper {
    private static final Map<UUID, SoulNetwork> NETWORKS = new ConcurrentHashMap<>();

    private NetworkHelper() {
    }

    public static SoulNetwork getSoulNetwork(Binding binding) {
        return NETWORKS.computeIfAbsent(binding.getOwnerId(), id -> new SoulNetwork());
    }
}
