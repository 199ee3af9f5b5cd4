/* Stand-in for Minecraft's ClientPacketListener: the client's connection. In this one-process host it links the
   client to the server player it plays as, so client actions reach the server side directly; the game packets the
   server sends that player arrive here and are handled on the client's next tick. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final ServerPlayer serverPlayer;
    private final Connection connection = new Connection(PacketFlow.CLIENTBOUND);

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        connection.m_129505_(this);
    }

    /** The server-side player this client plays as (the sender of serverbound packets). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public Connection m_6198_() {
        return connection;
    }

    /** handleBlockEntityData: on the client thread, the client's own block entity of the packet's type takes it. */
    @Override
    public void m_183623_(ClientboundBlockEntityDataPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.queueTask(() -> {
            ClientLevel level = minecraft.m_91403_() == this ? minecraft.f_91073_ : null;
            BlockEntity entity = level == null ? null : level.m_7702_(packet.m_131703_());
            if (entity != null && entity.m_58903_() == packet.m_195641_()) {
                entity.onDataPacket(connection, packet);
            }
        });
    }
}
