/* Stand-in for Minecraft's LocalPlayer: the client's own player. It shares the server player's profile; closing a
   menu closes it on the server side too. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** minecraft. */
    protected final Minecraft f_108619_;
    /** connection. */
    public final ClientPacketListener f_108617_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.serverPlayer().m_36316_());
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
    }

    /** closeContainer: the server closes its menu (as the close packet does), then the client side closes. */
    @Override
    public void m_6915_() {
        var server = f_108617_.serverPlayer();
        if (server.f_36096_ != server.f_36095_ && server.f_36096_.f_38840_ == f_36096_.f_38840_) {
            server.m_6915_();
        }
        m_108762_();
    }

    /** clientSideCloseContainer. */
    public void m_108762_() {
        f_36096_ = f_36095_;
        f_108619_.m_91152_(null);
    }
}
