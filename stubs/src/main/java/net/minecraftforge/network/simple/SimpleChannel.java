/*
 * Stand-in for Forge's SimpleChannel. Both sides live in one process: sending a message writes its
 * discriminator and body into a FriendlyByteBuf, decodes a fresh message from those bytes and runs the
 * registered handler as the receiving side's network thread would (work it queues runs on that side's
 * next tick, see NetworkEvent). sendToServer sends as the client player (see setClientPlayer);
 * send(target, msg) runs the client-side handler once per target player.
 */
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static ServerPlayer clientPlayer;

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final List<Delivery> deliveries = new ArrayList<>();

    /** A message as the receiving side decoded it: its direction, the player it came from or went to. */
    public record Delivery(NetworkDirection direction, ServerPlayer player, Object message) {}

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                            Optional<NetworkDirection> direction) {}

    public SimpleChannel(ResourceLocation name, String protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The player whose client sends sendToServer packets. When none is set, the single player logged
     * in to the running server is used.
     */
    public static void setClientPlayer(ServerPlayer player) {
        clientPlayer = player;
    }

    /**
     * Forge sends client-to-server packets over the client's own connection; here the sender is a
     * ServerPlayer, taken from setClientPlayer or else the one player logged in, and zero or two
     * or more players throw IllegalStateException.
     */
    public static ServerPlayer getClientPlayer() {
        if (clientPlayer != null) {
            return clientPlayer;
        }
        List<ServerPlayer> players = serverPlayers();
        if (players.size() != 1) {
            throw new IllegalStateException("sendToServer needs a client player: call SimpleChannel.setClientPlayer, "
                    + "or have exactly one player on the server (found " + players.size() + ")");
        }
        return players.get(0);
    }

    /** The players logged in to the running server, or none when no server runs. */
    public static List<ServerPlayer> serverPlayers() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : List.copyOf(server.m_6846_().m_11314_());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Discriminator " + index + " is outside 0..255");
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Discriminator " + index + " is already used on channel " + name);
        }
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, codec);
        byType.put(messageType, codec);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.ofNullable(direction));
    }

    /** Sends as the client player (setClientPlayer) and runs the server-side handler. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, getClientPlayer());
    }

    /** Server-to-client targets run the client-side handler once per player they reach. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.players()) {
            deliver(message, target.getDirection(), player);
        }
    }

    /** Every message received so far on this channel, in order, as decoded. */
    public List<Delivery> deliveries() {
        return List.copyOf(deliveries);
    }

    public void clearDeliveries() {
        deliveries.clear();
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer player) {
        Codec<M> sending = (Codec<M>) byType.get(message.getClass());
        if (sending == null) {
            throw new IllegalArgumentException("Message type " + message.getClass().getName()
                    + " is not registered on channel " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(sending.index());
            sending.encoder().accept(message, buf);
            Codec<Object> receiving = (Codec<Object>) byIndex.get((int) buf.readUnsignedByte());
            Object decoded = receiving.decoder().apply(buf);
            if (buf.readableBytes() > 0) {
                LOGGER.warn("Message {} on channel {} left {} unread bytes", receiving.type().getSimpleName(), name,
                        buf.readableBytes());
            }
            if (receiving.direction().isPresent() && receiving.direction().get() != direction) {
                LOGGER.error("Message {} arrived {} but is registered for {}; dropped",
                        receiving.type().getSimpleName(), direction, receiving.direction().get());
                return;
            }
            // Forge keeps no record of received messages; this list grows with every delivery
            // until clearDeliveries is called.
            deliveries.add(new Delivery(direction, player, decoded));
            NetworkEvent.Context context = new NetworkEvent.Context(direction,
                    direction == NetworkDirection.PLAY_TO_SERVER ? player : null);
            // The handler runs synchronously on the caller's thread before send or sendToServer
            // returns, while Forge runs it later on the receiving side's network thread; an
            // exception from the handler therefore reaches the sender, after the buffer is
            // released.
            receiving.handler().accept(decoded, () -> context);
            if (!context.getPacketHandled()) {
                LOGGER.warn("Message {} on channel {} was not marked handled", receiving.type().getSimpleName(), name);
            }
        } finally {
            buf.release();
        }
    }

    /** Forge's builder form of registerMessage. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** The handler runs inside enqueueWork and the packet is marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> consumer.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.registerMessage(id, type, encoder, decoder, consumer, direction);
        }
    }
}
