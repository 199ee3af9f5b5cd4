/* Stand-in for Minecraft's PacketListener: the side that handles received packets. */
package net.minecraft.network;

public interface PacketListener {
    /** getConnection. */
    default Connection m_6198_() {
        return null;
    }
}
