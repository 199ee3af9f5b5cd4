/* Stand-in for Forge's NetworkRegistry: creates named channels with a protocol version. */
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** Both ends of the stand-in run the same code, so the version predicates are checked once, here. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Forge does not test a channel's own version against its predicates when the channel is
        // created; it checks them against the other side's version during the connection
        // handshake, so a refused version fails here at creation instead.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + version);
        }
        SimpleChannel channel = new SimpleChannel(name, version);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " is already registered");
        }
        return channel;
    }

    public static SimpleChannel channel(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    public static ChannelBuilder newChannelBuilder() {
        return new ChannelBuilder();
    }

    public static class ChannelBuilder {
        private ResourceLocation name;
        private Supplier<String> version = () -> "1";
        private Predicate<String> client = v -> true;
        private Predicate<String> server = v -> true;

        public static ChannelBuilder named(ResourceLocation name) {
            ChannelBuilder builder = new ChannelBuilder();
            builder.name = name;
            return builder;
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> client) {
            this.client = client;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> server) {
            this.server = server;
            return this;
        }

        public SimpleChannel simpleChannel() {
            return newSimpleChannel(name, version, client, server);
        }
    }
}
