/* Stand-in for Forge's PacketDistributor: picks the players a server-to-client packet goes to. */
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> List.of(player.get()), NetworkDirection.PLAY_TO_CLIENT);
    /** Every player of the running server. */
    public static final PacketDistributor<Void> ALL =
            new PacketDistributor<>(ignored -> SimpleChannel.serverPlayers(), NetworkDirection.PLAY_TO_CLIENT);
    /** Every player in one dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(dimension -> {
        List<ServerPlayer> out = new ArrayList<>();
        ResourceKey<Level> key = dimension.get();
        for (ServerPlayer player : SimpleChannel.serverPlayers()) {
            if (player.m_9236_().m_46472_().equals(key)) {
                out.add(player);
            }
        }
        return out;
    }, NetworkDirection.PLAY_TO_CLIENT);
    /** The server (client-to-server). */
    public static final PacketDistributor<Void> SERVER =
            new PacketDistributor<>(ignored -> List.of(), NetworkDirection.PLAY_TO_SERVER);

    private final Function<Supplier<T>, List<ServerPlayer>> resolver;
    private final NetworkDirection direction;

    /**
     * The resolver turns the supplied input into a list of players, whereas Forge's constructor
     * takes a function that yields a consumer which writes the packet to the connections.
     */
    public PacketDistributor(Function<Supplier<T>, List<ServerPlayer>> resolver, NetworkDirection direction) {
        this.resolver = resolver;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> resolver.apply(() -> null), direction);
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) {
            this.players = players;
            this.direction = direction;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The players this target reaches right now. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
