/* Stand-in for Minecraft's ClientPacketListener: the client's connection. In this one-process host it links the
   client to the server player it plays as, so client actions reach the server side directly. */
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server-side player this client plays as (the sender of serverbound packets). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }
}
