/* Stand-in for Minecraft's MultiPlayerGameMode: sends the client's inventory clicks and menu button clicks to the
   server player's open menu, as the serverbound packets do. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** handleInventoryMouseClick: the click goes to the server player's open menu. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        connection.serverPlayer().clickMenu(containerId, slotId, button, clickType);
    }

    /** handleInventoryButtonClick: the button press goes to the server player's open menu. */
    public void m_105208_(int containerId, int buttonId) {
        connection.serverPlayer().clickMenuButton(containerId, buttonId);
    }
}
