/* Stand-in for Minecraft's Connection: one end of an in-process link; a sent packet is handled by the peer's listener. */
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private PacketListener listener;
    private Connection peer;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Links two ends so that each one's sends reach the other. */
    public static void link(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    /** getReceiving. */
    public PacketFlow m_178313_() {
        return receiving;
    }

    /** setListener. */
    public void m_129505_(PacketListener newListener) {
        this.listener = newListener;
    }

    /** getPacketListener. */
    public PacketListener m_129538_() {
        return listener;
    }

    /** isConnected. */
    public boolean m_129536_() {
        return peer != null;
    }

    /** send: handled at once by the peer's listener (dropped without a peer). */
    @SuppressWarnings("unchecked")
    public void m_129512_(Packet<?> packet) {
        if (peer != null && peer.listener != null) {
            ((Packet<PacketListener>) packet).m_5797_(peer.listener);
        }
    }
}
