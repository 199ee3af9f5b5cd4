/* Stand-in for Forge's NetworkEvent: carries the Context a packet handler gets (direction, sender, work queue). */
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.server.ServerLifecycleHooks;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Context source;

    public NetworkEvent(Context source) {
        this.source = source;
    }

    public Context getSource() {
        return source;
    }

    /**
     * What a handler learns about the packet it is handling. The handler runs where the game's network thread
     * would; work queued with enqueueWork runs on the receiving side's next tick (the server's, or Minecraft's).
     */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player who sent a client-to-server packet; null for server-to-client packets. */
        public ServerPlayer getSender() {
            return sender;
        }

        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Runnable work = () -> {
                try {
                    runnable.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    LOGGER.error("Packet work failed on the {} side", direction.getReceptionSide(), e);
                    done.completeExceptionally(e);
                }
            };
            if (direction.getReceptionSide() == LogicalSide.CLIENT) {
                Minecraft.m_91087_().queueTask(work);
            } else {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) {
                    server.queueTask(work);
                }
            }
            return done;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
