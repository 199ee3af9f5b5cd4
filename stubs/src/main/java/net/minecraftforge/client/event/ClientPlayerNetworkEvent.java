/* Stand-in for Forge's ClientPlayerNetworkEvent: the client joining or leaving a world (game bus). */
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Carries only the controller and player; Forge's event also exposes the network connection.
 */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode multiPlayerController;
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerController, LocalPlayer player) {
        this.multiPlayerController = multiPlayerController;
        this.player = player;
    }

    public MultiPlayerGameMode getMultiPlayerController() {
        return multiPlayerController;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode controller, LocalPlayer player) {
            super(controller, player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode controller, LocalPlayer player) {
            super(controller, player);
        }
    }
}
